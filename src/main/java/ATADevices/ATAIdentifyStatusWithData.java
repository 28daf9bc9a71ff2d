/*
 * Wraps one identify status value; the field is final, so the status cannot change once the object
 * is constructed.
 */
package ATADevices;

import ATADevices.Enums.ATAIdentifyStatus;

/**
 * Outcome of an IDENTIFY DEVICE command.
 */
public class ATAIdentifyStatusWithData {
    private final ATAIdentifyStatus __Status;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status) {
        this.__Status = status;
    }

    public ATAIdentifyStatus Status() {
        return this.__Status;
    }
}
