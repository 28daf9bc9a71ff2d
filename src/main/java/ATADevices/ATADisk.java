package ATADevices;

import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import atadevices.Enums.ATADeviceLocation;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A disk on a channel. Reads go into pool copy buffers, owned by the disk, and a read planned in
 * cache is kept under its block until a worker takes it, from any thread.
 */
public class ATADisk {
    private static final int SECTOR_SIZE = 512;

    private final HDDChannel __Channel;
    private final ATADeviceLocation __Location;
    private final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __ReadCache =
            new ConcurrentHashMap<>();
    private volatile SCSIResultWithData __LastReadResult;
    /**
     * Ends waits and verifies at once while set
     */
    private volatile boolean __IsAborted;
    private volatile boolean __IsByteBufferUsageMode;
    private boolean __IsWritingMode;
    private EnumSet<ATADiskMode> __DiskMode = EnumSet.of(ATADiskMode.Standard);
    private long __PlannedLBA;
    private int __PlannedCount;
    private int __PlannedAllocationCount;

    public ATADisk(HDDChannel channel, ATADeviceLocation location) {
        this.__Channel = channel;
        this.__Location = location;
    }

    /**
     * Reads count sectors into a pool buffer held for allocationCount frees, waiting while none is
     * free; once aborted, the wait gives up with an error buffer outside the pool.
     */
    private CopyBuffer Read(long LBA, int count, int allocationCount) {
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this, allocationCount);
        while (buffer == null && !this.__IsAborted) {
            Helper.ThreadSleep(1);
            buffer = CopyBufferManager.Instance().Allocate(this, allocationCount);
        }
        SCSIResult result = SCSIResult.scsiError;
        if (buffer == null) {
            buffer = new CopyBuffer(0);
        } else {
            try {
                this.__Channel.ReadSectors(LBA, count, buffer.ByteData());
                result = SCSIResult.scsiOk;
                buffer.SetDataSize(count * SECTOR_SIZE);
            } catch (IOException e) {
                buffer.SetDataSize(0);
            }
        }
        SCSIResultWithData readResult = new SCSIResultWithData(result, 0);
        readResult.SetLongResult(LBA);
        buffer.SetResult(readResult);
        if (this.__IsByteBufferUsageMode) {
            buffer.SetStaticByteBufferType();
        }
        return buffer;
    }

    public void PlanReadingInCache(boolean isForCopying, ATADeviceLocation location, long LBA,
                                   int count, IOMode mode, int timeout, boolean isForced) {
        PlanReadingInCache(isForCopying, location, LBA, count, mode, timeout, isForced, 1);
    }

    /**
     * Records the read that PerformReadingInCache does next. The two flags are not used here.
     */
    public void PlanReadingInCache(boolean isForCopying, ATADeviceLocation location, long LBA,
                                   int count, IOMode mode, int timeout, boolean isForced,
                                   int allocationCount) {
        this.__PlannedLBA = LBA;
        this.__PlannedCount = count;
        this.__PlannedAllocationCount = allocationCount;
    }

    /**
     * Does the planned read and keeps its buffer, failed or not, under its block.
     */
    public void PerformReadingInCache(int timeout) {
        CopyBuffer buffer = Read(this.__PlannedLBA, this.__PlannedCount, this.__PlannedAllocationCount);
        this.__LastReadResult = buffer.Result();
        this.__ReadCache.put(new BlockOfSectors(this.__PlannedLBA, this.__PlannedCount), buffer);
    }

    /**
     * @return the cached buffer of block, removed from the cache, or null
     */
    public CopyBuffer TakeBlockFromReadCache(BlockOfSectors block) {
        return this.__ReadCache.remove(block);
    }

    public SCSIResultWithData LastReadResult() {
        return this.__LastReadResult;
    }

    public ReadingState WaitReadingWithRarePowerChecks() {
        return this.__Channel.IsPowered() ? ReadingState.Finished : ReadingState.SourcePoweredOff;
    }

    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int count, IOMode mode, int timeout,
                                                  int allocationCount) throws ATADeviceException {
        return Read(LBA, count, allocationCount);
    }

    /**
     * @throws ATADeviceException when the sectors can't be written
     */
    public SCSIResultWithData WriteSectors(byte[] data, long LBA, int count)
            throws ATADeviceException {
        try {
            this.__Channel.WriteSectors(LBA, count, data);
        } catch (IOException e) {
            throw new ATADeviceException(e.getMessage());
        }
        return new SCSIResultWithData(SCSIResult.scsiOk, 0);
    }

    /**
     * @return scsiError when the sectors can't be written
     */
    public SCSIResultWithData WriteSectors(CopyBuffer buffer, long LBA, int count, int timeout) {
        try {
            return WriteSectors(buffer.ByteData(), LBA, count);
        } catch (ATADeviceException e) {
            return new SCSIResultWithData(e);
        }
    }

    /**
     * @return ataOk, ataError for a bad or missing sector, ataUserAborted; time in microseconds
     */
    public ATAResultWithData ReadVerify(long LBA, short count, int timeout) {
        long start = System.nanoTime();
        ATAResult result = ATAResult.ataUserAborted;
        if (!this.__IsAborted) {
            try {
                this.__Channel.VerifySectors(LBA, count);
                result = ATAResult.ataOk;
            } catch (IOException e) {
                result = ATAResult.ataError;
            }
        }
        return new ATAResultWithData(result, (int) ((System.nanoTime() - start) / 1000));
    }

    public ATAResult WaitRDY(int timeout) {
        if (this.__IsAborted) {
            return ATAResult.ataUserAborted;
        }
        return this.__Channel.IsPowered() ? ATAResult.ataOk : ATAResult.ataRDYTimeout;
    }

    public void SetPower(boolean isOn) {
        this.__Channel.SetPower(isOn);
    }

    public SCSIResult GetPowerOnChannel() {
        return this.__Channel.IsPowered() ? SCSIResult.scsiOk : SCSIResult.sourcePowerOff;
    }

    public ATAStatus ReadStatusImmediate() {
        return new ATAStatus(this.__Channel.Status(), (byte) 0);
    }

    public void AbortCurrentOperation() {
        this.__IsAborted = true;
    }

    public void CancelAbortCurrentOperation() {
        this.__IsAborted = false;
    }

    public void ChangeDiskMode(EnumSet<ATADiskMode> mode) {
        this.__DiskMode = mode;
    }

    public void SetWritingMode(boolean isWritingMode) {
        this.__IsWritingMode = isWritingMode;
    }

    /**
     * Reads mark their buffers static while set.
     */
    public void SetByteBufferUsageMode() {
        this.__IsByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode() {
        this.__IsByteBufferUsageMode = false;
    }

    public void ClearCaches() {
        this.__ReadCache.clear();
    }

    public void FreeAllCopyBuffers() {
        CopyBufferManager.Instance().FreeAll(this);
    }

    public HDDChannel Channel() {
        return this.__Channel;
    }

    public ATADeviceLocation Location() {
        return this.__Location;
    }

    public long SectorCount() {
        return this.__Channel.SectorCount();
    }
}
