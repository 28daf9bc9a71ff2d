package Common;

import Common.Buffers.CopyBuffer;

/**
 * Takes a block of sectors read into a copy buffer onward.
 */
public interface IBlockTransferer {
    void Transfer(CopyBuffer buffer, BlockOfSectors block);
}
