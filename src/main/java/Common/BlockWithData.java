package Common;

/**
 * A block of sectors with the bytes to write there.
 */
public class BlockWithData extends BlockOfSectors {
    private final byte[] __Data;

    public BlockWithData(long LBA, long LBCount, byte[] data) {
        super(LBA, LBCount);
        this.__Data = data;
    }

    public byte[] GetData() {
        return this.__Data;
    }
}
