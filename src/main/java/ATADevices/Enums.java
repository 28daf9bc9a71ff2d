/*
 * Groups the disk layer's enums as nested types of a class that cannot be instantiated.
 */
package ATADevices;

/**
 * Enumerations of the disk layer.
 */
public final class Enums {
    /**
     * Private, so no instance can exist; the class only serves as a namespace for the nested
     * enums.
     */
    private Enums() {
    }

    public enum ATADiskMode {
        Standard
    }

    public enum ATAIdentifyStatus {
        idsDiskDetected, idsNoDisk
    }

    public enum IOMode {
        DMA
    }

    public enum ReadingState {
        IsReading, Finished, SourcePoweredOff, TargetPoweredOff
    }

    public enum MediaScanType {
        Linear, Backward, Fast
    }

    public enum CompareMethod {
        Pattern, LBANumber
    }
}
