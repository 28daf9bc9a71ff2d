package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.PatternBuffer;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import atadevices.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Workers: class implements filling disk by partial patterns
 * or results of LBA number algorithm
 * Inherits Thread, IDiskWorker
 */
public class FillEraser extends Thread implements IDiskWorker
{
    // block size of filling
    private static final int BLOCK_SIZE = 4096;
    // skip sectors divider
    private static final long SKIP_SECTORS_DIVIDER = 2000;
    // write commands timeout
    private static final int WRITE_TIMEOUT = 20000;
    // fill or erase buffer size
    private static final int FILL_OR_ERASE_BUFFER_SIZE = 2 * 1024 * 1024;
    // erase take out timeout
    private static final int ERASE_TAKEOUT_TIMEOUT = 40000;
    // erase take out maximum count of comand result
    private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000;
    // start LBA of filling block
    private final long __StartLBA;
    // last LBA of filling block
    private final long __EndLBA;
    // erase type
    private final FillType __Type;
    // byte pattern to fill
    private final String __Pattern;
    // object of disk
    private final ATADisk __Disk;
    // stop flag
    private volatile boolean __Stopped;
    // map for commands results
    private final HashMap<Long, SCSIResultWithData> __LBAToResultMap;
    // last take out time of result
    private volatile long __LastTakeOutTime;
    // buffer with pattern
    private final PatternBuffer __FillOrEraseBuffer;

    /**
     * Public constructor of class
     *
     * @param disk - object of disk
     * @param startLBA - start filling LBA
     * @param endLBA - end filling LBA
     * @param type - filling type
     * @param pattern - pattern of filling
     */
    public FillEraser(ATADisk disk, long startLBA, long endLBA, FillType type, String pattern)
    {
        // Names the thread so it can be told apart from other workers. endLBA equal to startLBA is
        // accepted and fills a single sector.
        super("FillEraser");
        // verifying some params
        if (endLBA < startLBA)
            throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
        // Arguments are checked before any field is set, so a rejected call leaves no half-built
        // worker. The pattern is not checked and is handed on as given.
        if (type == null)
            throw new IllegalArgumentException("type");
        if (disk == null)
            throw new IllegalArgumentException("disk");
        // object of disk
        __Disk = disk;
        // start LBA of filling block
        __StartLBA = startLBA;
        // last LBA of filling block
        __EndLBA = endLBA;
        // filling type
        __Type = type;
        // pattern to fill
        __Pattern = pattern;
        // stop flag
        __Stopped = false;
        // map of commands results
        __LBAToResultMap = new HashMap<>();
        // buffer with pattern
        __FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE, this);
        // set daemon mode and thread priority
        this.setDaemon(true);
        // As a daemon, an unfinished fill never keeps the JVM alive. The priority is one step
        // below the maximum so the write loop is rarely preempted.
        this.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * Method puts command result with data
     * into cache
     *
     * @param currentLBA - current checking LBA
     * @param res - verify result with data for specified LBA
     */
    private void PutResultToCache(long currentLBA, SCSIResultWithData res)
    {
        // waiting if cache is full
        while (__LBAToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
        {
            // if process is stopped, or nothing was taken out within the take-out timeout - return
            if (__Stopped || (System.nanoTime() - __LastTakeOutTime) / 1000000 >= ERASE_TAKEOUT_TIMEOUT)
                return;
            // thread sleep to wait turn
            Helper.ThreadSleep(1);
        }
        // cache access synchronize
        synchronized (__LBAToResultMap)
        {
            // put result to cache
            __LBAToResultMap.put(currentLBA, res);
        }
    }

    /**
     * Method returns true if end LBA attained
     *
     * @param currentLBA - current checking LBA
     * @return true - if end reached, otherwise false
     */
    private boolean IsEndReached(long currentLBA)
    {
        // returns true if current checking LBA greater than end LBA
        return currentLBA > __EndLBA;
    }

    /**
     * Method returns current filling block size
     *
     * @param currentLBA - current checking LBA
     * @return filling block size
     */
    private int CalculateBlockSize(long currentLBA)
    {
        // calculate maximum count of filling LBAa
        long lbaDifference = __EndLBA - currentLBA + 1;
        // calculate current filling block size
        int size = (int)(lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE);
        // return calculated current filling block size
        return size;
    }

    /**
     * Private method for filling byte buffer in
     * using algorithm of LBA number writing:
     * <SECTOR_LBA><SECTOR_LBA>....
     *
     * @param copyBuffer - byte buffer
     * @param LBA - start block LBA
     * @param LBCount - block LBs count
     * @param bytesPerLB - bytes per LB
     */
    private void FillByteBufferWithLBANumber(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        // byte buffer
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
        // LBA byte data buffer
        byte[] byteData = new byte[bytesPerLB];
        // cycle for all buffered LBAs
        for (int i = 0; i < LBCount; i++)
        {
            // sector LBA
            Long currentLBA = LBA + i;
            // fill data by LBA number
            String stringLBA = currentLBA.toString();
            // Copies the decimal digits of the LBA as one byte per char into the start of the
            // 512-byte array; the rest stays zero from allocation. For example LBA 1234 gives
            // '1','2','3','4' followed by zeros. Because LBA + i only grows, the digit count never
            // shrinks, so no digits are left over from a shorter earlier value.
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
            // set byte buffer position
            byteBuffer.position(i * bytesPerLB);
            // write prepared LBA data to byte buffer
            byteBuffer.put(byteData);
        }
    }

    /**
     * Private method for filling byte buffer in
     * using algorithm of only LBA number writing
     * at the start of every sector
     *
     * @param copyBuffer - byte buffer
     * @param LBA - start block LBA
     * @param LBCount - block LBAs count
     */
    private void FillByteBufferWithLBANumberOnly(CopyBuffer copyBuffer, long LBA, int LBCount)
    {
        // byte buffer
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
        // calculate maximum buffered LBA bytes count
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
        // LBA byte data buffer
        byte[] byteData = new byte[maxBytesCount];
        // cycle for all LBAs
        for (int i = 0; i < LBCount; i++)
        {
            // calculate last byte in buffered LBA
            byte lastByte = (byte)(LBA % 10);
            // optimization writing algorithm
            if ((i == 0) || (lastByte == 0))
                // default algorithm
                Helper.ConvertLongToStringBytes(LBA, byteData);
            else
            {
                // calculate bytes count
                int bytesCount = Helper.CalculateNumberCount(LBA);
                // increment last byte value and we have already all LBA data
                byteData[bytesCount - 1]++;
            }
            // set buffer position
            byteBuffer.position(i * 512);
            // write data to byte buffer
            byteBuffer.put(byteData, 0, byteData.length);
            // increment current LBA
            LBA += 1;            
        }
    }

    /**
     * Main method of write
     * 
     * @param location - disk location
     * @throws CopyBufferAllocationException
     * @throws ATADeviceException
     */
    private void Execute(ATADeviceLocation location) throws CopyBufferAllocationException, ATADeviceException
    {
        // current checking LBA block
        long currentLBA = __StartLBA;
        // calculate current block size
        int blockSize = CalculateBlockSize(currentLBA);
        // filling block of sectors
        BlockOfSectors block = new BlockOfSectors(currentLBA, blockSize);
        // clear command result map
        __LBAToResultMap.clear();
        // store last command result take out time
        __LastTakeOutTime = System.nanoTime();
        // disk is hanged up
        boolean isDiskHangUp = false;
        // byte buffer usage mode
        __Disk.SetByteBufferUsageMode();
        // set buffer type
        __FillOrEraseBuffer.SetPatternType(__Type, __Pattern);
        // check filling type
        if (__Type == FillType.Pattern)
        // fill filling buffer with pattern
            Helper.FillCopyBufferWithPattern(__FillOrEraseBuffer.Buffer(), block, 512, FillType.Pattern, __Pattern);
        else
        // fill filling buffer with LBA number
            FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer(), block.LBA(), (int)block.LBCount(), 512);
        // Everything below runs under the finally block. The disk modes are reset and the end
        // marker is queued on every return and on exceptions, including the stop caused by 40000
        // ms without a take-out.
        try
        {
            // loop for fill all disk
            while (true)
            {
                // if end reached or stopped flag is set then stop command
                if (IsEndReached(currentLBA))
                    return;
                // Stop is checked at the loop head, after the end check. The end check comes first
                // so a finished range returns without looking at the flag.
                if (__Stopped)
                    return;
                // fill buffer with LBA numbers of the current block
                if (__Type == FillType.LBANumber)
                    FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer(), currentLBA, blockSize);
                // Checked again after the buffer is rebuilt, so a stop that arrives during that
                // work skips the next write.
                if (__Stopped)
                    return;
                // emulate busy state of channel
                __Disk.Channel().EmulateBusy();
                // write operation start time
                long startTime = System.nanoTime();
                // do SCSI write command
                SCSIResultWithData res = __Disk.WriteSectors(__FillOrEraseBuffer.Buffer(), currentLBA, blockSize, WRITE_TIMEOUT);
                // calculate current operation time
                int operationTime =(int)(Math.round(System.nanoTime() - startTime) / 1000000.0);
                // set command result time substantive data
                res.SetIntegerSubresult(operationTime);
                // write result to cache for take out
                PutResultToCache(currentLBA, res);
                // if stop flag is set then break operation
                if (__Stopped)
                    return;
                // calculate next LBA by current block size
                currentLBA += blockSize;
                // calculate new block size
                blockSize = CalculateBlockSize(currentLBA);
                // get current time
                long currentTakeOutTime = System.nanoTime();
                // calculate last result take out time
                int time = (int)((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                // check last result take out time
                if (time >= ERASE_TAKEOUT_TIMEOUT)
                {
                    // stop fill operation
                    this.Stop();
                }
            }
        }
        finally
        {
            // set write mode to false
            __Disk.SetWritingMode(false);
            // This undoes SetByteBufferUsageMode from the start of Execute. The marker queued next
            // uses key __EndLBA + 1, one past the range, so it never collides with a block start.
            // If the cache is full while stopped, PutResultToCache returns without storing it.
            __Disk.ClearByteBufferUsageMode();
            // add last result to cache
            PutResultToCache(__EndLBA + 1, new SCSIResultWithData(SCSIResult.scsiOk, 0));
        }
    }

    /**
     * Main run method of thread
     */
    @Override
    public void run()
    {
        // Exceptions are logged and not rethrown, so the thread ends quietly. The finally clears
        // any pending abort on the disk on every path.
        try 
        {
            // disk location
            ATADeviceLocation location = __Disk.Location();
            // execute main process method
            Execute(location);
        }
        catch (Exception e)
        {
            // write error to error storage
            AtolaLogger.WriteError(e);
        }
        finally
        {
            // Disk no longer aborting
            __Disk.CancelAbortCurrentOperation();
        }
    }

    /**
     * Stop write operation
     */
    @Override
    public void Stop()
    {
        // set current process to stop mode
        __Stopped = true;
    }

    /**
     * Method taking out command result for the LBA from cache
     *
     * @param LBA - LBA of the result
     * @return command result or null if there is none
     */
    public SCSIResultWithData TakeOutResult(long LBA)
    {
        // store last result take out time
        __LastTakeOutTime = System.nanoTime();
        // command result by LBA
        SCSIResultWithData result;
        // cache access synchronize, as the worker thread puts results meanwhile
        synchronized (__LBAToResultMap)
        {
            // get command result by LBA
            result = __LBAToResultMap.get(LBA);
            if (result != null)
                // remove result from cache
                __LBAToResultMap.remove(LBA);
        }
        // A null result means the block has not been written yet or was already taken. Each call
        // also refreshes __LastTakeOutTime, which keeps the write loop from stopping itself after
        // 40000 ms without polling.
        // return command result
        return result;
    }

    /**
     * Removes up to 1000 cached results and returns them in HashMap key order, which is not LBA
     * order. Each result is tagged with its start LBA through SetLongResult, and the end marker at
     * __EndLBA + 1 can appear among them. Like TakeOutResult, it refreshes the take-out time that
     * keeps the worker running.
     */
    public SCSIResultWithData[] TakeOutAllResults()
    {
        // store last result take out time
        __LastTakeOutTime = System.nanoTime();
        // verify result
        SCSIResultWithData[] result;
        // current result count
        int currentResultCount = 0;
        // list of results
        ArrayList<SCSIResultWithData> resultList;
        // cache access synchronize
        synchronized (__LBAToResultMap)
        {
            // key array of commands results by LBAs
            Object[] LBAs = __LBAToResultMap.keySet().toArray();
            // create array of results
            resultList = new ArrayList<>(LBAs.length);
            // try to get all commands result
            for (int i = 0; i < LBAs.length; i++)
            {
                // get command result conveyed by LBA number
                Long LBA = (Long)LBAs[i];
                // get command result by LBA
                SCSIResultWithData res = __LBAToResultMap.get(LBA);
                // set additional information about command result
                res.SetLongResult(LBA);
                // add command result to result array
                resultList.add(res);
                // increment current result count
                currentResultCount++;
                // remove result from cache
                __LBAToResultMap.remove(LBA);
                // break of cycle if ERASE_TAKEOUT_MAX_RESULT_COUNT reached
                if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
                    break;
            }
        }
        // converts array list to array
        result = (SCSIResultWithData[]) Helper.ConvertToArray(resultList, SCSIResultWithData.class);
        // return array of all commands result
        return result;
    }
}
