package Common;

import Common.Enums.ProcessedFileResultType;

import java.util.ArrayList;

/**
 * A file processed from its sector ranges, named by its first sector, with one result a processor.
 */
public class ProcessedFile {
    private final long __StartSector;
    private final boolean __IsError;
    private final ArrayList<Pair<ProcessedFileResultType, Object>> __Results;

    public ProcessedFile(long startSector, boolean isError, int resultCount) {
        this.__StartSector = startSector;
        this.__IsError = isError;
        this.__Results = new ArrayList<>(resultCount);
    }

    public void AddResult(ProcessedFileResultType type, Object result) {
        this.__Results.add(Pair.Create(type, result));
    }
}
