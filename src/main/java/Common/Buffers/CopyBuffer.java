package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Heap buffer that carries sectors between a disk and their consumers. A pool buffer is handed out
 * by CopyBufferManager with a use count; every consumer frees it once.
 */
public class CopyBuffer {
    private final byte[] __Data;
    private final ByteBuffer __ByteBuffer;
    private int __DataSize;
    private SCSIResultWithData __Result;
    private boolean __IsStaticByteBuffer;
    private boolean __IsCompressed;
    /**
     * Set by CopyBufferManager for the buffers of its pool
     */
    boolean __IsPoolBuffer;
    Object __Owner;
    int __UsageCount;

    public CopyBuffer(int size) {
        this.__Data = new byte[size];
        this.__ByteBuffer = ByteBuffer.wrap(this.__Data);
    }

    public ByteBuffer ByteBuffer() {
        return this.__ByteBuffer;
    }

    public byte[] ByteData() {
        return this.__Data;
    }

    /**
     * @return count of valid bytes from the start
     */
    public int DataSize() {
        return this.__DataSize;
    }

    public void SetDataSize(int dataSize) {
        this.__DataSize = dataSize;
    }

    /**
     * @return result of the read that filled the buffer, null when none did
     */
    public SCSIResultWithData Result() {
        return this.__Result;
    }

    public void SetResult(SCSIResultWithData result) {
        this.__Result = result;
    }

    public void SetStaticByteBufferType() {
        this.__IsStaticByteBuffer = true;
    }

    public boolean IsStaticByteBuffer() {
        return this.__IsStaticByteBuffer;
    }

    public boolean IsByteBufferCompressed() {
        return this.__IsCompressed;
    }

    public void SetByteBufferCompressed(boolean isCompressed) {
        this.__IsCompressed = isCompressed;
    }

    /**
     * @return true when no consumer holds the buffer
     */
    public boolean IsFree() {
        synchronized (CopyBufferManager.Instance()) {
            return this.__UsageCount == 0;
        }
    }
}
