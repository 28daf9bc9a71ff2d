package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferCompressor;
import Common.Enums.SCSIResult;
import Common.IBlockTransferer;
import Common.SCSIResultWithData;

import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

/**
 * Hands one block at a time to the router's large channel. Transfer places a block in a single
 * slot, and run sends it and clears the slot.
 */
public class LargeDataSender extends Thread implements IBlockReceivedListener, IBlockTransferer {
    /****************************************** Fields ******************************************/
    private final CommandPacketRouter __Router;
    private volatile boolean __Stopped;
    private volatile CopyBuffer __BufferToSend;
    private volatile BlockOfSectors __BlockToSend;
    private final Object __SendMonitor;
    private boolean __CompressData;
    private CopyBufferCompressor __BufferCompressor;

    /**
     * LargeDataSender constructor
     *
     * @param router CommandPacketRouter
     */
    public LargeDataSender(CommandPacketRouter router) {
        super();

        if (router == null) {
            throw new IllegalArgumentException("router");
        }

        this.setName("LargeDataSender");
        // NORM_PRIORITY + 4 = 9, just below MAX_PRIORITY.
        this.setPriority(Thread.NORM_PRIORITY + 4);
        this.__Router = router;
        this.__BlockToSend = null;
        this.__BufferToSend = null;
        this.__SendMonitor = new Object();
        this.__CompressData = false;
        // The compressor gets this sender as its IBlockTransferer, so compressed blocks reach the
        // same single slot.
        this.__BufferCompressor = new CopyBufferCompressor(this);
    }

    private void Send(CopyBuffer buffer, BlockOfSectors block) {
        SCSIResultWithData result = buffer.Result();
        if (result == null) {
            throw new UnsupportedOperationException("CopyBuffer.Result() == null");
        }

        // SCSIResult travels as its ordinal narrowed to byte, and the LB count is narrowed to int.
        CommandPacket command =
                new CommandPacket(
                        "SLD",
                        new Object[]{(byte) result.SCSIResult().ordinal(), block.LBA(),
                                (int) block.LBCount(), result.LongResult(), result.StatusRegister(),
                                result.ErrorRegister(), buffer.IsByteBufferCompressed(), buffer});

        this.__Router.SendToLargeChannel(command);

    }

    @Override
    public void run() {
        this.__BufferCompressor.start();

        while (!this.__Stopped) {
            // Send runs outside the monitor; the slot stays full meanwhile, so no Transfer caller
            // can fill it.
            boolean isSent = false;
            if (this.__BufferToSend != null && this.__BlockToSend != null) {
                Send(this.__BufferToSend, this.__BlockToSend);
                isSent = true;
            }

            synchronized (this.__SendMonitor) {
                try {
                    // The slot is cleared only after its block was sent, which releases the wait
                    // in Transfer for the next block. A block placed since is sent before waiting.
                    if (isSent) {
                        this.__BufferToSend = null;
                        this.__BlockToSend = null;
                        this.__SendMonitor.notifyAll();
                    }
                    if (this.__BufferToSend == null && !this.__Stopped) {
                        this.__SendMonitor.wait();
                    }
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop goes on until __Stopped is set.
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }

    public void Stop() {
        // The loop sees the flag at its next wake-up from wait, which this notify brings.
        this.__Stopped = true;
        synchronized (this.__SendMonitor) {
            this.__SendMonitor.notifyAll();
        }
        if (this.__BufferCompressor != null) {
            this.__BufferCompressor.Stop();
        }
    }

    @Override
    public void Received(CopyBuffer buffer, BlockOfSectors block) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        // Only successful reads are compressed; failed reads are sent unchanged with their error
        // registers.
        if (this.__CompressData && buffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
            this.__BufferCompressor.Update(buffer, block);
        } else {
            Transfer(buffer, block);
        }
    }

    @Override
    public void Transfer(CopyBuffer buffer, BlockOfSectors block) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        synchronized (this.__SendMonitor) {
            // wait until the previous block has been sent, or the sender stops; the check and the
            // filling below are one step under the monitor, so two callers never fill the slot
            // together
            while ((this.__BufferToSend != null || this.__BlockToSend != null) && !this.__Stopped) {
                try {
                    this.__SendMonitor.wait();
                } catch (InterruptedException ex) {
                    AtolaLogger.WriteError(ex);
                }
            }

            // Both fields are filled before notify, so run finds a complete pair when it wakes.
            this.__BufferToSend = buffer;
            this.__BlockToSend = block;
            this.__SendMonitor.notifyAll();
        }
    }

    public void SwitchCompression(boolean turnOnCompression) {
        this.__CompressData = turnOnCompression;
    }
}
