package ATADevices;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

/**
 * A copy buffer of its own, outside the pool, that holds what a fill writes.
 */
public class PatternBuffer {
    private final CopyBuffer __Buffer;
    private FillType __Type;
    private String __Pattern;

    public PatternBuffer(int size, Object owner) {
        this.__Buffer = new CopyBuffer(size);
    }

    public CopyBuffer Buffer() {
        return this.__Buffer;
    }

    public void SetPatternType(FillType type, String pattern) {
        this.__Type = type;
        this.__Pattern = pattern;
    }
}
