/*
 * Worker thread that reads an inclusive sector range of an ATA disk in blocks and feeds each block
 * to one ChecksumCalculator per requested hash type. If a read fails, the block is re-read in
 * smaller pieces, and an unreadable single sector is replaced by a pattern-filled sector. Timeouts
 * escalate through soft reset, hard reset and power cycles. Progress and info records are queued
 * in __Results and drained by TakeOutCalculatedSectorsNumber. The volatile __Stopped flag, which
 * Stop can set from another thread, ends every loop, and Finish copies the final checksums into
 * the ChecksumCollection.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ATAIdentifyStatusWithData;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;
import ATADevices.HDDChannel;
import ATADevices.IntermediateResult;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;

import Hashing.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.HashType;

import atadevices.Enums.ATADeviceLocation;

import java.util.ArrayList;
import java.util.EnumSet;

public class CalculateHashWorker
        extends Thread
        implements IDiskWorker
{
    /**
     * Reading starts with blocks of this many sectors; a failed block is re-read in
     * SMALL_BLOCK_SIZE pieces, and a failed small piece sector by sector.
     */
    private final int STANDART_BLOCK_SIZE = 4096;
    private final int SMALL_BLOCK_SIZE = 256;
    private final String DEFAULT_PATTERN = "00";
    private final int RECOVERY_TIMEOUT = 60000;
    /**
     * PutResultToCache makes the worker wait while this many records are queued and not yet
     * drained.
     */
    private final int MAX_RESULTS_COUNT = 1000;

    /**
     * Holds one calculator per hash type, in the iteration order of the hash-type set, and all of
     * them share __Monitor.
     */
    private ArrayList<ChecksumCalculator> __ChecksumCalculators;
    private ATADisk __Disk;
    private long __StartSector;
    private long __EndSector;
    /**
     * Shared with every calculator; it is notified after all of them have been given a block.
     */
    private final Object __Monitor;
    /**
     * Guards __Results and __CalculatedSectorsNumber between the worker thread and the caller that
     * drains them.
     */
    private final Object __ResultsMonitor;
    private volatile boolean __Stopped = false;
    private String __Pattern;
    private ChecksumCollection __Checksums;
    /**
     * Counts the sectors reported since the last drain; the drain resets it to zero.
     */
    private long __CalculatedSectorsNumber = 0;
    /**
     * Holds IntermediateResult records; a drain appends the sector total as a Long before handing
     * them out.
     */
    private ArrayList<Object> __Results;
    /**
     * A single 512-byte sector filled with the pattern, hashed in place of any sector that cannot
     * be read.
     */
    private CopyBuffer __PatternStandartCopyBuffer;

    /**
     * Both counters are reset by DataWasRead, so the limits apply to consecutive failures only.
     */
    private int __ConsecutivePowerCycles = 0;
    private int __ConsecutiveErrorsCount = 0;

    private short __MaxPowerCycles = 2;
    private long __MaxConsecutiveErrorsCount = 1500;
    private int __ReadyTimeoutAfterPowerCycle;

    public CalculateHashWorker(ATADisk disk, long startSector, long endSector,
                               EnumSet<HashType> hashTypes, int[] hashCalculatorIndexes,
                               String pattern,
                               short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                               int readyTimeoutAfterPowerCycle)
    {
        super();

        // hashCalculatorIndexes must not be empty, because its first entry names the thread.
        setName("CalculateHashWorker - " + hashCalculatorIndexes[0]);

        this.__Disk = disk;
        this.__StartSector = startSector;
        this.__EndSector = endSector;

        __Monitor = new Object();
        __ResultsMonitor = new Object();

        // The index array needs at least as many entries as there are hash types, because the
        // entries are taken by position.
        InitCalculators(hashCalculatorIndexes, hashTypes);

        __Pattern = pattern;
        // The pattern must not be null; an empty one falls back to "00".
        if(__Pattern.isEmpty())
        {
            __Pattern = DEFAULT_PATTERN;
        }
        __PatternStandartCopyBuffer = new CopyBuffer(512);

        Helper.FillCopyBufferWithPattern(__PatternStandartCopyBuffer, new BlockOfSectors(0, 1),
                512,
                FillType.Pattern, __Pattern);
        __Results = new ArrayList<>();

        __Disk.ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));

        __MaxPowerCycles = maxPowerCyclesIfTimeout;
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
    }

    private void LogHashStart(ATADisk disk, int[] indexes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indexes.length; i++)
        {
            sb.append(indexes[i]);
            sb.append(" ");
        }
        AtolaLogger.Write("[HASH INIT]" + disk.toString() + "    Indexes: " + sb.toString());
    }

    /**
     * Builds one calculator per hash type and registers each type in the collection with null
     * values, which Finish replaces with the computed checksums.
     */
    private void InitCalculators(int[] hashCalculatorIndexes, EnumSet<HashType> hashTypes)
    {
        __Checksums = new ChecksumCollection();

        __ChecksumCalculators = new ArrayList<>();
        int i = 0;
        for (HashType type : hashTypes)
        {
            __ChecksumCalculators.add(new ChecksumCalculator(hashCalculatorIndexes[i], type, __Monitor));
            __Checksums.Add(type, null, null);
            i++;
        }
    }

    /**
     * Plans a DMA read of lbCount sectors into the disk cache and runs it, each step with a
     * 20-second timeout. Unless the worker is stopped, it waits for the read to finish. A timeout
     * or disabled device triggers CheckTimeout recovery, and a plain error stops the run once the
     * consecutive error limit is reached. The SCSI result is returned so that StartProcess can
     * decide whether to split the block.
     */
    private SCSIResult PerformNextReading(long startSector, int lbCount, int allocationCount)
    {
        __Disk.SetByteBufferUsageMode();

        __Disk.PlanReadingInCache(
                false,
                ATADeviceLocation.dlMaster,
                startSector,
                lbCount,
                IOMode.DMA,
                20 * 1000,
                false,
                allocationCount
        );
        __Disk.PerformReadingInCache(20 * 1000);

        // Starts as Finished so that a stopped worker skips the wait and goes straight to the
        // result.
        ReadingState readingState = ReadingState.Finished;
        if (!__Stopped)
        {
            readingState = __Disk.WaitReadingWithRarePowerChecks();
        }

        if (readingState.equals(ReadingState.SourcePoweredOff) ||
                readingState.equals(ReadingState.TargetPoweredOff))
        {
            AddInfoForClient((byte) 7);
            __Stopped = true;
        }

        SCSIResult readingResult = __Disk.LastReadResult().SCSIResult();
        // The stop flag is checked here so that no recovery is tried after a power-off has already
        // stopped the run.
        if ((readingResult.equals(SCSIResult.scsiTimeout) || readingResult.equals(SCSIResult.scsiLinuxDeviceDisabled)) && !__Stopped)
        {
            if (!CheckTimeout(lbCount))
            {
                StopProcessAndInformClient();
            }
        }
        else if (readingResult.equals(SCSIResult.scsiError))
        {
            // The caller increments the counter only after a failed single-sector read, so with a
            // limit of 2 the third consecutive failure stops the run: the checks see 0, then 1,
            // then 2.
            if (__ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount)
            {
                AddInfoForClient((byte) 8);
                StopProcessAndInformClient();
            }
        }

        return readingResult;
    }

    /**
     * Escalates step by step: a soft reset with a 3-second ready wait, then a hard reset if
     * needed, a 10-second wait, then another reset with a 60-second wait, and finally power
     * cycles. A device that is ready but fails Identify is also power-cycled. It returns false on
     * user abort or when the power cycles are used up.
     */
    private boolean CheckTimeout(int curLbCount)
    {
        boolean result = true;
        boolean powerCycleWasMade = false;
        __Disk.Channel().Reset(__Disk.Location());
        ATAResult waitReadySoftReset = __Disk.WaitRDY(3 * 1000);
        if (waitReadySoftReset == ATAResult.ataRDYTimeout)
        {
            HDDChannel channel = __Disk.Channel();
            if (channel == null)
            {
                throw new IllegalArgumentException("Current channel is not identified");
            }
            channel.HardReset();

            Helper.ThreadSleep(1000);
        }
        ATAResult waitReadyRes = __Disk.WaitRDY(10 * 1000);
        if (waitReadyRes == ATAResult.ataUserAborted)
        {
            result = false;
        }
        else if (waitReadyRes == ATAResult.ataRDYTimeout)
        {
            AddInfoForClient((byte) 1, curLbCount);
            __Disk.Channel().Reset(__Disk.Location());
            Helper.ThreadSleep(500);

            waitReadyRes = __Disk.WaitRDY(60 * 1000);
            if (waitReadyRes == ATAResult.ataUserAborted)
            {
                result = false;
            }
            else if (waitReadyRes == ATAResult.ataRDYTimeout)
            {
                result = RunPowerCycleWhenDiskHungUp();
                powerCycleWasMade = true;
            }
        }

        // The Identify check runs only if no power cycle has been made, because a power cycle
        // already ends with its own Identify.
        if (!powerCycleWasMade)
        {
            ATAIdentifyStatusWithData idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), 60 * 1000);
            if (idStatus.Status() != ATAIdentifyStatus.idsDiskDetected && waitReadyRes != ATAResult.ataUserAborted)
            {
                result = RunPowerCycleWhenDiskHungUp();
                powerCycleWasMade = true;
            }
        }

        return result;
    }

    /**
     * Repeats power cycles until one succeeds or the counter reaches the limit. The counter is
     * reset only by a successful read, so later hangs share what is left of the budget. With a
     * limit of 2, two failed cycles leave the disk powered off and return false. If the counter is
     * already at the limit, no cycle is tried at all.
     */
    private boolean RunPowerCycleWhenDiskHungUp()
    {
        boolean res = false;
        while (!res && __ConsecutivePowerCycles < __MaxPowerCycles)
        {
            res = MakePowerCycle(0);
            if (!res)
            {
                __ConsecutivePowerCycles++;
            }
        }
        if (__ConsecutivePowerCycles >= __MaxPowerCycles)
        {
            __Disk.SetPower(false);
            AddInfoForClient((byte) 4);
            return false;
        }
        return res;
    }

    /**
     * Spins the drive down if it reports ready, cuts power for 3 seconds, restores it, and waits 1
     * second. It then resets the channel and waits for ready up to the configured timeout. It
     * returns true only if Identify then detects the disk. The only caller passes 0 for
     * errorsCount.
     */
    private boolean MakePowerCycle(int errorsCount)
    {
        ATAStatus status = __Disk.ReadStatusImmediate();

        if (errorsCount == 0)
        {
            AddInfoForClient((byte) 2);
        }
        else
        {
            AddInfoForClient((byte) 3);
        }
        if (status.IsReady())
        {
            HDDChannel channel = __Disk.Channel();
            if (channel == null)
            {
                throw new IllegalArgumentException("Current channel is not identified");
            }
            channel.SpinDown(__Disk.Location(), 3 * 1000);
        }
        __Disk.SetPower(false);
        Helper.ThreadSleep(3 * 1000);
        __Disk.SetPower(true);
        Helper.ThreadSleep(1 * 1000);
        AddInfoForClient((byte) 5);

        __Disk.Channel().Reset(__Disk.Location());
        if (__Disk.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk)
        {
            return __Disk.Channel().IdentifyDevice(__Disk.Location(), 20 * 1000).Status() ==
                    ATAIdentifyStatus.idsDiskDetected;
        }
        return false;
    }

    private void DataWasRead()
    {
        __ConsecutiveErrorsCount = 0;
        __ConsecutivePowerCycles = 0;
    }

    /**
     * Queues an info code as an IntermediateResult tagged scsiTimeout, with a count of 0 passed to
     * PutResultToCache so that the sector progress total is unchanged.
     */
    private void AddInfoForClient(byte additionalInfo, int lbCount)
    {
        PutResultToCache(new IntermediateResult(
                        lbCount,
                        SCSIResult.scsiTimeout,
                        new ATAStatus((byte) 80, (byte) 0),
                        additionalInfo),
                0);
    }

    private void AddInfoForClient(byte additionalInfo)
    {
        AddInfoForClient(additionalInfo, 0);
    }


    /**
     * The flag is set first, so if the queue is full, PutResultToCache returns at once and this
     * record is dropped rather than blocking the stopping worker.
     */
    private void StopProcessAndInformClient()
    {
        __Stopped = true;
        AddInfoForClient((byte) 6);
    }

    /**
     * Reads lbCount sectors in blocks of blockSize and calls itself on any block that fails. For
     * example, 10000 sectors read as 4096, 4096 and then 1808. A failed 1808-sector block is
     * re-read as seven 256-sector pieces and one 16-sector piece, and a failed piece is re-read
     * sector by sector.
     */
    private void StartProcess(final long startSector, final long lbCount,
                              long blockSize)
    {
        long curStartSector = startSector;
        long sectorLeft = lbCount;
        CopyBuffer diskBuffer = null;
        BlockOfSectors curBlockOfSectors = null;

        try
        {
            while ((sectorLeft > 0) && (!__Stopped))
            {
                // The cache allocation count equals the number of calculators.
                SCSIResult scsiResult = PerformNextReading(curStartSector, (int) blockSize, __ChecksumCalculators.size());

                if (__Stopped)
                {
                    break;
                }
                curBlockOfSectors = new BlockOfSectors(curStartSector, blockSize);

                int bufferSize = (int) (blockSize) * 512;

                diskBuffer = __Disk.TakeBlockFromReadCache(curBlockOfSectors);

                boolean isReadingOk = scsiResult.equals(SCSIResult.scsiOk);

                ATAStatus status = __Disk.ReadStatusImmediate();

                if (!isReadingOk)
                {
                    if (diskBuffer != null)
                    {
                        for (ChecksumCalculator calc : __ChecksumCalculators)
                        {
                            CopyBufferManager.Instance().Free(diskBuffer);
                        }
                    }
                    diskBuffer = null;

                    // проверяем на выключенность питания
                    SCSIResult powerResult = __Disk.GetPowerOnChannel();
                    if (powerResult == SCSIResult.sourcePowerOff || powerResult == SCSIResult.targetPowerOff)
                    {
                        AddInfoForClient((byte) 7);
                        __Stopped = true;
                        break;
                    }

                    // A single unreadable sector is hashed as the pattern sector, and bufferSize
                    // is 512 here, which matches that buffer.
                    if (blockSize == 1)
                    {
                        diskBuffer = __PatternStandartCopyBuffer;
                        __ConsecutiveErrorsCount++;
                    }
                    else
                    {
                        // The nested call hashes and reports this block itself, and diskBuffer
                        // stays null, so the outer loop only moves past the block.
                        StartProcess(curStartSector, blockSize, blockSize > SMALL_BLOCK_SIZE ? SMALL_BLOCK_SIZE : 1);
                    }
                }
                else
                {
                    DataWasRead();
                }

                if (diskBuffer != null)
                {

                    // Waits until every calculator is idle, so that none receives a new block
                    // while it is still hashing the previous one.
                    for (ChecksumCalculator calc : __ChecksumCalculators)
                    {
                        calc.WaitForHashCalculation();
                        if (__Stopped)
                        {
                            break;
                        }
                    }
                    if (__Stopped)
                    {
                        break;
                    }

                    for (ChecksumCalculator calc : __ChecksumCalculators)
                    {
                        // A static byte buffer is passed as the CopyBuffer itself; any other
                        // buffer is passed as its byte data.
                        if (diskBuffer.IsStaticByteBuffer())
                        {
                            calc.Update(diskBuffer, bufferSize);
                        }
                        else
                        {
                            calc.Update(diskBuffer.ByteData(), bufferSize);
                        }
                        if (__Stopped)
                        {
                            break;
                        }
                    }

                    if (__Stopped)
                    {
                        break;
                    }

                    synchronized (__Monitor)
                    {
                        __Monitor.notifyAll();
                    }
                }
                sectorLeft -= blockSize;
                curStartSector += blockSize;

                // Only blocks hashed at this level are reported here; blocks split into smaller
                // pieces are reported by the nested call.
                if (diskBuffer != null)
                {
                    PutResultToCache(new IntermediateResult(
                            (int) blockSize,
                            scsiResult,
                            status,
                            (byte) 0),
                            blockSize);

                    if (scsiResult.equals(SCSIResult.scsiLinuxDeviceDisabled))
                    {
                        AtolaLogger.WriteError("CalculateHash was stopped beacause of reading result: " + SCSIResult.scsiLinuxDeviceDisabled);
                        __Stopped = true;
                    }
                }

                // Shrinks the last block to the remainder, for example to 1808 when 1808 sectors
                // remain and the block size is 4096.
                if (sectorLeft < blockSize)
                {
                    blockSize = sectorLeft;
                }
            }

        }
        catch (Exception ex)
        {
            // An exception stops the run and is reported to the client, and only the current
            // buffer is returned to the manager.
            AtolaLogger.WriteError(ex);
            StopProcessAndInformClient();
            if (diskBuffer != null)
            {
                CopyBufferManager.Instance().Free(diskBuffer);
            }
        }

        // Each nested call clears this mode too, but PerformNextReading sets it again before every
        // read.
        __Disk.ClearByteBufferUsageMode();
    }

    /**
     * Until Finish has run, the collection holds null placeholders for each hash type.
     */
    public ChecksumCollection GetChecksum()
    {
        return __Checksums;
    }


    /**
     * The current operation is aborted before the flag is set, so that a read in progress returns.
     * Finish is also called by run when processing ends.
     */
    @Override
    public void Stop()
    {
        __Disk.AbortCurrentOperation();
        __Stopped = true;
        Finish();
    }

    /**
     * Waits for each calculator, stores its checksum under its hash type, and stops it. It then
     * cancels the abort and frees the disk's copy buffers.
     */
    private void Finish()
    {
        for (ChecksumCalculator calc : __ChecksumCalculators)
        {
            calc.WaitForHashCalculation();
            __Checksums.Set(calc.GetHashtype(), calc.GetChecksum());
            calc.Stop();
        }

        Helper.ThreadSleep(500);
        __Disk.CancelAbortCurrentOperation();
        __Disk.FreeAllCopyBuffers();
    }

    /**
     * Polls every 10 ms while the queue is full, giving up without adding the record once the
     * worker is stopped. The size check is done outside the lock.
     */
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount)
    {
        while (__Results.size() >= MAX_RESULTS_COUNT)
        {
            if (__Stopped)
            {
                return;
            }
            Helper.ThreadSleep(10);
        }

        synchronized (__ResultsMonitor)
        {
            __Results.add(intermediateResult);
            __CalculatedSectorsNumber += lbCount;
        }
    }

    /**
     * For example, after three 4096-sector blocks, the caller receives three records followed by
     * 12288, and both the list and the total start again from empty.
     */
    public Object[] TakeOutCalculatedSectorsNumber()
    {
        synchronized (__ResultsMonitor)
        {
            __Results.add(__CalculatedSectorsNumber);
            Object[] results = new Object[__Results.size()];
            __Results.toArray(results);
            __Results.clear();
            __CalculatedSectorsNumber = 0;
            return results;
        }
    }

    @Override
    public void run()
    {
        for (ChecksumCalculator calc : __ChecksumCalculators)
        {
            calc.start();
        }

        // The range is inclusive: start 0 and end 9999 give 10000 sectors. A range of 4096 sectors
        // or fewer is read as a single block.
        long sectorsLeft = __EndSector - __StartSector + 1;
        long blockSize = sectorsLeft > STANDART_BLOCK_SIZE ? STANDART_BLOCK_SIZE : sectorsLeft;
        StartProcess(__StartSector, sectorsLeft, blockSize);
        Finish();


    }
}
