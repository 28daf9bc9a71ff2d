/*
 * Reads files from an ATA disk, range by range, on its own thread and hands the data to file
 * processors, producing one ProcessedFile per file. Callers queue ranges with
 * AddFilesToProcessList and drain results with TakeOutResults or, when ending the job,
 * StopFlushAll. Both lists are shared with the worker thread and guarded by one lock. The run
 * thread starts the processors and loops over the queue until stopped, then finishes the
 * processors and frees the disk's copy buffers.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Threading.IDiskWorker;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Pair;
import Common.ProcessedFile;

import MeltaNix.FileProcessors.CalculateHashFileProcessor;
import MeltaNix.FileProcessors.IFileProcessor;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class ProcessWithFilesWorker extends Thread implements IDiskWorker {
    /**
     * Handed to every file processor at construction, and notified after each chunk of disk data
     * has been handed over.
     */
    private final Object __Monitor;
    private final ATADisk __Disk;
    /**
     * Volatile so the worker thread sees a stop requested from another thread at its next check
     * between chunks and files.
     */
    private volatile boolean __IsStopped;
    /**
     * Pending ranges; the head entry is the one being processed and is removed only once its
     * result is stored.
     */
    private final ArrayList<Long[]> __FilesToProcess;
    private final ArrayList<ProcessedFile> __ProcessedFiles;
    private final ArrayList<IFileProcessor> __FileProcessors;
    /**
     * Guards __FilesToProcess and __ProcessedFiles, which caller threads and the worker thread
     * both change.
     */
    private final Object __ResultsMonitor;
    
    /**
     * Largest number of sectors asked for in one read; longer ranges are split.
     */
    private static final int MAX_READ_SECTOR_SIZE = 4096;
    /**
     * Cap on the entries returned per list by one StopFlushAll or TakeOutResults call.
     */
    private static final int MAX_FILES_TO_SEND = 25;

    public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType processType, int[] settings) {
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(processType);
        Preconditions.checkNotNull(settings);
        
        __FileProcessors = new ArrayList<>();
        __ProcessedFiles = new ArrayList<>();
        __FilesToProcess = new ArrayList<>();
        setName("ProcessWithFilesWorker - " + index);
        __Disk = disk;
        __Monitor = new Object();
        __ResultsMonitor = new Object();
        AddFileProcessors(processType, index, __Monitor, settings);
    }

    /**
     * Stops the worker if needed, then removes and returns up to 25 unprocessed ranges and up to
     * 25 results. The flag is true only when both lists held fewer than 25 entries. For example,
     * 10 ranges and 30 results give 10 and 25 with false. A list of exactly 25 also gives false,
     * so the caller repeats until true, and the next call returns empty lists.
     */
    public Pair<Boolean, Pair<ArrayList<Long[]>, ArrayList<ProcessedFile>>> StopFlushAll() {
        if (!__IsStopped) {
            this.Stop();
        }

        // The worker stores results meanwhile, so the lists are read and changed under its lock.
        synchronized (__ResultsMonitor) {
            ArrayList<Long[]> filesToProcess = new ArrayList<>();
            boolean allRangesWereFlushed = false;
            boolean allProcessedWereFlushed = false;

            for (int i = 0; i < MAX_FILES_TO_SEND; i++) {
                if (__FilesToProcess.size() <= i) {
                    allRangesWereFlushed = true;
                    break;
                }

                filesToProcess.add(__FilesToProcess.get(i));
            }

            ArrayList<ProcessedFile> processedFiles = new ArrayList<>();

            for (int i = 0; i < MAX_FILES_TO_SEND; i++) {
                if (__ProcessedFiles.size() <= i) {
                    allProcessedWereFlushed = true;
                    break;
                }

                processedFiles.add(__ProcessedFiles.get(i));
            }

            __ProcessedFiles.removeAll(processedFiles);
            __FilesToProcess.removeAll(filesToProcess);

            return Pair.Create(allProcessedWereFlushed && allRangesWereFlushed, Pair.Create(filesToProcess, processedFiles));
        }
    }

    @Override
    public void Stop() {
        // Set before Finish so the worker loop and ProcessFile stop at their next check.
        __IsStopped = true;

        Finish();
    }

    /**
     * Appends ranges to the queue; may be called while the worker runs.
     */
    public void AddFilesToProcessList(ArrayList<Long[]> ranges) {
        Preconditions.checkNotNull(ranges);

        synchronized (__ResultsMonitor) {
            __FilesToProcess.addAll(ranges);
        }
    }

    private void Finish() {
        for (int i = 0; i < __FileProcessors.size(); i++) {
            __FileProcessors.get(i).Finish();
        }

        __Disk.FreeAllCopyBuffers();
    }

    // fileRange[0] holds the file size, followed by pairs of (start sector, sector count)
    public static ProcessedFile ProcessFile(Long[] fileRange, CopyBuffer diskBuffer, ProcessWithFilesWorker worker) throws ATADeviceException {
        // Passes each successfully read chunk to every processor, then collects each processor's
        // result into a ProcessedFile. A read whose SCSI result is not OK ends reading and marks
        // the file failed. A stop request ends the loops early and leaves results uncollected.
        Preconditions.checkNotNull(fileRange);
        Preconditions.checkNotNull(worker);
        
        boolean isReadingOk = true;
        long fileSize = fileRange[0];
        long bytesAddedToChecksum = 0;

        for (int i = 1; i < fileRange.length && !worker.__IsStopped && isReadingOk; i += 2) {
            int currentRangeLength = (int) fileRange[i + 1].longValue();
            long startSectorToRead = fileRange[i];

            // A range is read in chunks of at most MAX_READ_SECTOR_SIZE sectors; a range of 10000
            // sectors is read as 4096, 4096 and 1808.
            while (currentRangeLength > 0) {
                int sectorsToRead;
                if (currentRangeLength > MAX_READ_SECTOR_SIZE) {
                    sectorsToRead = MAX_READ_SECTOR_SIZE;
                } else {
                    sectorsToRead = currentRangeLength;
                }
                
                diskBuffer = worker.__Disk.ReadSectorsIgnoringDiskMode(startSectorToRead, sectorsToRead, IOMode.DMA, 20000, worker.__FileProcessors.size());

                currentRangeLength -= sectorsToRead;
                startSectorToRead += sectorsToRead;

                isReadingOk = diskBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk);

                if (!isReadingOk) {
                    break;
                }

                for (IFileProcessor fileProcessor : worker.__FileProcessors) {
                    if (worker.__IsStopped) {
                        break;
                    }
                    
                    int bytesToAdd = diskBuffer.DataSize();

                    // Clamps to the file size so the slack after the file's end in its last sector
                    // is not processed. With a 1000-byte file read as two 512-byte sectors, 1024
                    // bytes come back and 1000 are added; once the size is reached, 0 bytes are
                    // added.
                    if (bytesAddedToChecksum + bytesToAdd > fileSize) {
                        bytesToAdd = (int) (fileSize - bytesAddedToChecksum);
                    }

                    fileProcessor.AddNewData(diskBuffer, bytesToAdd);
                    bytesAddedToChecksum += bytesToAdd;
                }

                // Wakes threads waiting on the monitor shared with the processors once a chunk has
                // been handed over.
                synchronized (worker.__Monitor) {
                    worker.__Monitor.notifyAll();
                }
            }
        }

        // The first start sector identifies the file; the flag records a failed read.
        ProcessedFile currentFile = new ProcessedFile(fileRange[1], !isReadingOk, worker.__FileProcessors.size());

        for (IFileProcessor fileProcessor : worker.__FileProcessors) {
            if (worker.__IsStopped) {
                break;
            }
            
            // Each result is taken after WaitForProcessing, and the processor is cleared before
            // the next file is fed to it.
            fileProcessor.WaitForProcessing();

            currentFile.AddResult(fileProcessor.GetResultType(), fileProcessor.GetResult());
            fileProcessor.Clear();
        }

        return currentFile;
    }

    @Override
    public void run() {
        // Processors are started before any data is handed to them.
        for (IFileProcessor fileProcessor : __FileProcessors) {
            fileProcessor.Start();
        }

        StartProcess();

        // Stop has already finished the processors and freed the disk's buffers; a second Finish
        // here would free the buffers of the next job on the disk.
        if (!__IsStopped) {
            this.Finish();
        }
    }

    private void StartProcess() {
        CopyBuffer diskBuffer = null;
        // A range stays at the head of the queue until its result is stored. After a device
        // exception the file is stored as failed.
        while (!__IsStopped) {
            Long[] fileRange = null;
            try {
                // Polls every 100 ms while no ranges are queued, until stopped.
                while (__FilesToProcess.isEmpty() && !__IsStopped) {
                    Helper.ThreadSleep(100);
                }
                if (__IsStopped) {
                    break;
                }

                // Only read, not removed, so a range interrupted by a stop stays queued for
                // StopFlushAll to return.
                synchronized (__ResultsMonitor) {
                    fileRange = __FilesToProcess.get(0);
                }

                ProcessedFile currentFile = ProcessFile(fileRange, diskBuffer, this);

                // A stop during processing discards the partial result and leaves the range
                // queued.
                if (__IsStopped) {
                    break;
                }

                synchronized (__ResultsMonitor) {
                    __ProcessedFiles.add(currentFile);
                    __FilesToProcess.remove(fileRange);
                }
            } catch (ATADeviceException exception) {
                if (diskBuffer != null) {
                    CopyBufferManager.Instance().Free(diskBuffer);
                }
                // The data handed over so far is dropped, and the next pass takes the next range.
                for (IFileProcessor fileProcessor : __FileProcessors) {
                    fileProcessor.WaitForProcessing();
                    fileProcessor.Clear();
                }
                synchronized (__ResultsMonitor) {
                    __ProcessedFiles.add(new ProcessedFile(fileRange[1], true, __FileProcessors.size()));
                    __FilesToProcess.remove(fileRange);
                }
            }
        }
        
        __Disk.ClearByteBufferUsageMode();
    }

    private void AddFileProcessors(ProcessWithFilesType processType, int index, Object monitor, int[] settings) {
        Preconditions.checkNotNull(monitor);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(processType);
        
        switch (processType) {
            case CalculateHash:{
                // settings[0] selects the hash type by its position in HashType.values(); an
                // out-of-range value throws ArrayIndexOutOfBoundsException.
                __FileProcessors.add(new CalculateHashFileProcessor(index, HashType.values()[settings[0]], monitor));
                break;
            }
            // Only CalculateHash is handled; any other type makes the constructor throw.
            default:
                throw new IllegalArgumentException("Invalid process with file type: " + processType.toString());
        }
    }

    /**
     * Removes and returns up to the 25 oldest results; pending ranges are left untouched.
     */
    public ArrayList<ProcessedFile> TakeOutResults() {
        synchronized (__ResultsMonitor) {
            ArrayList<ProcessedFile> result = new ArrayList<>();

            for (int i = 0; i < MAX_FILES_TO_SEND && __ProcessedFiles.size() > i; i++) {
                result.add(__ProcessedFiles.get(i));
            }

            __ProcessedFiles.removeAll(result);
            
            return result;
        }
    }
}
