/*
 * Nested enums in a class that cannot be instantiated; SCSIResultWithData treats only scsiOk as
 * success, so every other SCSIResult value yields the error registers.
 */
package Common;

/**
 * Enumerations shared by the workers and the protocol.
 */
public final class Enums {
    private Enums() {
    }

    public enum ATAResult {
        ataOk, ataError, ataRDYTimeout, ataUserAborted, ataHangUp
    }

    public enum FillType {
        Pattern, LBANumber
    }

    public enum ProcessWithFilesType {
        CalculateHash
    }

    public enum ProcessedFileResultType {
        Checksum
    }

    public enum SCSIResult {
        scsiOk, scsiError, scsiTimeout, scsiLinuxDeviceDisabled, sourcePowerOff, targetPowerOff
    }
}
