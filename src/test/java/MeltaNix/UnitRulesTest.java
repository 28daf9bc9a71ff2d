/*
 * Tests how the unit's jobs behave on bad input and failures, mostly by driving a running unit
 * over its command port. Each test opens a connection with Unit.Connect, sends commands with Call
 * or Request, and reads job output with Gather, which is given a flush command and a condition on
 * the gathered items. Disk images are written or read directly through Unit to set up data and
 * check it afterwards. Some tests instead build a CompareWorker or a LargeDataSender in process
 * and check that stopping it lets its thread end. Because tests switch disks on the shared unit,
 * every test is followed by a switch back to disk 0.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.HDDChannel;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;
import MeltaNix.Workers.CompareWorker;

import atadevices.Enums.ATADeviceLocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static MeltaNix.UnitJobsTest.CompareRecords;
import static MeltaNix.UnitJobsTest.HasLong;
import static MeltaNix.UnitJobsTest.Hex;
import static MeltaNix.UnitJobsTest.Longs;
import static MeltaNix.UnitJobsTest.RandomBytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules and error paths the jobs rest on, over the command port. Disk 2 has sector 5000
 * unreadable.
 */
class UnitRulesTest {
    /**
     * Runs after every test, so a test that left disk 2 current does not leak into the next one.
     * Tests that never call SetCurrentDisk rely on disk 0 being current.
     */
    @AfterEach
    void BackToDiskZero() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("SetCurrentDisk", 0);
        }
    }

    @Test
    void UnreadableSectorFailsItsScanBlock() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("SetCurrentDisk", 2);
            unit.Call("MediaScanStart", 0, 9999, "Linear", 20000);
            // Gathering stops once an item with SectorInfo 10000 shows up, which is one past the
            // end LBA 9999.
            for (JsonElement item : unit.Gather("MediaScanFlushResults", items -> HasLong(items, "SectorInfo", 10000))) {
                JsonObject result = item.getAsJsonObject();
                // Only the linear block starting at 4096 is expected to contain sector 5000, so
                // that block alone must report ataError and every other block ataOk.
                boolean isBadBlock = result.get("SectorInfo").getAsLong() == 4096;
                assertEquals(isBadBlock ? "ATADevices.ATAResult.ataError" : "ATADevices.ATAResult.ataOk",
                        result.get("Result").getAsString());
            }

            // Fast, on 16384 sectors: 0 and 2048, a skip of 8, then 4104 up to the last sector.
            unit.Call("MediaScanStart", 0, 5000, "Fast", 20000);
            // 5001 is the end LBA 5000 plus one, the same stop marker used for the linear scan.
            JsonArray results = unit.Gather("MediaScanFlushResults", items -> HasLong(items, "SectorInfo", 5001));
            JsonObject last = results.get(2).getAsJsonObject();
            // The third fast block starts at 4104 and holds 897 sectors, so 4104 + 897 = 5001 and
            // it ends on sector 5000, the unreadable one.
            assertEquals(Longs(4104, 897), Longs(last.get("SectorInfo").getAsLong(), last.get("SectorCount").getAsLong()));
            assertEquals("ATADevices.ATAResult.ataError", last.get("Result").getAsString());
        }
    }

    @Test
    void UnreadableSectorIsHashedAsThePattern() throws Exception {
        byte[] data = RandomBytes(8192 * Unit.SECTOR, 7);
        Unit.WriteImage(2, 0, data);
        // The expected bytes are the written data with the unreadable sector replaced by zeros,
        // because the job is expected to hash that sector as zeros instead of failing.
        Arrays.fill(data, Unit.BAD_SECTOR * Unit.SECTOR, (Unit.BAD_SECTOR + 1) * Unit.SECTOR, (byte) 0);
        try (Unit unit = Unit.Connect()) {
            unit.Call("SetCurrentDisk", 2);
            unit.Call("StartCalculateHash", 0, 8191, new int[]{0}, new String[]{"MD5"}, "", 2, 1500, 30000);
            assertEquals(Hex("MD5", data), UnitJobsTest.ChecksumsOnceSet(unit).get(0).getAsJsonObject()
                    .get("Checksum").getAsString());
        }
    }

    @Test
    void UnreadableSectorIsACompareRecordFlaggedOne() throws Exception {
        byte[] data = RandomBytes(8192 * Unit.SECTOR, 8);
        Unit.WriteImage(0, 0, data);
        Unit.WriteImage(2, 0, data);
        try (Unit unit = Unit.Connect()) {
            unit.Call("SetCurrentDisk", 2);
            unit.Call("StartDisksComparing", new int[]{0}, 0, 8191);
            // The unreadable sector 5000 must show up as the single compare record whichever disk
            // is current. Only the first value changes: it is 0 when disk 2 is current and 1 when
            // disk 2 is the other side of the compare.
            assertEquals(Longs(0, 5000, 5000, 1), CompareRecords(unit, 2, 8192));

            unit.Call("SetCurrentDisk", 0);
            unit.Call("StartDisksComparing", new int[]{2}, 0, 8191);
            assertEquals(Longs(1, 5000, 5000, 1), CompareRecords(unit, 2, 8192));

            // The reader runs ahead of the comparing thread here and waits for copy buffers: the
            // Stop() of the finished compare on disk 2 must not make those waits give up.
            Unit.WriteImage(2, 0, new byte[8192 * Unit.SECTOR]);
            // Disk 2 is now all zeros, so against the "00" pattern the only difference left is the
            // unreadable sector.
            unit.Call("SetCurrentDisk", 2);
            unit.Call("StartComparingWithPattern", 0, 8191, "Pattern", "00");
            assertEquals(Longs(0, 5000, 5000, 1), CompareRecords(unit, 1, 8192));
        }
    }

    @Test
    void LBANumberFillComparesClean() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartFillEraser", 0, 12000, "LBANumber", "");
            // The fill must reach LongResult 12001, one past end LBA 12000, before the compare
            // starts. Otherwise the compare could read sectors the fill has not written yet.
            unit.Gather("FlushFillEraserResults", items -> HasLong(items, "LongResult", 12001));
            unit.Call("StartComparingWithPattern", 0, 12000, "LBANumber", "");
            assertEquals(new JsonArray(), CompareRecords(unit, 1, 12001));
        }
    }

    @Test
    void FileWithAnUnreadableRangeIsAnError() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("SetCurrentDisk", 2);
            unit.Call("StartProcessWithFiles", 0, "CalculateHash", new int[]{1});
            // The single range is expected to reach disk 2's unreadable sector, so the one file
            // result must carry IsError.
            unit.Call("SendFileRangesToProcess", (Object) new long[][]{{1024, 5000, 1, 100, 1}});
            JsonArray files = unit.Gather("FlushFilesProcess", items -> items.size() == 1);
            assertTrue(files.get(0).getAsJsonObject().get("IsError").getAsBoolean());
        }
    }

    @Test
    void PausedFileWorkerEnds() throws Exception {
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartProcessWithFiles", 5, "CalculateHash", new int[]{0});
            unit.Call("PauseProcessWithFiles");
        }
        // The connection is already closed here. The test polls the live threads every 20 ms for
        // up to 2 s, looking for the worker's thread, whose name ends in the first
        // StartProcessWithFiles argument, 5.
        long deadline = System.currentTimeMillis() + 2000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ProcessWithFilesWorker - 5"))) {
            assertTrue(System.currentTimeMillis() < deadline, "the paused worker still runs");
            Thread.sleep(20);
        }
    }

    @Test
    void CompareStoppedBeforeItRunsEnds() throws Exception {
        Unit.Start();
        ATADisk disk = new ATADisk(new HDDChannel(Unit.Images[0].toString()), ATADeviceLocation.dlMaster);
        CompareWorker worker = new CompareWorker(disk, null, 0, 99, "00", false);
        // Stop is called before start, so run must notice the earlier stop and return. If it did
        // not, join would time out after 5 s.
        worker.Stop();
        worker.start();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    void StoppedLargeDataSenderEnds() throws Exception {
        Unit.Start();
        System.setProperty("CommandPort", "0");
        System.setProperty("LargeDataPort", "0");
        CommandPacketRouter router = new CommandPacketRouter(new DrivesMediator(new HDDChannel[0]), () -> { }, null);
        LargeDataSender sender = new LargeDataSender(router);
        sender.start();
        // Stop must land while the sender is blocked waiting, which is the case this test checks.
        while (sender.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        sender.Stop();
        router.Stop();
        sender.join(2000);
        assertFalse(sender.isAlive());
    }

    @Test
    void WriteFailureStopsTheWriter() throws Exception {
        byte[] before = Unit.ReadImage(0, 20, 1);
        int[] values = new int[Unit.SECTOR];
        Arrays.fill(values, 9);
        try (Unit unit = Unit.Connect()) {
            unit.Call("StartWriteWorker");
            // The first block's LBA is expected to fail with scsiError. After that failure the
            // writer is expected to stop, so the valid block at LBA 20 gets no result within 200
            // ms and sector 20 keeps the bytes saved before the test.
            unit.Call("PutBlockInWritingQueue", 16384, 1, values);
            JsonArray results = unit.Gather("FlushWritingResults", items -> items.size() == 1);
            assertEquals("Common.Enums.SCSIResult.scsiError", results.get(0).getAsJsonObject().get("SCSIResult").getAsString());
            unit.Call("PutBlockInWritingQueue", 20, 1, values);
            Thread.sleep(200);
            assertEquals(0, unit.Call("FlushWritingResults").getAsJsonArray().size());
            assertArrayEquals(before, Unit.ReadImage(0, 20, 1));
        }
    }

    @Test
    void BadRequestsGetAnErrorAndTheConnectionGoesOn() throws Exception {
        try (Unit unit = Unit.Connect()) {
            // An end LBA below the start LBA must come back as an Error packet that names the
            // command and the reason. The connection must still answer afterwards, which the
            // IsInitialized call checks.
            assertEquals("{\"Command\":\"Error\",\"Parameters\":[\"MediaScanStart\",\"MediaScanner: endLBA < startLBA\"]}",
                    unit.Request("MediaScanStart", 10, 9, "Linear", 20000).toString());
            assertEquals("Error", unit.Request("NoSuchCommand").get("Command").getAsString());
            assertEquals("Error", unit.Request("StartFillEraser", 0, 10, "NoSuchFillType", "").get("Command").getAsString());
            assertTrue(unit.Call("IsInitialized").getAsBoolean());
        }
    }
}
