package ATADevices;

import Common.ATAStatus;
import Common.Enums.SCSIResult;

/**
 * Progress entry of a hashing run: a block hashed, or an event flagged by additionalInfo.
 */
public class IntermediateResult {
    private final int __LBCount;
    private final SCSIResult __SCSIResult;
    private final ATAStatus __Status;
    private final byte __AdditionalInfo;

    public IntermediateResult(int lbCount, SCSIResult result, ATAStatus status, byte additionalInfo) {
        this.__LBCount = lbCount;
        this.__SCSIResult = result;
        this.__Status = status;
        this.__AdditionalInfo = additionalInfo;
    }
}
