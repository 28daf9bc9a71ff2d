/*
 * Immutable start LBA and sector count whose equality and hash use both fields, so two blocks
 * built separately with the same values find the same map entry.
 */
package Common;

/**
 * A run of LBCount sectors from LBA; a map key on both.
 */
public class BlockOfSectors {
    private final long __LBA;
    private final long __LBCount;

    public BlockOfSectors(long LBA, long LBCount) {
        this.__LBA = LBA;
        this.__LBCount = LBCount;
    }

    public long LBA() {
        return this.__LBA;
    }

    public long LBCount() {
        return this.__LBCount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockOfSectors && ((BlockOfSectors) other).__LBA == this.__LBA
                && ((BlockOfSectors) other).__LBCount == this.__LBCount;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the LBA's hash plus the count's hash, so (0,1) hashes to 1 and (1,0)
        // hashes to 31.
        return Long.hashCode(this.__LBA) * 31 + Long.hashCode(this.__LBCount);
    }
}
