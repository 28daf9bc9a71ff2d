/*
 * Collects unmatched sectors into runs: each new LBA either extends the last run, when it directly
 * follows it, or starts a new run of one sector.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs of consecutive unmatched sectors of a compared block, with absolute LBAs.
 */
public class BlockComparisonResult {
    private final ArrayList<BlockOfSectors> __UnmatchedBlocks = new ArrayList<>();

    /**
     * Only the last run is checked, so sectors must come in ascending order to merge; for example,
     * 100, 101 and 103 give the runs (100,2) and (103,1).
     */
    void AddUnmatchedSector(long LBA) {
        int last = this.__UnmatchedBlocks.size() - 1;
        BlockOfSectors run = last < 0 ? null : this.__UnmatchedBlocks.get(last);
        if (run != null && run.LBA() + run.LBCount() == LBA) {
            this.__UnmatchedBlocks.set(last, new BlockOfSectors(run.LBA(), run.LBCount() + 1));
        } else {
            this.__UnmatchedBlocks.add(new BlockOfSectors(LBA, 1));
        }
    }

    public List<BlockOfSectors> UnmatchedBlocks() {
        return this.__UnmatchedBlocks;
    }
}
