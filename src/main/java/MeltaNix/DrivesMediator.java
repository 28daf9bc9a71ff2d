/*
 * Keeps one master ATADisk for each channel, in channel order, plus the index of the current disk
 * that disk-less requests work on. It also forwards sector reads and the compression switch to the
 * LargeDataSender that the router installs.
 */
package MeltaNix;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.IOMode;
import ATADevices.HDDChannel;

import Common.BlockOfSectors;

import MeltaNix.Communication.LargeDataSender;

import atadevices.Enums.ATADeviceLocation;

import java.util.EnumSet;

/**
 * Holds one disk a channel and the disk the client works on.
 */
public class DrivesMediator {
    /**
     * Most sectors one ReadSectors call takes: one copy buffer
     */
    private static final int MAX_READ_SECTOR_COUNT = 4096;
    private static final int READ_TIMEOUT = 20000;

    private final HDDChannel[] __Controllers;
    private final ATADisk[] __Disks;
    /**
     * Volatile so a change made on one thread is seen by the next CurrentDisk call on any other.
     * SetCurrentDisk checks no range, so a bad index throws only when CurrentDisk is next called.
     */
    private volatile int __CurrentDiskIndex = 0;
    private LargeDataSender __LargeDataSender;

    public DrivesMediator(HDDChannel[] controllers) {
        this.__Controllers = controllers;
        this.__Disks = new ATADisk[controllers.length];
        for (int i = 0; i < controllers.length; i++) {
            this.__Disks[i] = new ATADisk(controllers[i], ATADeviceLocation.dlMaster);
        }
    }

    public HDDChannel[] GetControllers() {
        return this.__Controllers;
    }

    public ATADisk CurrentDisk() {
        return this.__Disks[this.__CurrentDiskIndex];
    }

    public void SetCurrentDisk(int index) {
        this.__CurrentDiskIndex = index;
    }

    public ATADisk Disk(int index) {
        return this.__Disks[index];
    }

    public void StopDiskToDiskCopyModeForAllDrives() {
        for (ATADisk disk : this.__Disks) {
            disk.ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));
        }
    }

    /**
     * Aborts each disk and frees its copy buffers.
     */
    public void Stop() {
        for (ATADisk disk : this.__Disks) {
            disk.AbortCurrentOperation();
            disk.FreeAllCopyBuffers();
        }
    }

    public void SetLargeDataSender(LargeDataSender sender) {
        this.__LargeDataSender = sender;
    }

    /**
     * Reads count sectors of the current disk into one copy buffer and hands it to the large
     * channel.
     */
    void ReadSectors(long LBA, int count) throws ATADeviceException {
        // A larger count is refused before anything is read: 4097 throws, while 4096 is read into
        // one buffer.
        if (count > MAX_READ_SECTOR_COUNT) {
            throw new IllegalArgumentException("count");
        }
        // Needs SetLargeDataSender to have run first, or the sender field is null. The buffer and
        // its LBA range go to the sender together, and the tests read the same bytes back on the
        // large channel.
        this.__LargeDataSender.Received(
                this.CurrentDisk().ReadSectorsIgnoringDiskMode(LBA, count, IOMode.DMA, READ_TIMEOUT, 1),
                new BlockOfSectors(LBA, count));
    }

    void SwitchCompression(boolean turnOnCompression) {
        this.__LargeDataSender.SwitchCompression(turnOnCompression);
    }
}
