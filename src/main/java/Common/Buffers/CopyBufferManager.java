package Common.Buffers;

import java.util.ArrayList;

/**
 * Singleton pool of copy buffers. A buffer allocated for n consumers goes back to the pool at the
 * n-th Free.
 */
public final class CopyBufferManager {
    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayList<CopyBuffer> __Pool = new ArrayList<>();

    private CopyBufferManager() {
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    /**
     * Makes the pool of count buffers of size bytes each.
     */
    public synchronized void Configure(int count, int size) {
        this.__Pool.clear();
        for (int i = 0; i < count; i++) {
            CopyBuffer buffer = new CopyBuffer(size);
            buffer.__IsPoolBuffer = true;
            this.__Pool.add(buffer);
        }
    }

    /**
     * @return a free pool buffer, uncompressed and with no result, held for usageCount frees; null
     * when none is free
     */
    public synchronized CopyBuffer Allocate(Object owner, int usageCount) {
        for (CopyBuffer buffer : this.__Pool) {
            if (buffer.__UsageCount == 0) {
                buffer.__Owner = owner;
                buffer.__UsageCount = usageCount;
                buffer.SetResult(null);
                buffer.SetDataSize(0);
                buffer.SetByteBufferCompressed(false);
                return buffer;
            }
        }
        return null;
    }

    /**
     * Counts one use of the buffer down; a buffer not from the pool is left alone.
     */
    public synchronized void Free(CopyBuffer buffer) {
        if (buffer.__IsPoolBuffer && buffer.__UsageCount > 0) {
            buffer.__UsageCount--;
        }
    }

    public synchronized void FreeAll(Object owner) {
        for (CopyBuffer buffer : this.__Pool) {
            if (buffer.__Owner == owner) {
                buffer.__UsageCount = 0;
            }
        }
    }

    public synchronized void FreeAllIgnoringOwners() {
        for (CopyBuffer buffer : this.__Pool) {
            buffer.__UsageCount = 0;
        }
    }
}
