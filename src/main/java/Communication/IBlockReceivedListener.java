package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

/**
 * Is handed each block of sectors read for the client.
 */
public interface IBlockReceivedListener {
    void Received(CopyBuffer buffer, BlockOfSectors block);
}
