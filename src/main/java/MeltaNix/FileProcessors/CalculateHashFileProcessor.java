/*
 * Adapts a ChecksumCalculator to the IFileProcessor contract so that file data can be hashed chunk
 * by chunk. The constructor builds the calculator with the given index, hash type and monitor.
 * Start starts it, AddNewData feeds each buffer, and Finish waits for pending work before stopping
 * it. GetResult returns the checksum string, and Clear resets the calculator so it can be reused.
 */
package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

import Hashing.ChecksumCalculator;
import Hashing.HashType;

import com.google.common.base.Preconditions;

public class CalculateHashFileProcessor implements IFileProcessor<String>
{
    private final ChecksumCalculator __Calculator;

    public CalculateHashFileProcessor(int index, HashType hashType, Object monitor)
    {
        Preconditions.checkNotNull(hashType);
        Preconditions.checkNotNull(monitor);

        __Calculator = new ChecksumCalculator(index, hashType, monitor);
    }

    @Override
    public void AddNewData(CopyBuffer buffer, int size)
    {
        // Waits until the calculator has finished the previous chunk before handing it the next
        // one, so chunks are fed one at a time.
        __Calculator.WaitForHashCalculation();
        __Calculator.Update(buffer, size);
    }

    @Override
    public void WaitForProcessing()
    {
        __Calculator.WaitForHashCalculation();
    }

    @Override
    public void Clear()
    {
        __Calculator.Reset();
    }

    @Override
    public String GetResult()
    {
        return __Calculator.GetChecksum();
    }

    @Override
    public void Finish()
    {
        if(__Calculator != null)
        {
            __Calculator.WaitForHashCalculation();
            __Calculator.Stop();
        }
    }

    @Override
    public void Start()
    {
        __Calculator.start();
    }

    @Override
    public ProcessedFileResultType GetResultType()
    {
        return ProcessedFileResultType.Checksum;
    }
}
