package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Small helpers shared by the workers.
 */
public final class Helper {
    private Helper() {
    }

    public static void ThreadSleep(long milliseconds) {
        ThreadSleep(milliseconds, 0);
    }

    public static void ThreadSleep(long milliseconds, int nanoseconds) {
        try {
            Thread.sleep(milliseconds, nanoseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fills block.LBCount() sectors from the start of the buffer: Pattern repeats the pattern read
     * as hex bytes ("AA55" gives AA 55 AA 55 ...); LBANumber writes each sector's LBA as ASCII
     * digits followed by zero bytes.
     */
    public static void FillCopyBufferWithPattern(CopyBuffer buffer, BlockOfSectors block,
                                                 int bytesPerSector, FillType type, String pattern) {
        byte[] data = buffer.ByteData();
        int size = (int) block.LBCount() * bytesPerSector;
        if (type == FillType.Pattern) {
            byte[] bytes = HexFormat.of().parseHex(pattern);
            for (int i = 0; i < size; i++) {
                data[i] = bytes[i % bytes.length];
            }
            return;
        }
        for (int i = 0; i < block.LBCount(); i++) {
            int offset = i * bytesPerSector;
            Arrays.fill(data, offset, offset + bytesPerSector, (byte) 0);
            ConvertLongToStringBytes(block.LBA() + i, data, offset);
        }
    }

    /**
     * @return count of decimal digits of number
     */
    public static int CalculateNumberCount(long number) {
        return Long.toString(number).length();
    }

    /**
     * Writes the decimal digits of number as ASCII from the start of bytes.
     */
    public static void ConvertLongToStringBytes(long number, byte[] bytes) {
        ConvertLongToStringBytes(number, bytes, 0);
    }

    private static void ConvertLongToStringBytes(long number, byte[] bytes, int offset) {
        String digits = Long.toString(number);
        for (int i = 0; i < digits.length(); i++) {
            bytes[offset + i] = (byte) digits.charAt(i);
        }
    }

    /**
     * @return an array of itemClass holding the list's items
     */
    public static Object[] ConvertToArray(List<?> list, Class<?> itemClass) {
        return list.toArray((Object[]) Array.newInstance(itemClass, list.size()));
    }
}
