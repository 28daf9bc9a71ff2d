/*
 * Drives each job end to end through the command port and checks its results against the image
 * files. Each test writes known bytes into an image, starts a job with Call and polls the job's
 * flush command until the results are complete. It then compares them with bytes read back or with
 * digests computed here. All tests share one running unit and its images, and each opens a new
 * client, which ends the jobs of the client before it.
 */
package MeltaNix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.Inflater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job, each as the client runs it over the command port.
 */
class UnitJobsTest {
    /**
     * A fixed seed gives the same bytes on every run, so a failure can be repeated.
     */
    static byte[] RandomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Lowercase hex, the form in which the unit's checksums are compared.
     */
    static String Hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /**
     * Items that are not objects, such as plain counts, are skipped. An object that lacks the
     * field throws.
     */
    static boolean HasLong(JsonArray items, String field, long value) {
        for (JsonElement item : items) {
            if (item.isJsonObject() && item.getAsJsonObject().get(field).getAsLong() == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers compare records until each disk's count reaches sectors; the counts are removed.
     */
    static JsonArray CompareRecords(Unit unit, int diskCount, long sectors) throws Exception {
        // Each FlushComparingResults reply ends with one count per disk, and the items before them
        // are records. With two disks, a reply of 1, 10, 10, 0, 8192, 8192 adds four record values
        // and 8192 to each count.
        JsonArray records = new JsonArray();
        long[] counts = new long[diskCount];
        long deadline = System.currentTimeMillis() + 20000;
        // Ends once the largest per-disk total reaches sectors, so one disk reaching the end of
        // the range is enough.
        while (Arrays.stream(counts).max().getAsLong() < sectors) {
            assertTrue(System.currentTimeMillis() < deadline, "compare did not end: " + records);
            JsonArray reply = unit.Call("FlushComparingResults").getAsJsonArray();
            for (int i = 0; i < reply.size(); i++) {
                if (i < reply.size() - diskCount) {
                    records.add(reply.get(i));
                } else {
                    // i - size + diskCount maps the last diskCount items to 0 through diskCount -
                    // 1. With size 6 and two disks, items 4 and 5 go to counts 0 and 1.
                    counts[i - reply.size() + diskCount] += reply.get(i).getAsLong();
                }
            }
            Thread.sleep(20);
        }
        return records;
    }

    static JsonArray Longs(long... values) {
        JsonArray array = new JsonArray();
        for (long value : values) {
            array.add(value);
        }
        return array;
    }

    @Test
    void MediaScanListsEachBlockUpToTheEndMarker() throws Exception {
        try (Unit unit = Unit.Connect()) {
            // Scans LBAs 0 to 9999 inclusive. The result whose SectorInfo is 10000, one past the
            // last LBA, marks the end.
            unit.Call("MediaScanStart", 0, 9999, "ATADevices.MediaScanType.Linear", 20000);
            JsonArray results = unit.Gather("MediaScanFlushResults", items -> HasLong(items, "SectorInfo", 10000));
            long covered = 0;
            for (JsonElement item : results) {
                JsonObject result = item.getAsJsonObject();
                assertEquals("ATADevices.ATAResult.ataOk", result.get("Result").getAsString());
                // covered is the largest start plus count of any result. It must equal 10000, so
                // no block reaches past the range.
                covered = Math.max(covered, result.get("SectorInfo").getAsLong() + result.get("SectorCount").getAsLong());
            }
            assertEquals(10000, covered);
            unit.Call("MediaScanEnd");
        }
    }

    @Test
    void FillWritesThePatternOrEachSectorsLBA() throws Exception {
        try (Unit unit = Unit.Connect()) {
            // Fills LBAs 0 to 8191 with the bytes AA 55 repeated. A flush result with LongResult
            // 8192 marks the end.
            unit.Call("StartFillEraser", 0, 8191, "Pattern", "AA55");
            unit.Gather("FlushFillEraserResults", items -> HasLong(items, "LongResult", 8192));
            byte[] data = Unit.ReadImage(0, 0, 8192);
            for (int i = 0; i < data.length; i++) {
                // Even bytes are AA and odd bytes 55 across sector boundaries too, since 512 is
                // even.
                assertEquals(i % 2 == 0 ? (byte) 0xAA : 0x55, data[i]);
            }

            unit.Call("StartFillEraser", 0, 8191, "LBANumber", "");
            unit.Gather("FlushFillEraserResults", items -> HasLong(items, "LongResult", 8192));
            // The expected sector holds the ASCII digits of 4321 at its start and zeros after
            // them; getBytes copies the low byte of each char.
            byte[] sector = new byte[Unit.SECTOR];
            "4321".getBytes(0, 4, sector, 0);
            assertArrayEquals(sector, Unit.ReadImage(0, 4321, 1));
        }
    }

    @Test
    void DisksCompareListsTheDifferingRuns() throws Exception {
        // 8192 sectors are 4 MiB, half of each image.
        byte[] data = RandomBytes(8192 * Unit.SECTOR, 1);
        Unit.WriteImage(0, 0, data);
        // One bit is flipped in the first byte of sector 10 and one in the last byte of sector 12,
        // so sector 11 still matches and two separate records result.
        data[10 * Unit.SECTOR] ^= 1;
        data[12 * Unit.SECTOR + 511] ^= 1;
        Unit.WriteImage(1, 0, data);
        try (Unit unit = Unit.Connect()) {
            // Disk 1 is compared with the current disk 0 over LBAs 0 to 8191.
            unit.Call("StartDisksComparing", new int[]{1}, 0, 8191);
            assertEquals(Longs(1, 10, 10, 0, 1, 12, 12, 0), CompareRecords(unit, 2, 8192));
        }
    }

    @Test
    void PatternCompareListsTheSectorsUnlikeThePattern() throws Exception {
        byte[] data = new byte[100 * Unit.SECTOR];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 2 == 0 ? 0xAA : 0x55);
        }
        // Sector 7 differs at byte 3 and sector 8 at byte 0. The two are adjacent, so the single
        // record covers 7 to 8.
        data[7 * Unit.SECTOR + 3] = 0;
        data[8 * Unit.SECTOR] = 0;
        Unit.WriteImage(0, 0, data);
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartComparingWithPattern", 0, 99, "Pattern", "AA55");
            // A one-disk compare has one trailing count, which reaches 100 once the range is done.
            assertEquals(Longs(0, 7, 8, 0), CompareRecords(unit, 1, 100));
        }
    }

    @Test
    void HashEqualsTheDigestsOfTheRange() throws Exception {
        byte[] data = RandomBytes(8192 * Unit.SECTOR, 2);
        Unit.WriteImage(0, 0, data);
        try (Unit unit = Unit.Connect()) {
            // Hash names are sent as bare constants, which the enum adapter accepts.
            unit.Call("StartCalculateHash", 0, 8191, new int[]{0, 1}, new String[]{"MD5", "SHA1"}, "", 2, 1500, 30000);
            // Flush replies mix objects with plain counts, and the counts must add up to the 8192
            // sectors of the range.
            unit.Gather("FlushCalculateHashResults", items -> items.asList().stream()
                    .filter(JsonElement::isJsonPrimitive).mapToLong(JsonElement::getAsLong).sum() == 8192);
            // Checksums can still be null right after the counts are complete, so they are polled
            // until the last one is set.
            JsonArray checksums = ChecksumsOnceSet(unit);
            // The enum is sent under its mapped network name, not under the Java name
            // Hashing.HashType.
            assertEquals("NetFSTools.HashType.MD5", checksums.get(0).getAsJsonObject().get("HashType").getAsString());
            assertEquals(Hex("MD5", data), checksums.get(0).getAsJsonObject().get("Checksum").getAsString());
            assertEquals(Hex("SHA-1", data), checksums.get(1).getAsJsonObject().get("Checksum").getAsString());
        }
    }

    static JsonArray ChecksumsOnceSet(Unit unit) throws Exception {
        // Up to 200 polls 20 ms apart, about four seconds, before failing.
        for (int i = 0; i < 200; i++) {
            JsonArray checksums = unit.Call("GetCalculateHashChecksum").getAsJsonObject().getAsJsonArray("Checksums");
            // Only the last checksum is checked for null, as the sign that all of them are set.
            if (!checksums.get(checksums.size() - 1).getAsJsonObject().get("Checksum").isJsonNull()) {
                return checksums;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no checksum");
    }

    @Test
    void FileHashesEqualTheDigestsOfTheFilesBytes() throws Exception {
        byte[] data = RandomBytes(400 * Unit.SECTOR, 3);
        Unit.WriteImage(0, 0, data);
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartProcessWithFiles", 0, "CalculateHash", new int[]{0});
            // The checks below read each range as byte length, start sector and sector count: 1000
            // bytes from sector 100 span 2 sectors. The cast keeps the long[][] as one parameter
            // instead of letting varargs spread it into two.
            unit.Call("SendFileRangesToProcess", (Object) new long[][]{{1000, 100, 2}, {512, 300, 1}});
            // Gathering ends at two file results, which come back in the order sent.
            JsonArray files = unit.Gather("FlushFilesProcess", items -> items.size() == 2);
            byte[] first = Arrays.copyOfRange(data, 100 * Unit.SECTOR, 100 * Unit.SECTOR + 1000);
            byte[] second = Arrays.copyOfRange(data, 300 * Unit.SECTOR, 301 * Unit.SECTOR);
            for (int i = 0; i < 2; i++) {
                JsonObject file = files.get(i).getAsJsonObject();
                // Together with the MD5 check, this shows each result belongs to the range that
                // was sent in the same position.
                assertEquals(i == 0 ? 100 : 300, file.get("StartSector").getAsLong());
                assertEquals(false, file.get("IsError").getAsBoolean());
                assertEquals(Hex("MD5", i == 0 ? first : second),
                        file.getAsJsonArray("Results").get(0).getAsJsonObject().get("Second").getAsString());
            }
            assertTrue(unit.Call("PauseProcessWithFiles").getAsJsonObject().get("First").getAsBoolean());
        }
    }

    @Test
    void WrittenBlocksLandInTheImage() throws Exception {
        byte[] block = RandomBytes(2 * Unit.SECTOR, 4);
        // The block goes out as a JSON array of numbers, so bytes become unsigned values from 0 to
        // 255.
        int[] values = new int[block.length];
        for (int i = 0; i < block.length; i++) {
            values[i] = block[i] & 0xFF;
        }
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartWriteWorker");
            // Writes 2 sectors at LBA 16, given as those numbers.
            unit.Call("PutBlockInWritingQueue", 16, 2, values);
            JsonArray results = unit.Gather("FlushWritingResults", items -> items.size() == 1);
            assertEquals("Common.Enums.SCSIResult.scsiOk", results.get(0).getAsJsonObject().get("SCSIResult").getAsString());
            assertArrayEquals(block, Unit.ReadImage(0, 16, 2));
        }
    }

    @Test
    void StopWorkerEndsTheScan() throws Exception {
        try (Unit unit = Unit.Connect()) {
            // Past the image every block fails at once, and the scanner waits at 1000 results.
            unit.Call("MediaScanStart", 0, 100_000_000L, "Linear", 20000);
            // Waiting for 1000 results means the scan is parked, so only StopWorker can end it.
            unit.Gather("MediaScanFlushResults", items -> items.size() >= 1000);
            unit.Call("StopWorker");
            // The first flush after StopWorker drains what is left, so the second one, 200 ms
            // later, must find nothing new.
            unit.Call("MediaScanFlushResults");
            Thread.sleep(200);
            assertEquals(0, unit.Call("MediaScanFlushResults").getAsJsonArray().size());
        }
    }

    @Test
    void ReadSectorsSendsTheBlockOnTheLargeChannel() throws Exception {
        byte[] data = RandomBytes(8 * Unit.SECTOR, 5);
        // The first 2048 bytes, four sectors, are set to 7 and the rest stays random.
        Arrays.fill(data, 0, 2048, (byte) 7);
        Unit.WriteImage(0, 0, data);
        try (Unit unit = Unit.Connect(); Socket large = new Socket("127.0.0.1", Unit.LargeDataPort)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(large.getInputStream(), StandardCharsets.UTF_8));
            // Gives the accept thread time to store the large-channel socket, because packets sent
            // while no client is stored are dropped.
            Thread.sleep(300);
            for (boolean compression : new boolean[]{true, false}) {
                unit.Call("SwitchCompression", compression);
                unit.Call("ReadSectors", 0, 8);
                JsonArray packet = com.google.gson.JsonParser.parseString(reader.readLine())
                        .getAsJsonObject().getAsJsonArray("Parameters");
                // The first six parameters of the packet must be exactly 0, 0, 8, 0, 80, 0 for
                // this read of 8 sectors at LBA 0.
                assertEquals(Longs(0, 0, 8, 0, 80, 0), Longs(packet.asList().subList(0, 6).stream().mapToLong(JsonElement::getAsLong).toArray()));
                assertEquals(compression, packet.get(6).getAsBoolean());
                byte[] sent = Base64.getDecoder().decode(packet.get(7).getAsString());
                if (compression) {
                    // nowrap reads raw Deflate with no zlib header, and inflating must give back
                    // all 4096 bytes of the block.
                    Inflater inflater = new Inflater(true);
                    inflater.setInput(sent);
                    sent = new byte[data.length];
                    assertEquals(data.length, inflater.inflate(sent));
                }
                assertArrayEquals(data, sent);
            }
        }
    }

    @Test
    void UnitAnswersForItselfAndSwitchesTheCurrentDisk() throws Exception {
        // Sector 9000 of disk 1 gets known bytes, so hashing it while disk 1 is current shows the
        // switch took effect.
        Unit.WriteImage(1, 9000, RandomBytes(Unit.SECTOR, 6));
        try (Unit unit = Unit.Connect()) {
            assertTrue(unit.Call("IsInitialized").getAsBoolean());
            // Three controllers, one for each image.
            assertEquals(3, unit.Call("ControllerCount").getAsInt());
            unit.Call("SetCurrentDisk", 1);
            unit.Call("StartCalculateHash", 9000, 9000, new int[]{0}, new String[]{"SHA256"}, "", 2, 1500, 30000);
            assertEquals(Hex("SHA-256", Unit.ReadImage(1, 9000, 1)),
                    ChecksumsOnceSet(unit).get(0).getAsJsonObject().get("Checksum").getAsString());
            // Disk 0 is made current again because the other tests on the shared unit read disk 0
            // as the current disk.
            unit.Call("SetCurrentDisk", 0);
        }
    }

    @Test
    void NewConnectionStopsTheJobsOfTheLastOne() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("MediaScanStart", 0, 100_000_000L, "Linear", 20000);
            unit.Gather("MediaScanFlushResults", items -> items.size() >= 1000);
        }
        // This Connect is served only after the first socket is closed, and its connection cleanup
        // must have ended the scan left running.
        try (Unit unit = Unit.Connect()) {
            unit.Call("MediaScanFlushResults");
            Thread.sleep(200);
            // The first flush drains leftovers, and the second one, 200 ms later, must find
            // nothing new.
            assertEquals(0, unit.Call("MediaScanFlushResults").getAsJsonArray().size());
        }
    }
}
