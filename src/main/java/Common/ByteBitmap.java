/*
 * Flags are the bits of a single byte, addressed by index 0 to 7; the size is only stored and
 * returned.
 */
package Common;

/**
 * Up to eight flags held in one byte.
 */
public class ByteBitmap {
    private byte __Map;
    private final int __Size;

    public ByteBitmap(int size) {
        this((byte) 0, size);
    }

    public ByteBitmap(byte map, int size) {
        this.__Map = map;
        this.__Size = size;
    }

    public boolean GetBit(int index) {
        return (this.__Map & (1 << index)) != 0;
    }

    public void SetBit(int index, boolean value) {
        // Sets or clears the bit at index; for example, map 0x01 with SetBit(2,true) gives 0x05,
        // and then SetBit(0,false) gives 0x04.
        this.__Map = (byte) (value ? this.__Map | (1 << index) : this.__Map & ~(1 << index));
    }

    public byte GetMap() {
        return this.__Map;
    }

    public int GetSize() {
        return this.__Size;
    }
}
