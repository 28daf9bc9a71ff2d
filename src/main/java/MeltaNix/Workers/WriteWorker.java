/*
 * Writes blocks to an ATA disk on its own thread while a producer hands them over through a queue
 * that holds at most two blocks, so PutBlockToWriteCache waits when the writer falls behind. Each
 * write's result, tagged with the block's start LBA, is kept until TakeOutAllResults drains it.
 * The first failed write, or Stop, ends the worker and drops queued blocks.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WriteWorker extends Thread implements IDiskWorker {

    private static final int WRITE_CACHE_MAX_CAPACITY = 2;
    private final ArrayBlockingQueue<BlockWithData> __WritingQueue;
    private final ArrayList<SCSIResultWithData> __Results;
    private final Object __ResultsMonitor;
    private boolean __Stopped;
    private ATADisk __Disk;

    public WriteWorker(ATADisk disk) {
        setName("WriteWorker " + getId());
        __WritingQueue = new ArrayBlockingQueue<>(WRITE_CACHE_MAX_CAPACITY);
        __Results = new ArrayList<>();
        __Disk = disk;
        __ResultsMonitor = new Object();
    }
    
    private BlockWithData GetBlockFromWritingQueue() {
        // Polls every millisecond; returns null when stopped with an empty queue, which ends run.
        while(__WritingQueue.isEmpty() && !__Stopped) {
            Helper.ThreadSleep(1);
        }
        
        return __WritingQueue.poll();
    }

    public SCSIResultWithData[] TakeOutAllResults() {
        SCSIResultWithData[] resultsArray;
        
        synchronized(__ResultsMonitor) {
            // Copies and clears under the lock so no result is lost or returned twice.
            resultsArray = new SCSIResultWithData[__Results.size()];
            __Results.toArray(resultsArray);
            __Results.clear();       
        }
        
        return resultsArray;
    }

    public void PutBlockToWriteCache(BlockWithData blockWithData) {

        // After a stop, blocks are dropped without being queued.
        if(__Stopped) {
            return;
        }
        
        try {
            __WritingQueue.put(blockWithData);
        } catch (InterruptedException ex) {
           AtolaLogger.WriteError(ex);
        }
    }

    @Override
    public void run() {
        while(!__Stopped) {
            
            BlockWithData currentBlock = GetBlockFromWritingQueue();
            
            if(currentBlock == null) {
                return;
            }
            
            SCSIResultWithData result;
            
            try {
                result = __Disk.WriteSectors(currentBlock.GetData(), currentBlock.LBA(), (int)currentBlock.LBCount());
                // Records the block's start LBA in the result so the caller can match it to its
                // block.
                result.SetLongResult(currentBlock.LBA());
            } catch (ATADeviceException ex) {
                AtolaLogger.Write(ex);
                // A device exception becomes a failed result instead of ending the thread.
                result = new SCSIResultWithData(ex);
            }
            
            synchronized(__ResultsMonitor) {
                __Results.add(result);
            }
            
            // A non-OK result stops the worker and discards blocks still waiting.
            if(!result.SCSIResult().equals(SCSIResult.scsiOk)) {
                __Stopped = true;
                
                if(!__WritingQueue.isEmpty()) {
                    __WritingQueue.poll();
                }
                
                __WritingQueue.clear();
            }
        }
    }

    @Override
    public void Stop() {
        this.__Stopped = true;
        
        if(!__WritingQueue.isEmpty()) {
            __WritingQueue.poll();
        }
        
        __WritingQueue.clear();
    }
}
