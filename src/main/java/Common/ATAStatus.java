package Common;

/**
 * Status and error registers of an ATA device.
 */
public class ATAStatus {
    private static final int BSY = 0x80;
    private static final int DRDY = 0x40;

    private final byte __Status;
    private final byte __Error;

    public ATAStatus(byte status, byte error) {
        this.__Status = status;
        this.__Error = error;
    }

    /**
     * @return DRDY set and BSY clear
     */
    public boolean IsReady() {
        return (this.__Status & (BSY | DRDY)) == DRDY;
    }
}
