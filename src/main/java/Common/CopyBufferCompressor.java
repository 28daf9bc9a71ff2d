/*
 * Producers queue buffer and block pairs with Update, and the thread takes them one at a time. It
 * deflates each buffer's data into a scratch array the size of that data, copies the result back
 * over the buffer's bytes and passes the buffer on, so every buffer taken reaches the transferer.
 * Stop sets a flag and interrupts a blocked take.
 */
package Common;

import Common.Buffers.CopyBuffer;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

/**
 * Thread that deflates queued copy buffers in place (raw deflate) and hands each on to its
 * transferer. A buffer whose data does not shrink is handed on uncompressed.
 */
public class CopyBufferCompressor extends Thread {
    private final IBlockTransferer __Transferer;
    private final LinkedBlockingQueue<Map.Entry<CopyBuffer, BlockOfSectors>> __Queue =
            new LinkedBlockingQueue<>();
    private volatile boolean __Stopped;

    public CopyBufferCompressor(IBlockTransferer transferer) {
        super("CopyBufferCompressor");
        this.__Transferer = transferer;
        this.setDaemon(true);
    }

    public void Update(CopyBuffer buffer, BlockOfSectors block) {
        this.__Queue.add(Map.entry(buffer, block));
    }

    @Override
    public void run() {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        while (!this.__Stopped) {
            Map.Entry<CopyBuffer, BlockOfSectors> item;
            try {
                item = this.__Queue.take();
            } catch (InterruptedException e) {
                // An interrupt from Stop lands here; the loop then rechecks the stop flag and
                // exits.
                continue;
            }
            CopyBuffer buffer = item.getKey();
            // The output array is only as large as the input, so deflate can finish only when the
            // compressed form fits in DataSize bytes.
            byte[] compressed = new byte[buffer.DataSize()];
            // Clears the previous item's state, so one Deflater serves every item.
            deflater.reset();
            deflater.setInput(buffer.ByteData(), 0, buffer.DataSize());
            deflater.finish();
            int size = deflater.deflate(compressed);
            // When deflate has finished, size bytes replace the start of the buffer and DataSize
            // drops to size.
            if (deflater.finished()) {
                System.arraycopy(compressed, 0, buffer.ByteData(), 0, size);
                buffer.SetDataSize(size);
                buffer.SetByteBufferCompressed(true);
            }
            this.__Transferer.Transfer(buffer, item.getValue());
        }
        // Releases the deflater's native memory after the loop ends.
        deflater.end();
    }

    public void Stop() {
        this.__Stopped = true;
        this.interrupt();
    }
}
