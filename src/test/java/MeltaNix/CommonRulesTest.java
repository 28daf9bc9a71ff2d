/*
 * Checks library behaviour that the workers depend on. Buffers from the shared pool are freed only
 * by their last Free and are reset when reused. The checksum calculator hashes only the byte
 * counts handed over and frees pool buffers. The comparer reports mismatches as runs of sectors,
 * patterns are given as hex byte strings, and a class maps to only one network name.
 */
package MeltaNix;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferComparer;
import Common.Enums.FillType;
import Common.Helper;
import Common.SCSIResultWithData;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;

import Hashing.ChecksumCalculator;
import Hashing.HashType;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static MeltaNix.UnitJobsTest.Hex;
import static MeltaNix.UnitJobsTest.RandomBytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the library types that the workers rest on.
 */
class CommonRulesTest {
    @Test
    void PoolBufferReturnsAtItsLastFree() throws Exception {
        Unit.Start();
        CopyBufferManager manager = CopyBufferManager.Instance();
        Object owner = new Object();
        // Allocated with a count of 2, so it takes two Free calls before it returns to the pool,
        // as the next checks show.
        CopyBuffer buffer = manager.Allocate(owner, 2);
        buffer.SetResult(new SCSIResultWithData(Common.Enums.SCSIResult.scsiOk, 0));
        buffer.SetByteBufferCompressed(true);
        manager.Free(buffer);
        assertFalse(buffer.IsFree());
        manager.Free(buffer);
        assertTrue(buffer.IsFree());

        // A reused buffer comes back with no result and with compression off, so state set by the
        // last user does not carry over.
        CopyBuffer again = manager.Allocate(owner, 1);
        assertNull(again.Result());
        assertFalse(again.IsByteBufferCompressed());
        // Allocate returns null once the pool is empty. Counting again, the test expects exactly
        // 15 buffers free at this point.
        int taken = 1;
        while (manager.Allocate(owner, 1) != null) {
            taken++;
        }
        assertEquals(15, taken);
        // FreeAll releases every buffer taken under this owner, again included.
        manager.FreeAll(owner);
        assertTrue(again.IsFree());
    }

    @Test
    void CalculatorHashesExactlyWhatIsHandedOverSinceReset() throws Exception {
        // The monitor signals the calculator thread that new data is ready, and each Update is
        // followed by notifyAll.
        Object monitor = new Object();
        ChecksumCalculator calculator = new ChecksumCalculator(0, HashType.SHA256, monitor);
        calculator.start();
        byte[] data = RandomBytes(3000, 9);
        // Chunks start every 1000 bytes and hand over 1000 of their 1500 bytes, so the three
        // updates cover bytes 0 to 2999 exactly once and the digest must equal that of the whole
        // array.
        for (int offset = 0; offset < 3000; offset += 1000) {
            // Waits until the last chunk is hashed before handing over the next one.
            calculator.WaitForHashCalculation();
            // Only the first 1000 bytes of each chunk are handed over.
            calculator.Update(Arrays.copyOfRange(data, offset, offset + 1500), 1000);
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
        calculator.WaitForHashCalculation();
        assertEquals(Hex("SHA-256", data), calculator.GetChecksum());

        // After Reset the same calculator starts a new digest, here of the first 512 bytes copied
        // into a pool buffer.
        calculator.Reset();
        Unit.Start();
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this, 1);
        System.arraycopy(data, 0, buffer.ByteData(), 0, 512);
        calculator.Update(buffer, 512);
        synchronized (monitor) {
            monitor.notifyAll();
        }
        calculator.WaitForHashCalculation();
        assertEquals(Hex("SHA-256", Arrays.copyOf(data, 512)), calculator.GetChecksum());
        // A CopyBuffer handed to Update is freed by the calculator once it has been hashed.
        assertTrue(buffer.IsFree());
        calculator.Stop();
    }

    @Test
    void ComparerGivesRunsOfUnmatchedSectors() {
        // Both buffers start zeroed. One byte set in target sectors 2, 3, 4 and 6 gives a run of 3
        // from LBA 102 and a run of 1 at LBA 106.
        CopyBuffer source = new CopyBuffer(8 * 512);
        CopyBuffer target = new CopyBuffer(8 * 512);
        for (int sector : new int[]{2, 3, 4, 6}) {
            target.ByteData()[sector * 512 + 100] = 1;
        }
        assertEquals(List.of(new BlockOfSectors(102, 3), new BlockOfSectors(106, 1)),
                new CopyBufferComparer().Compare(source, target, new BlockOfSectors(100, 8)).UnmatchedBlocks());

        // Each sector gets its LBA, from 998 to 1005. Sector index 5 is LBA 1003, and overwriting
        // its first byte with '7' makes only that sector differ from the pattern.
        Helper.FillCopyBufferWithPattern(source, new BlockOfSectors(998, 8), 512, FillType.LBANumber, null);
        source.ByteData()[5 * 512] = '7';
        assertEquals(List.of(new BlockOfSectors(1003, 1)), new CopyBufferComparer()
                .CompareBlockWithPattern(source, null, true, new BlockOfSectors(998, 8)).UnmatchedBlocks());
    }

    @Test
    void PatternIsReadAsHexBytes() {
        CopyBuffer buffer = new CopyBuffer(1024);
        // The hex string AA5501 gives three bytes repeated across one 512-byte sector. The second
        // sector of the 1024-byte buffer stays zero.
        Helper.FillCopyBufferWithPattern(buffer, new BlockOfSectors(0, 1), 512, FillType.Pattern, "AA5501");
        byte[] expected = new byte[1024];
        for (int i = 0; i < 512; i++) {
            expected[i] = new byte[]{(byte) 0xAA, 0x55, 0x01}[i % 3];
        }
        assertArrayEquals(expected, buffer.ByteData());
    }

    @Test
    void ClassIsMappedToOneNameOnly() throws Exception {
        // Mapping the same pair twice is accepted. Only a different network name for a class that
        // is already mapped throws.
        CommunicationClassMapping.Map("Tests.Mapped", "Net.Mapped");
        CommunicationClassMapping.Map("Tests.Mapped", "Net.Mapped");
        assertThrows(CommunicationException.class, () -> CommunicationClassMapping.Map("Tests.Mapped", "Net.Other"));
        assertEquals("Net.Mapped", CommunicationClassMapping.NetName("Tests.Mapped"));
    }
}
