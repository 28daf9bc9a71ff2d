package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import java.util.Arrays;

/**
 * Compares copy buffers sector by sector.
 */
public class CopyBufferComparer {
    private static final int SECTOR_SIZE = 512;

    private final CopyBuffer __LBASector = new CopyBuffer(SECTOR_SIZE);

    /**
     * @return the runs of sectors of block that differ between source and target
     */
    public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, BlockOfSectors block) {
        BlockComparisonResult result = new BlockComparisonResult();
        for (int i = 0; i < block.LBCount(); i++) {
            if (!SectorsEqual(source.ByteData(), i * SECTOR_SIZE, target.ByteData(), i * SECTOR_SIZE)) {
                result.AddUnmatchedSector(block.LBA() + i);
            }
        }
        return result;
    }

    /**
     * Compares each sector with the pattern's first sector, or with its own LBA-number sector as
     * FillEraser writes it when isLBAPattern is set.
     */
    public BlockComparisonResult CompareBlockWithPattern(CopyBuffer buffer, CopyBuffer pattern,
                                                         boolean isLBAPattern, BlockOfSectors block) {
        BlockComparisonResult result = new BlockComparisonResult();
        for (int i = 0; i < block.LBCount(); i++) {
            CopyBuffer expected = pattern;
            if (isLBAPattern) {
                expected = this.__LBASector;
                Helper.FillCopyBufferWithPattern(expected, new BlockOfSectors(block.LBA() + i, 1),
                        SECTOR_SIZE, FillType.LBANumber, null);
            }
            if (!SectorsEqual(buffer.ByteData(), i * SECTOR_SIZE, expected.ByteData(), 0)) {
                result.AddUnmatchedSector(block.LBA() + i);
            }
        }
        return result;
    }

    private static boolean SectorsEqual(byte[] first, int firstOffset, byte[] second, int secondOffset) {
        return Arrays.equals(first, firstOffset, firstOffset + SECTOR_SIZE, second, secondOffset,
                secondOffset + SECTOR_SIZE);
    }
}
