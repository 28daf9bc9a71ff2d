package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferCompressor;
import Common.Enums.SCSIResult;
import Common.Helper;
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
    private boolean __Stopped;
    private CopyBuffer __BufferToSend;
    private BlockOfSectors __BlockToSend;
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
            // Send runs outside the monitor, so a Transfer caller can reach notify while a send is
            // in progress.
            if (this.__BufferToSend != null && this.__BlockToSend != null) {
                Send(this.__BufferToSend, this.__BlockToSend);
            }

            synchronized (this.__SendMonitor) {
                try {
                    // The slot is cleared only after the send, which releases the polling loop in
                    // Transfer for the next block.
                    this.__BufferToSend = null;
                    this.__BlockToSend = null;
                    this.__SendMonitor.wait();
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop goes on until __Stopped is set.
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }

    public void Stop() {
        // The loop sees the flag only after its next wake-up from wait.
        this.__Stopped = true;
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

        // wait until the previous block has been sent
        while (this.__BufferToSend != null || this.__BlockToSend != null) {
            Helper.ThreadSleep(0L, 100);
        }

        // Both fields are filled before notify, so run finds a complete pair when it wakes.
        this.__BufferToSend = buffer;
        this.__BlockToSend = block;
        synchronized (this.__SendMonitor) {
            this.__SendMonitor.notify();
        }
    }

    public void SwitchCompression(boolean turnOnCompression) {
        this.__CompressData = turnOnCompression;
    }
}
