/*
 * Derives both registers once, in the constructor, from whether the result is scsiOk, so they stay
 * final. The integer subresult and the long result can still be changed later; ATADisk stores the
 * read's LBA in the long result.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * Result of a read or write with the registers the client shows: status 0x50 and error 0x00 on
 * success, 0x51 and 0x40 (uncorrectable) otherwise.
 */
public class SCSIResultWithData {
    private final SCSIResult __SCSIResult;
    private int __IntegerSubresult;
    private long __LongResult;
    private final byte __StatusRegister;
    private final byte __ErrorRegister;

    public SCSIResultWithData(SCSIResult result, int integerSubresult) {
        this.__SCSIResult = result;
        this.__IntegerSubresult = integerSubresult;
        boolean isOk = result == SCSIResult.scsiOk;
        this.__StatusRegister = (byte) (isOk ? 0x50 : 0x51);
        this.__ErrorRegister = (byte) (isOk ? 0x00 : 0x40);
    }

    /**
     * Any exception maps to scsiError with subresult 0, which gives status 0x51 and error 0x40; no
     * detail of the exception is kept.
     */
    public SCSIResultWithData(Exception exception) {
        this(SCSIResult.scsiError, 0);
    }

    public SCSIResult SCSIResult() {
        return this.__SCSIResult;
    }

    public long LongResult() {
        return this.__LongResult;
    }

    public void SetLongResult(long longResult) {
        this.__LongResult = longResult;
    }

    public void SetIntegerSubresult(int integerSubresult) {
        this.__IntegerSubresult = integerSubresult;
    }

    public byte StatusRegister() {
        return this.__StatusRegister;
    }

    public byte ErrorRegister() {
        return this.__ErrorRegister;
    }
}
