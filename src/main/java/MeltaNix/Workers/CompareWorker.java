/*
 * Compares a range of sectors on a source disk with one or more target disks, or with a fill
 * pattern, and collects the sector ranges that differ or could not be read. The worker thread
 * reads each block from every disk into their read caches and publishes the source buffer in a
 * shared map. Meanwhile one comparing thread per target, or a single thread in pattern mode, walks
 * the same block sequence, takes the matching buffers and adds four-value records to a shared
 * result list. Both sides split a block whose read failed into 256-sector and then single-sector
 * pieces in the same order, so their block boundaries stay in step. A consumer drains records and
 * per-disk progress counts with TakeOutAllResults, and Stop ends both sides through a shared
 * volatile flag.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockComparisonResult;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteBitmap;
import Common.CopyBufferComparer;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;

import atadevices.Enums.ATADeviceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CompareWorker compares blocks of sectors of a source disk with target disks or with a pattern
 *
 */
public class CompareWorker extends Thread implements IDiskWorker {

    /**
     * Size of the top-level blocks in sectors. StartReading and ComparingThread.run step through
     * the range with this same value, so changing it on one side only would leave comparing
     * threads polling for blocks that are never read.
     */
    private final long STANDART_BLOCK_SIZE = 4096;
    /**
     * Sub-block size used after a failed read: a block larger than this is re-split into pieces of
     * this many sectors, and a block no larger goes straight to single sectors.
     */
    private final long SMALL_BLOCK_SIZE = 256;
    /**
     * Cap on Long entries, not records, in the pending results list; at four entries per record
     * that is 2500 records before readers and comparers pause in CheckMaxResultsCount.
     */
    private final int MAX_RESULTS_COUNT = 10000;

    /**
     * Compares one target disk with the source, or the source with the pattern, block by block,
     * using the outer worker's range, flags and shared source-buffer map.
     */
    protected class ComparingThread extends Thread {

        private final CopyBufferComparer __BlockComparer = new CopyBufferComparer();
        private CopyBuffer __PatternBuffer;
        private final ATADisk __SourceDisk;
        private final ATADisk __TargetDisk;
        /**
         * Disk index used as the first value of mismatch and target-read-error records and as this
         * thread's slot in the compared-sector counters; 0 in pattern mode.
         */
        private final long __TargetIndex;

        /**
         * ComparingThread constructor initialize source disk, target disk and target disk index
         * initialize __PatternBuffer
         *
         * @param sourceDisk ATADisk
         * @param targetDisk ATADisk
         * @param targetIndex int
         *
         */
        public ComparingThread(ATADisk sourceDisk, ATADisk targetDisk, int targetIndex) {
            __SourceDisk = sourceDisk;
            __TargetDisk = targetDisk;
            __TargetIndex = targetIndex;

            setName("ComparingThread");

            // The pattern buffer holds one 512-byte sector. Outside LBA pattern mode it is filled
            // once here and passed to every block comparison; in LBA mode it is left unfilled and
            // the mode flag goes to the comparer instead.
            if (__IsPatternComparing) {
                __PatternBuffer = new CopyBuffer(512);
                __PatternBuffer.SetStaticByteBufferType();
                if (!__IsLBAPatternComparing) {
                    Helper.FillCopyBufferWithPattern(__PatternBuffer, new BlockOfSectors(0L, 1L), 512, FillType.Pattern, __Pattern);
                }
            }

        }

        /**
         * Compare source buffer with target buffer and return result as ArrayList 
         *
         * @param startSector long
         * @param lbCount long
         * @return ArrayList<Long> result
         *
         */
        private ArrayList<Long> CompareBlockOfSectors(long startSector, long lbCount) {
            // Each record is four Longs: disk index, first LBA, last LBA, and a flag that is 0 for
            // a mismatching range and 1 for a range that failed to read. An empty list means the
            // block matched.
            ArrayList<Long> result = new ArrayList<Long>();
            CopyBuffer sourceCopyBuffer = null;
            CopyBuffer targetCopyBuffer = null;
            BlockComparisonResult comparisonResult;
            BlockOfSectors comparedBlock = new BlockOfSectors(startSector, lbCount);

            try {
                // Polls every millisecond until the reader has published this exact block in the
                // source map. The key is a newly built BlockOfSectors, so its start and count must
                // equal what PerformNextReading stored; only the stop flag ends the wait early.
                while (true) {
                    sourceCopyBuffer = TakeSourceBuffer(comparedBlock);
                    if (sourceCopyBuffer != null || __Stopped) {
                        break;
                    }
                    Helper.ThreadSleep(1);
                }
                while (true) {
                    // The target buffer comes from the target disk's own read cache, filled by the
                    // same PerformNextReading call that published the source block.
                    targetCopyBuffer = __TargetDisk.TakeBlockFromReadCache(comparedBlock);
                    if (targetCopyBuffer != null || __Stopped) {
                        break;
                    }
                    Helper.ThreadSleep(1);
                }
                // A source read failure takes priority: its record carries index 0 even if the
                // target also failed, so the source is reported as the failing disk.
                if (sourceCopyBuffer != null && sourceCopyBuffer.Result() != null && sourceCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
                    if (targetCopyBuffer != null && targetCopyBuffer.Result() != null && targetCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
                        comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, comparedBlock);
                        // Example: an unmatched block at LBA 1003 with 2 sectors yields the record
                        // [index, 1003, 1004, 0].
                        for (BlockOfSectors block : comparisonResult.UnmatchedBlocks()) {
                            result.add(__TargetIndex); // target index
                            result.add(block.LBA()); // startLBA
                            result.add(block.LBA() + block.LBCount() - 1); // EndLBA
                            result.add(0L); // structure end                
                        }
                    } else {
                        // Target read failed: the whole block is reported with flag 1, which makes
                        // the caller split it and compare it again in smaller pieces.
                        result.add(__TargetIndex); // target index
                        result.add(startSector); // startLBA
                        result.add(startSector + lbCount - 1L); // EndLBA
                        result.add(1L);
                    }
                } else {
                    result.add(0L); // target index
                    result.add(startSector); // startLBA
                    result.add(startSector + lbCount - 1L); // EndLBA
                    result.add(1L);
                }
            } finally {
                // Releases this thread's share of the source buffer whether or not a comparison
                // happened. If a stop cut the target wait short, the cache is checked once more so
                // a buffer that arrived late is still returned to the manager.
                FreeSourceBuffer(comparedBlock, sourceCopyBuffer);
                if (targetCopyBuffer == null) {
                    targetCopyBuffer = __TargetDisk.TakeBlockFromReadCache(comparedBlock);
                }
                if (targetCopyBuffer != null) {

                    CopyBufferManager.Instance().Free(targetCopyBuffer);
                }
            }
            return result;
        }

        /**
         * Compare source buffer with initial passed pattern and return result as ArrayList 
         *
         * @param startSector long
         * @param lbCount long
         * @return ArrayList<Long> result
         *
         */
        private ArrayList<Long> CompareBlockWithPattern(long startSector, long lbCount) {
            ArrayList<Long> result = new ArrayList<>();
            CopyBuffer diskBuffer = null;
            BlockComparisonResult comparisonResult;
            BlockOfSectors comparedBlock = new BlockOfSectors(startSector, lbCount);

            try {
                while (true) {
                    // Pattern mode uses no shared map: the only comparing thread takes the source
                    // block straight from the source disk's read cache.
                    diskBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock);
                    if (diskBuffer != null || __Stopped) {
                        break;
                    }
                    Helper.ThreadSleep(1);
                }

                if (diskBuffer != null && diskBuffer.Result() != null && diskBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
                    comparisonResult = __BlockComparer.CompareBlockWithPattern(diskBuffer, __PatternBuffer, __IsLBAPatternComparing, comparedBlock);
                    for (BlockOfSectors block : comparisonResult.UnmatchedBlocks()) {
                        result.add(0L); // Source disk index
                        result.add(block.LBA()); // startLBA
                        result.add(block.LBA() + block.LBCount() - 1); // EndLBA
                        result.add(0L); // structure end                            
                    }
                } else {
                    // A failed source read is reported as index 0 with flag 1, the same shape as
                    // in CompareBlockOfSectors, so the caller splits the block.
                    result.add(0L); // source disk index
                    result.add(startSector); // startLBA
                    result.add(startSector + lbCount - 1L); // EndLBA
                    result.add(1L);
                }
            } finally {
                // As in CompareBlockOfSectors, a buffer that turned up after a stop is taken once
                // more so it can be freed.
                if (diskBuffer == null) {
                    diskBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock);
                }
                if (diskBuffer != null) {
                    CopyBufferManager.Instance().Free(diskBuffer);
                }
            }

            return result;
        }

        /**
         * Compare source buffer with target buffer with detailed step 
         *
         * @param startSector long
         * @param lbCount long
         *
         */
        private void DetailedComparing(long startSector, long lbCount) {
            // Mirrors DetailedReading step for step: the failed block is walked in 256-sector
            // pieces, or in single sectors if it has 256 or fewer, and the last piece shrinks to
            // what remains. Example: a failed 300-sector block gives pieces of 256 and 44, and a
            // failed 44-sector piece then gives 44 single sectors.
            long currentStartSector = startSector;
            long sectorsLeft = lbCount;

            lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1L;
            while (sectorsLeft > 0L && !__Stopped) {
                ArrayList<Long> results;
                if (__IsPatternComparing) {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                } else {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }

                // A piece that failed to read again is split further; at one sector the failure
                // record is kept instead.
                if (results.size() == 4 && results.get(3) == 1L && lbCount > 1) {
                    DetailedComparing(currentStartSector, lbCount);
                    if (__Stopped) {
                        return;
                    }
                } else {
                    // In disk comparison a record with index 0 is a source failure. It is not
                    // added here because PerformNextReading records single-sector source failures
                    // once and advances every target's counter. In pattern mode, 0 is the only
                    // index and every record is kept.
                    if (!results.isEmpty() && results.get(0) == 0L) {
                        if (__IsPatternComparing) {
                            if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                                return;
                            }
                        }
                    } else {
                        // Also reached for an empty list, so a matching block still advances this
                        // disk's compared-sector count.
                        if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                            return;
                        }
                    }
                }

                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }
            }
        }

        /**
         * Compare source buffer with target buffer with standard step 
         *
         */
        @Override
        public void run() {
            // Walks the whole range in the same steps as StartReading, with a shorter final block.
            // For example, range 0..9999 gives blocks of 4096, 4096 and 1808.
            long currentStartSector = __StartSector;
            long sectorsLeft = __EndSector - __StartSector + 1L;

            long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE) ? sectorsLeft : STANDART_BLOCK_SIZE;
            while (sectorsLeft > 0 && !__Stopped) {
                ArrayList<Long> results;
                if (__IsPatternComparing) {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                } else {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }
                // Checked before the results are used: after a stop the buffers may be null, which
                // produces a read-failure record for a block that was never read.
                if (__Stopped) {
                    return;
                }
                // Flag 1 means one of the two reads failed; the block is then compared again in
                // the pieces that DetailedReading re-reads.
                if (results.size() == 4 && results.get(3) == 1L) {
                    DetailedComparing(currentStartSector, lbCount);
                    if (__Stopped) {
                        return;
                    }
                } else {
                    if (!results.isEmpty() && results.get(0) == 0L) {
                        if (__IsPatternComparing) {
                            if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                                return;
                            }
                        }
                    } else {
                        if (!AddResults(results, lbCount, (int) __TargetIndex)) {
                            return;
                        }
                    }
                }

                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }
            }
        }

    }

    /**
     * Source buffers published by the reading thread and taken by the comparing threads, keyed by
     * block. An entry stays until the buffer reports free; the map is used only outside pattern
     * mode.
     */
    private final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __BlockToSourceBufferMap = new ConcurrentHashMap<BlockOfSectors, CopyBuffer>();
    /**
     * Makes the lookup in TakeSourceBuffer and the free-then-remove in FreeSourceBuffer atomic
     * with respect to each other.
     */
    private final Object __SourceBufferMonitor = new Object();
    private final Object __ReadingMonitor = new Object();

    /**
     * Index 0 is the source disk and 1..n are the targets in list order; the same index is used in
     * records and in the counter arrays.
     */
    private ATADisk[] __Disks;
    private long __StartSector;
    private long __EndSector;
    /**
     * Sectors compared per disk index, written under the results monitor. The Last array holds the
     * values from the previous TakeOutAllResults, so only the increase is reported.
     */
    private long[] __ComparedSectorsCount;
    private long[] __LastComparedSectorsCount;
    private String __Pattern;
    private volatile boolean __IsPatternComparing;
    private volatile boolean __IsLBAPatternComparing;
    /**
     * Shared stop signal polled by every wait loop; it is set by Stop, by a read exception, and at
     * the end of run.
     */
    private volatile boolean __Stopped = false;

    /**
     * Created in run and null until then; volatile so that Stop, called from another thread, sees
     * it.
     */
    private volatile ComparingThread[] __ComparingThreads;
    /**
     * Flat list of four-value records awaiting TakeOutAllResults, guarded by the results monitor.
     */
    private ArrayList<Long> __ComparisonResults;
    private final Object __ComparisonResultsMonitor;

    /**
     * Constructor CompareWorker
     *
     * @param sourceDisk ATADisk
     * @param targetDisks List<ATADisk>
     * @param startSector long
     * @param endSector long
     * @param pattern String
     * @param isLBAPatternComparing boolean
     *
     */
    public CompareWorker(ATADisk sourceDisk, List<ATADisk> targetDisks, long startSector, long endSector, String pattern, boolean isLBAPatternComparing) {
        if (endSector < startSector) {
            throw new IllegalArgumentException("CompareWorker: endSector < startSector");
        }
        if (sourceDisk == null) {
            throw new IllegalArgumentException("CompareWorker: sourceDisk == null");
        }
        // Pattern mode, meaning LBA mode or a non-empty pattern, checks the source alone, so a
        // target list is rejected. A null or empty pattern with LBA mode off selects disk
        // comparison.
        if ((isLBAPatternComparing || (pattern != null && !pattern.isEmpty())) && targetDisks != null) {
            throw new IllegalArgumentException("CompareWorker: __IsPatternComparing && targetDisk != null");
        }

        setName("CompareWorker");

        // Without targets only the source is read. With targets, the source sits at index 0 ahead
        // of them, and the counter arrays get one slot per disk.
        if (targetDisks == null) {
            __Disks = new ATADisk[1];
            __Disks[0] = sourceDisk;
            __ComparedSectorsCount = new long[1];
            __LastComparedSectorsCount = new long[1];
        } else {
            __ComparedSectorsCount = new long[targetDisks.size() + 1];
            __LastComparedSectorsCount = new long[targetDisks.size() + 1];

            __Disks = new ATADisk[targetDisks.size() + 1];
            __Disks[0] = sourceDisk;
            for (int i = 0; i < targetDisks.size(); i++) {
                __Disks[i + 1] = targetDisks.get(i);
            }
        }
        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = pattern;
        __IsLBAPatternComparing = isLBAPatternComparing;
        __IsPatternComparing = __IsLBAPatternComparing || (__Pattern != null && !__Pattern.isEmpty());

        __ComparisonResults = new ArrayList<>();
        __ComparisonResultsMonitor = new Object();
    }

    /**
     * waits till size of results array is less than max size 
     *
     * @return boolean
     *
     */
    boolean CheckMaxResultsCount() {
        // Back-pressure: sleeps 10 ms per check until a consumer drains the list below the cap. It
        // returns false only when stopped, which makes callers end their loops.
        while (__ComparisonResults.size() >= MAX_RESULTS_COUNT) {
            if (__Stopped) {
                return false;
            }

            Helper.ThreadSleep(10);
        }

        return true;
    }

    /**
     * Saving results of comparing to the array of results
     *
     * @param results ArrayList<Long>
     * @param lbCount long
     * @param diskIndex int
     * @return boolean
     *
     */
    private boolean AddResults(ArrayList<Long> results, long lbCount, int diskIndex) {
        // On a stop the caller's loop ends without recording this block or counting its sectors.
        if (!CheckMaxResultsCount()) {
            return false;
        }

        synchronized (__ComparisonResultsMonitor) {
            if (results != null && !results.isEmpty()) {
                __ComparisonResults.addAll(results);
            }
            // The count advances even for an empty list, so matching blocks show up as progress.
            __ComparedSectorsCount[diskIndex] += lbCount;
        }
        return true;
    }

    /**
     * Get source buffer
     *
     * @param block BlockOfSectors
     * @return CopyBuffer
     *
     */
    private CopyBuffer TakeSourceBuffer(BlockOfSectors block) {
        // Returns null until PerformNextReading has stored the block; the caller keeps polling.
        synchronized (__SourceBufferMonitor) {
            if (block != null && __BlockToSourceBufferMap.containsKey(block)) {
                return __BlockToSourceBufferMap.get(block);
            }
            return null;
        }
    }

    /**
     * Free copy buffer and remove it from the map if it is free
     *
     * @param block BlockOfSectors
     * @param buffer CopyBuffer
     *
     */
    private void FreeSourceBuffer(BlockOfSectors block, CopyBuffer buffer) {
        synchronized (__SourceBufferMonitor) {
            if (block != null && buffer != null) {
                // Frees one share of the buffer. The entry is removed only once the manager
                // reports the buffer free, so other comparing threads for the same block can still
                // find it.
                CopyBufferManager.Instance().Free(buffer);
                if (buffer.IsFree()) {
                    __BlockToSourceBufferMap.remove(block);
                }
            }
        }
    }

    /**
     * main function where getting separated data according to LBs and sends for compare
     *
     */
    private void StartReading() {
        // Runs on the worker thread and drives the reads the comparing threads consume. Each pass
        // reads one block from the marked disks before moving on, and the loop also ends when the
        // result-cap wait returns false.
        long currentStartSector = __StartSector;
        long sectorsLeft = (__EndSector - __StartSector + 1);

        long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE) ? sectorsLeft : STANDART_BLOCK_SIZE;

        // All bits are set, so the first read of each block goes to every disk; later, only disks
        // whose bit is set are re-read.
        ByteBitmap disksReadMap = new ByteBitmap((byte) 0xFF, __Disks.length);
        ByteBitmap readingSucceededMap;

        int timeOutMSec = 20000;
        boolean readingSucceeded;
        while (sectorsLeft > 0 && CheckMaxResultsCount() && !__Stopped) {
            try {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, timeOutMSec);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                // The comparing threads wait for buffers that will not come; the flag ends them.
                __Stopped = true;
                return;
            }
            // PerformNextReading returns null only after a stop, so this check must come before
            // the map is used.
            if (__Stopped) {
                return;
            }

            // A set bit marks a disk whose read failed, so an all-zero map means every read
            // succeeded.
            readingSucceeded = (readingSucceededMap.GetMap() == 0x00);
            if (!readingSucceeded) {
                if (!__IsPatternComparing) {
                    // для поиска ошибки совпадения дисков
                    // надо прочитать пофрагментно весь перечень дисков
                    ChangeMapOnError(readingSucceededMap);
                }
                // The failed block is re-read in pieces, split the same way DetailedComparing
                // splits it.
                DetailedReading(currentStartSector, lbCount, readingSucceededMap);
            }
            sectorsLeft -= lbCount;
            currentStartSector += lbCount;
            if (sectorsLeft < lbCount) {
                lbCount = sectorsLeft;
            }
        }
    }

    /**
     * Marks all target disks for rereading if the source disk failed, otherwise marks the source disk
     *
     * @param map ByteBitmap
     *
     */
    private void ChangeMapOnError(ByteBitmap map) {
        // After a source failure, every target's thread splits the block and needs target pieces,
        // so all targets are re-read. After a target failure, that target's thread needs source
        // pieces to compare with, so the source is re-read. Targets that read fine keep a clear
        // bit and are not re-read.
        if (map.GetBit(0)) {
            for (int i = 1; i < map.GetSize(); i++) {
                map.SetBit(i, true);
            }
        } else {
            map.SetBit(0, true);
        }
    }

    /**
     * Perform reading from source disk and all target disks 
     *
     * @param startSector long
     * @param lbCount long
     * @param disksReadmap ByteBitmap
     * @param timeOutMSec int
     * @return ByteBitmap
     *
     */
    private ByteBitmap PerformNextReading(long startSector, long lbCount, ByteBitmap disksReadmap, int timeOutMSec) {
        ByteBitmap newMap = new ByteBitmap(__Disks.length);
        ReadingState finalState;

        for (int i = 0; i < __Disks.length; i++) {
            // Only disks marked in the map are planned; each read is started before any of them is
            // waited on.
            if (disksReadmap.GetBit(i)) {
                ATADisk disk = __Disks[i];
                disk.SetByteBufferUsageMode();
                if (i == 0 && !__IsPatternComparing) {
                    // The source read is planned with the count of targets marked in this map,
                    // which equals the number of comparing threads that will take and free this
                    // source block.
                    int targetsCount = 0;
                    for (int j = 1; j < disksReadmap.GetSize(); j++) {
                        if (disksReadmap.GetBit(j)) {
                            targetsCount++;
                        }
                    }
                    disk.PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int) lbCount, IOMode.DMA, timeOutMSec, false, targetsCount);
                } else {
                    disk.PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int) lbCount, IOMode.DMA, timeOutMSec, false);
                }

                disk.PerformReadingInCache(timeOutMSec);
            }

        }

        boolean anyReading = true;
        // Polls every disk, marked or not, until none reports IsReading; a disk still reading
        // restarts the scan from the first disk.
        while (!__Stopped && anyReading) {
            anyReading = false;
            for (ATADisk disk : __Disks) {
                finalState = disk.WaitReadingWithRarePowerChecks();
                if (finalState.equals(ReadingState.IsReading)) {
                    anyReading = true;
                    break;
                }
            }
        }

        if (__Stopped) {
            return null;
        }

        // The source buffer is kept in the map until the comparing threads free it
        if (!__IsPatternComparing && disksReadmap.GetBit(0)) {
            BlockOfSectors block = new BlockOfSectors(startSector, lbCount);
            // Published even when the source read failed, because the comparing threads are
            // already polling for this block and check the buffer's own result.
            __BlockToSourceBufferMap.put(block, __Disks[0].TakeBlockFromReadCache(block));
        }

        for (int i = 0; i < __Disks.length; i++) {
            if (__Stopped) {
                return null;
            }

            if (disksReadmap.GetBit(i)) {
                // A set bit means this disk's last read did not return OK.
                newMap.SetBit(i, !__Disks[i].LastReadResult().SCSIResult().equals(SCSIResult.scsiOk));
                if (i == 0 && !__IsPatternComparing) {
                    // A single sector that failed on the source cannot be split further. It is
                    // recorded once here with index 0 and flag 1 and counted for the source, and
                    // every target's counter advances by one because the target threads drop
                    // index-0 records.
                    if (newMap.GetBit(0) && lbCount == 1) {
                        ArrayList<Long> result = new ArrayList<>(4);
                        result.add(0L); // target index
                        result.add(startSector); // startLBA
                        result.add(startSector + lbCount - 1); // EndLBA                        
                        result.add(1L); // structure end    
                        AddResults(result, lbCount, 0);
                        synchronized (__ComparisonResultsMonitor) {
                            for (int j = 1; j < __ComparedSectorsCount.length; j++) {
                                __ComparedSectorsCount[j] += 1;
                            }
                        }
                    }
                }
            }
        }

        return newMap;
    }

    /**
     * Detailed reading from source disk
     *
     * @param startSector long
     * @param lbCount long
     * @param disksReadMap ByteBitmap
     *
     */
    private void DetailedReading(long startSector, long lbCount, ByteBitmap disksReadMap) {
        // Recursive re-read of a failed block, split exactly as DetailedComparing splits it, so
        // every published block matches one that the comparing threads wait for.
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;

        lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1L;
        int timeOutMSec = 20000;
        boolean readingSucceeded;
        ByteBitmap readingSucceededMap;

        while (sectorsLeft > 0 && CheckMaxResultsCount() && !__Stopped) {
            try {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, timeOutMSec);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                // The comparing threads wait for buffers that will not come; the flag ends them.
                __Stopped = true;
                return;
            }
            if (__Stopped) {
                return;
            }

            readingSucceeded = (readingSucceededMap.GetMap() == 0x00);
            // Pieces of one sector are not split again.
            if (!readingSucceeded && lbCount > 1) {
                if (!__IsPatternComparing) {
                    ChangeMapOnError(readingSucceededMap);
                }
                DetailedReading(currentStartSector, lbCount, readingSucceededMap);
            }
            sectorsLeft -= lbCount;
            currentStartSector += lbCount;
            if (sectorsLeft < lbCount) {
                lbCount = sectorsLeft;
            }
        }
    }

    /**
     * get all results from comparison and add it to the array of long 
     *
     *
     */
    public Long[] TakeOutAllResults() {
        // Appends one value per disk after the pending records: the sectors compared since the
        // previous call. For example, with a counter at 8192 now and 4096 last time, 4096 is
        // appended and the Last array becomes 8192. Clearing the list also releases threads
        // waiting in CheckMaxResultsCount.
        Long[] results;
        synchronized (__ComparisonResultsMonitor) {
            for (int i = 0; i < __Disks.length; i++) {
                __ComparisonResults.add(__ComparedSectorsCount[i] - __LastComparedSectorsCount[i]);
            }
            System.arraycopy(__ComparedSectorsCount, 0, __LastComparedSectorsCount, 0, __ComparedSectorsCount.length);

            results = new Long[__ComparisonResults.size()];
            results = __ComparisonResults.toArray(results);
            __ComparisonResults.clear();
        }
        return results;
    }

    /**
     * gently stops all threads 
     *
     *
     */
    @Override
    public void Stop() {
        // Setting the flag first ends every polling loop, and each disk is then asked to abort its
        // current operation so that PerformNextReading does not keep waiting.
        __Stopped = true;

        for (ATADisk disk : __Disks) {
            if (disk != null) {
                disk.AbortCurrentOperation();
            }
        }

        // Before run has created the threads there is nothing to wait for: run sees the flag.
        if (__ComparingThreads == null) {
            return;
        }

        // Sleeps 100 ms per pass for at most two passes, then interrupts any comparing thread
        // still alive.
        int loops = 2;
        boolean anyAlive = true;
        while (anyAlive && loops > 0) {
            anyAlive = false;
            for (ComparingThread comparingThread : __ComparingThreads) {
                if (comparingThread != null) {
                    anyAlive = comparingThread.isAlive();
                    anyAlive = true;
                    break;
                }
            }
            Helper.ThreadSleep(100L);
            loops--;
        }

        for (ComparingThread thread : __ComparingThreads) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }

    }

    /**
     * @see Thread#run()
     */
    @Override
    public void run() {
        // An abort left pending by Stop() on an earlier, finished worker is cleared first, as
        // MediaScanner does, so reads waiting for a copy buffer don't give up.
        for (ATADisk disk : __Disks) {
            disk.CancelAbortCurrentOperation();
        }
        // The threads start before reading, so they are already polling when the first source
        // block is published. In pattern mode the single thread gets index 0 and no target.
        if (this.__IsPatternComparing) {
            __ComparingThreads = new ComparingThread[1];
            __ComparingThreads[0] = new ComparingThread(__Disks[0], null, 0);
            __ComparingThreads[0].start();
        } else {
            __ComparingThreads = new ComparingThread[__Disks.length - 1];
            for (int i = 1; i < __Disks.length; i++) {
                __ComparingThreads[i - 1] = new ComparingThread(__Disks[0], __Disks[i], i);
                __ComparingThreads[i - 1].start();
            }
        }
        try {
            // Reading runs on this thread; once the range is done, join waits for the comparing
            // threads to finish the last blocks.
            this.StartReading();
            for (ComparingThread comparingThread : __ComparingThreads) {
                comparingThread.join();
            }
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
        } finally {
            // The flag ends any comparing thread still polling. The 500 ms pause gives such
            // threads time to see it before the caches and copy buffers are released.
            __Stopped = true;
            Helper.ThreadSleep(500L);
            for (ATADisk disk : __Disks) {
                disk.CancelAbortCurrentOperation();
                disk.ClearCaches();
                disk.FreeAllCopyBuffers();
            }
        }
    }
}
