/*
 * Contract for processors that take file data chunk by chunk and produce a typed result of a
 * reported kind.
 */
package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

public interface IFileProcessor<TResult>
{
    ProcessedFileResultType GetResultType();

    void Start();
    void AddNewData(CopyBuffer buffer, int size);
    void WaitForProcessing();
    void Clear();
    void Finish();
    TResult GetResult();
}
