package atadevices;

/**
 * Enumerations of the ATA device layer.
 */
public final class Enums {
    private Enums() {
    }

    /**
     * Position of a device on its channel
     */
    public enum ATADeviceLocation {
        dlMaster
    }
}
