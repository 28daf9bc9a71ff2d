package Common;

/**
 * No copy buffer could be had for an operation.
 */
public class CopyBufferAllocationException extends Exception {
    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
