package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.MediaScanType;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Worker scanning disk media by read verify commands
 */
public class MediaScanner implements IDiskWorker, Runnable
{
    /**
     * Block size of verifying
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Skip sectors divider
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000;

    /**
     * Media scan take out timeout
     */
    private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000;

    /**
     * Media scan take out maximum count of comand result
     */
    private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;
    /**
     * Start LBA of verification block
     */
    private final long __StartLBA;
    /**
     * Last LBA of verification block
     */
    private final long __EndLBA;
    /**
     * Verification timeout
     */
    private final int __Timeout;
    /**
     * Verification type
     */
    private final MediaScanType __Type;

    /**
     * Object of disk
     */
    private final ATADisk __Disk;

    /**
     * Stop flag
     */
    private volatile boolean __Stopped;

    /**
     * Map for commands results
     */
    private final ConcurrentHashMap<Long, ATAResultWithData> __LBAToVerifyResultMap;

    /**
     * Last take out time of result
     */
    private volatile long __LastTakeOutTime;

    /**
     * Media scan has completed or not
     */
    private volatile boolean __Completed;
    /**
     * Public constructor of class
     *
     * @param disk - disk object
     * @param startLBA - start block LBA
     * @param endLBA - end block LBA
     * @param type - type of verification
     * @param timeout - timeout of command
     */
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout)
    {
        // Check end LBA and start LBA
        if (endLBA < startLBA)
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");

        // A null type would otherwise fail only later, inside run or IsEndReached. endLBA equal to
        // startLBA is accepted.
        if (type == null)
            throw new IllegalArgumentException("type");

        // The disk mode is changed to Standard here in the constructor, not when run starts.
        if (disk == null)
            throw new IllegalArgumentException("disk");

        // Disk object
        __Disk = disk;
        // Change disk mode to Standard
        __Disk.ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));
        // Start LBA
        __StartLBA = startLBA;
        // End LBA
        __EndLBA = endLBA;
        // command timeout
        __Timeout = timeout;
        // verification type
        __Type = type;
        // stop flag
        __Stopped = false;
        // map of commands results
        __LBAToVerifyResultMap = new  ConcurrentHashMap<>();
        // verification has not completed yet
        __Completed = false;
    }

    /**
     * Method puts command result with data into cache
     *
     * @param currentLBA - current checking LBA
     * @param res - verify result with data for specified LBA
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res)
    {
        // waiting if cache is full
        while (__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
        {
            // if process is stopped, or nothing was taken out within the take-out timeout - return
            if (__Stopped || (System.nanoTime() - __LastTakeOutTime) / 1000000 >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                return;

            // thread sleep to wait turn
            Helper.ThreadSleep(1);
        }

        // put result to cache
        __LBAToVerifyResultMap.put(currentLBA, res);
    }

    /**
     * Method returns true if end LBA attained
     *
     * @param currentLBA - current checking LBA
     * @return True if end reached, otherwise false
     */
    private boolean IsEndReached(long currentLBA)
    {
        // Forward scans end once past __EndLBA, and Backward scans end once below __StartLBA. Any
        // other type throws here.
        boolean result = false;
        if ((__Type == MediaScanType.Linear) || (__Type == MediaScanType.Fast))
            // returns true if current checking LBA greater than end LBA
            result = currentLBA > __EndLBA;
        else if (__Type == MediaScanType.Backward)
            // returns true if current checking LBA less than start LBA
            result = currentLBA < __StartLBA;
        else
			throw new UnsupportedOperationException("MediaScanType: " +  __Type);

            return result;
    }

    /**
     * Method returns current verification block size for linear or fast type of verification
     *
     * @param currentLBA - current checking LBA
     * @param lastLBA - last verified LBA value
     * @return verification block size
     */
    private long CalculateVerifiedBlockChange(long currentLBA, long lastLBA)
    {
        // calculate maximum count of verified LBAs
        long lbaDifference = __Type.equals(MediaScanType.Backward) ? currentLBA - lastLBA : lastLBA - currentLBA;

        // calculate current checking block size
        long size = lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE;

        // Negative value
        long result = __Type.equals(MediaScanType.Backward) ? -size : size;

        // return calculated current checking block size
        return result;
    }

    /**
     * Method scanning disk for only linear or backward verification type
     */
    private void ScanLinearOrBackward()
    {
        // Backward walks from __EndLBA down to __StartLBA, so the start and limit are swapped. For
        // Backward, CalculateVerifiedBlockChange returns a negative step.
        long currentLBA = __Type.equals(MediaScanType.Backward) ? __EndLBA : __StartLBA;
        long lastLBA = __Type.equals(MediaScanType.Backward) ? __StartLBA : __EndLBA;
        // verify LBA change
        long verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);

        // Backward scan starts from the last block
        if (__Type.equals(MediaScanType.Backward))
        {
        	// Moves to the start of the last block. For example, with range 0..10000 the step is
        	// -2048, giving 7952. Adding 1 gives 7953, and a 2048-sector read then covers
        	// 7953..10000.
        	currentLBA += verifyChange;
        	if ((currentLBA > BLOCK_SIZE -1) && (Math.abs(verifyChange) == BLOCK_SIZE))
        		currentLBA += 1;
        }

        // Store last command result take out time
        __LastTakeOutTime = System.nanoTime();

        // Disk is hanged up
        boolean isDiskHangUp = false;
        // The finally queues a last result at the current LBA. It is ataHangUp if timeout handling
        // found the disk not ready, and ataOk otherwise.
        try
        {
            // Do all linear or backward verification
            while (true)
            {
                // If end reached or stopped flag is set then stop command
                if (IsEndReached(currentLBA))
                    return;
                // Below, a partial block gets one extra sector because CalculateVerifiedBlockChange
                // returns end minus current, one short of an inclusive count. For example, range
                // 0..100 gives 100, which is read as 101 sectors, 0..100. The size never exceeds
                // 2048, so the short cast keeps it.
                if (__Stopped)
                    return;

                // Return verification flags to default value
                long verifySize = Math.abs(verifyChange);

                // The same increment logic for forward & backward scans
                if (verifySize < BLOCK_SIZE && (currentLBA != 0 || __EndLBA < BLOCK_SIZE))
                    verifySize += 1;

                // Check if stopped
                if (__Stopped)
                    return;

                // Verification call
                ATAResultWithData res = __Disk.ReadVerify(currentLBA, (short)verifySize, __Timeout);
                // Store sectors count
                res.SetSectorCount((int)verifySize);
                // Put result to cache
                PutResultToCache(currentLBA, res);
                // Check if result is timeout
                if (res.Result() == ATAResult.ataRDYTimeout)
                    isDiskHangUp = ProcessTimeout();
                // Check if stopped
                if (__Stopped)
                    return;

                // Linear steps first and then recomputes the size. Backward recomputes first and
                // then steps down by it. For example, from 7953 toward 0 the step is -2048, giving
                // 5905.
                if (__Type == MediaScanType.Linear)
                {
                    // Calculate next LBA by current verification block size
                    currentLBA += verifyChange;

                    // Increment LBA in one sectors in case verifyChange is null
                    if (verifyChange == 0)
                    {
                        // A zero change means currentLBA equals __EndLBA and that one sector was
                        // just read. The extra step moves past the end so the loop exits. For
                        // example, range 0..4096 reads 0..2047, then 2048..4095, then 4096, and
                        // ends at 4097.
                        currentLBA += 1;
                    }
                }

                // Change verification block size
                verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);

                // A zero change here means currentLBA reached __StartLBA. The decrement takes it
                // below the start so IsEndReached returns true.
                if (__Type == MediaScanType.Backward)
                {
                    // Calculate next LBA by current verification block size
                    currentLBA += verifyChange;

                    // Decrement LBA in one sectors in case verifyChange is null
                    if (verifyChange == 0)
                        currentLBA -= 1;
                }

            	// Get current time
                long currentTakeOutTime = System.nanoTime();
                // Calculate last result take out time
                int time = (int)((currentTakeOutTime - __LastTakeOutTime)/1000000);
                // Check last result take out time
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                {
                    // Stop verification operation
                    __Stopped = true;
                }

            }
        }
        finally
        {
            // The last checked block of sectors
            if (isDiskHangUp)
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            else
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk, 0));
        }

    }

    /**
     * Method implementing fast type of media scan
     */
    private void ScanFast()
    {
        // Start LBA of block
        long currentLBA = __StartLBA;
        // Last LBA of block
        long lastLBA = __EndLBA;
        // Verify LBA change
        long verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
        // Store last command result take out time
        __LastTakeOutTime = System.nanoTime();

        // Disk hang up flag
        boolean isDiskHangUp = false;
        // Skip sectors count
        long skipChange = __Type.equals(MediaScanType.Fast) ? __Disk.SectorCount() / SKIP_SECTORS_DIVIDER : 0;
        // The finally queues ataHangUp at the current LBA after a hang-up. Otherwise it queues
        // ataOk at __EndLBA + 1.
        try
        {
        	// Each round reads up to two blocks, skips SectorCount / 2000 sectors, then reads up
        	// to three more blocks. For example, 1,000,000 sectors gives a skip of 500. Disks with
        	// fewer than 2000 sectors skip nothing.
        	while (!IsEndReached(currentLBA))
        	{
        	    // Stop is checked once per round here and again around every read.
        	    if (__Stopped)
        	        return;

                // The first blocks of a round are contiguous. A zero change means lastLBA was
                // reached, and the inner loop ends there.
                for (int i = 0; i < 2; i++)
                {
                    // Verification block size; a partial block gets the last sector too, as in
                    // the linear scan
                    long verifySize = Math.abs(verifyChange);
                    if (verifySize < BLOCK_SIZE)
                        verifySize += 1;

                    // Read disk status
                    __Disk.ReadStatusImmediate();
                    // Check if stopped
                    if (__Stopped)
                        return;

                    // Verification call
                    ATAResultWithData res = __Disk.ReadVerify(currentLBA, (short)verifySize, __Timeout);
                    // Store sectors count
                    res.SetSectorCount((int)verifySize);
                    // Put result to cache
                    PutResultToCache(currentLBA, res);
                    // Check if result is timeout
                    if (res.Result() == ATAResult.ataRDYTimeout)
                        // Process timeout
                        isDiskHangUp = ProcessTimeout();

                    // Check if stopped
                    if (__Stopped)
                        return;
                    // Calculate next LBA by current verification block size
		    currentLBA += verifyChange;
                    // Change verification block size
                    verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                    // Check if zero
                    if (verifyChange == 0)
                        break;
        	    }

                // Jumps over the skipped range. Landing past lastLBA ends the scan, and the
                // finally then queues the end marker.
                currentLBA += skipChange;
                if (currentLBA > lastLBA)
                    break;

                // Change verification block size
                verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                // Check if zero
                if (verifyChange == 0)
                    break;

                // For the same skip range
                for (int i = 0; i < 3; i++)
                {
                    // Verification block size; a partial block gets the last sector too
                    long verifySize = Math.abs(verifyChange);
                    if (verifySize < BLOCK_SIZE)
                        verifySize += 1;

                    // Read disk status
                    __Disk.ReadStatusImmediate();
                    // Check if stopped
                    if (__Stopped)
                        return;

                    // Verification call
                    ATAResultWithData res = __Disk.ReadVerify(currentLBA, (short)verifySize, __Timeout);
                    // Store sectors count
                    res.SetSectorCount((int)verifySize);
                    // Put result to cache
                    PutResultToCache(currentLBA, res);
                    // Check if result is timeout
                    if (res.Result() == ATAResult.ataRDYTimeout)
                        // Process timeout
                        isDiskHangUp = ProcessTimeout();

                    // Check if stopped
                    if (__Stopped)
                        return;
                    // Calculate next LBA by current verification block size
		    currentLBA += verifyChange;

                    // Change verification block size
                    verifyChange = CalculateVerifiedBlockChange(currentLBA, lastLBA);
                    // Check if zero
                    if (verifyChange == 0)
                        break;
        	    }

                // Get current time
                long currentTakeOutTime = System.nanoTime();
                // Calculate last result take out time
                int time = (int)((currentTakeOutTime - __LastTakeOutTime)/1000000);
                // Check last result take out time
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                {
                    // Stop verification operation
                    __Stopped = true;
                    // Returning after the timeout stop still runs the finally, so the end marker
                    // is queued.
                    return;
                }
            }
        }
        finally
        {
            // A hang-up marker is keyed at the LBA where scanning stopped. A normal end uses
            // __EndLBA + 1, one past the range.
            if (isDiskHangUp)
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            else
                PutResultToCache(__EndLBA + 1, new ATAResultWithData(ATAResult.ataOk, 0));
        }
    }

    /**
     * Method processing all timeouts
     *
     * @return hang up flag
     */
    private boolean ProcessTimeout()
    {
        // Once a stop is requested, no channel reset is attempted.
        if (__Stopped)
            return false;
        boolean isDiskHangUp = false;

        // After the reset, a detached device stops the scan without the hang-up flag. A device
        // that does not become ready within 40000 ms sets the flag and stops. A ready device
        // returns false, and scanning continues.
        __Disk.Channel().Reset(__Disk.Location());
        if (!__Disk.Channel().IsDeviceAttached())
                __Stopped = true;
            else if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT) != ATAResult.ataOk)
            {
                isDiskHangUp = true;
                __Stopped = true;
            }

        return isDiskHangUp;
    }

    /**
     * Thread run method
     */
    @Override
    public void run()
    {
        // Any abort still pending on the disk is cleared before scanning. The finally sets
        // __Completed, which Stop() spins on, so Stop() returns only after run has ended.
        try
        {
            // Disk no longer aborting for media scan
            __Disk.CancelAbortCurrentOperation();
            // Check media scan type
            if (__Type.equals(MediaScanType.Fast))
                // Scanning the disk in fast mode
                ScanFast();
            else
                // Scanning the disk in linear/backward mode
                ScanLinearOrBackward();
        }
        catch (Exception e)
        {
            // Write error to error storage
            AtolaLogger.WriteError(e);
        }
        finally
        {
            // Set completed flag
            __Completed = true;
            // Disk no longer aborting for media scan
            __Disk.CancelAbortCurrentOperation();
        }
    }

    /**
     * Stop verification operation
     */
    @Override
    public void Stop()
    {
        // Abort disk
        __Disk.AbortCurrentOperation();
        // Set current process to stop mode
        __Stopped = true;
        // Waiting for media scan completed
        while (!__Completed)
            Helper.ThreadSleep(1);
        // Disk no longer aborting for media scan
        __Disk.CancelAbortCurrentOperation();
    }

    /**
     * Method taking out verification result from cache
     *
     * @param LBA - checked LBA
     * @return - already made verification result
     */
    public ATAResultWithData TakeOutResult(long LBA)
    {
        // Store last result take out time
        __LastTakeOutTime = System.nanoTime();

        // Get command result by LBA
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);

        // A null result means the block was not read yet or was already taken. Each call refreshes
        // the take-out time that keeps the scan from stopping itself after 40000 ms.
        if (result != null)
            // Remove result from cache
            __LBAToVerifyResultMap.remove(LBA);

        // Return verification result
        return result;
    }

    /**
     * Method taking all commands already made
     *
     * @return verification results
     */
    public ATAResultWithData[] TakeOutAllResults()
    {
        // Store last result take out time
        __LastTakeOutTime = System.nanoTime();

        // Verify result
        ATAResultWithData[] result;

        // Current result count
        int currentResultCount = 0;

        // Get sorted LBAs array
        List <Long> sortedKeys = new ArrayList<>(__LBAToVerifyResultMap.keySet());

        // Define count of results
        int size = sortedKeys.size();
        // This cap only sizes the list. The loop enforces the same limit of 1000 on its own.
        if (size > MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
            size = MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT;

        // Sort results array
        Collections.sort(sortedKeys);

        // Prepare result list
        ArrayList<ATAResultWithData> resultList = new ArrayList<>(size);

        // Try to get all commands result
        for (long LBA : sortedKeys )
        {
            // Get command result by LBA
            ATAResultWithData ataRes = __LBAToVerifyResultMap.get(LBA);

            // The key snapshot can be stale if TakeOutResult removed an entry in the meantime. A
            // missing entry ends the batch early.
            if (ataRes == null)
                break;
            else
            {
                // Each result is tagged with its start LBA and its time is scaled once. The
                // scaling happens only once because the entry is removed right after.
                ataRes.SetSectorInfo(LBA);
                // Scale time down by 1000
                ataRes.SetTime(ataRes.Time()/1000);

                // Add command result to result array
                resultList.add(ataRes);
            }

            // increment current result count
            currentResultCount++;

            // Remove result from cache
            __LBAToVerifyResultMap.remove(LBA);

            // Break of cycle if MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT reached
            if (currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
                break;
        }

        // Convert array list to array
        result = (ATAResultWithData[]) Helper.ConvertToArray(resultList, ATAResultWithData.class);

        // Return array of all commands result
        return result;
    }
}
