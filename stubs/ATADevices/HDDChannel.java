/*
 * Stand-in for one HDD port of the unit and the disk at its master position: the disk is an image
 * file of 512-byte sectors. A sector listed in "<image>.bad" (one LBA a line), or one past the end,
 * fails to read, write and verify. Resets, spin-down and busy emulation have nothing to do on a file.
 */
package ATADevices;

import ATADevices.Enums.ATAIdentifyStatus;

import atadevices.Enums.ATADeviceLocation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;

public class HDDChannel {
    private static final int SECTOR_SIZE = 512;

    private final RandomAccessFile __Image;
    private final HashSet<Long> __BadSectors = new HashSet<>();
    private volatile boolean __IsPowered = true;

    public HDDChannel(String imagePath) throws IOException {
        this.__Image = new RandomAccessFile(imagePath, "rw");
        File badList = new File(imagePath + ".bad");
        if (badList.exists()) {
            for (String line : Files.readAllLines(badList.toPath())) {
                if (!line.isBlank()) {
                    this.__BadSectors.add(Long.parseLong(line.trim()));
                }
            }
        }
    }

    public long SectorCount() {
        try {
            return this.__Image.length() / SECTOR_SIZE;
        } catch (IOException e) {
            return 0;
        }
    }

    private void Check(long LBA, int count) throws IOException {
        if (!this.__IsPowered) {
            throw new IOException("no power on the channel");
        }
        if (LBA < 0 || LBA + count > SectorCount()) {
            throw new IOException("sectors " + LBA + "+" + count + " past the end");
        }
        for (long sector = LBA; sector < LBA + count; sector++) {
            if (this.__BadSectors.contains(sector)) {
                throw new IOException("sector " + sector + " is unreadable");
            }
        }
    }

    /**
     * Reads count sectors from LBA into the start of data.
     */
    public synchronized void ReadSectors(long LBA, int count, byte[] data) throws IOException {
        Check(LBA, count);
        this.__Image.seek(LBA * SECTOR_SIZE);
        this.__Image.readFully(data, 0, count * SECTOR_SIZE);
    }

    /**
     * Writes count sectors from the start of data at LBA.
     */
    public synchronized void WriteSectors(long LBA, int count, byte[] data) throws IOException {
        Check(LBA, count);
        this.__Image.seek(LBA * SECTOR_SIZE);
        this.__Image.write(data, 0, count * SECTOR_SIZE);
    }

    public synchronized void VerifySectors(long LBA, int count) throws IOException {
        Check(LBA, count);
    }

    public void SetPower(boolean isOn) {
        this.__IsPowered = isOn;
    }

    public boolean IsPowered() {
        return this.__IsPowered;
    }

    /**
     * @return status register: DRDY and DSC (0x50) while powered
     */
    public byte Status() {
        return (byte) (this.__IsPowered ? 0x50 : 0x00);
    }

    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        return new ATAIdentifyStatusWithData(
                this.__IsPowered ? ATAIdentifyStatus.idsDiskDetected : ATAIdentifyStatus.idsNoDisk);
    }

    public boolean IsDeviceAttached() {
        return true;
    }

    public void Reset(ATADeviceLocation location) {
    }

    public void HardReset() {
    }

    public void SpinDown(ATADeviceLocation location, int timeout) {
    }

    public void EmulateBusy() {
    }
}
