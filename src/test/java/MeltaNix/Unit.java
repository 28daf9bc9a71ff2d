/*
 * Starts the unit inside the test JVM once: three sparse 8 MiB image files in a temporary
 * directory, a .bad file marking one sector of the third, two free ports passed through system
 * properties, and UnitCore initialized as Main does it. Each instance is one command-port client
 * that sends a JSON request line and reads one reply line. Call checks the reply name, Gather
 * polls a flush command, and ReadImage and WriteImage work on the image files directly.
 */
package MeltaNix;

import ATADevices.HDDChannel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The unit as Main starts it, once for the whole run, on three 8 MiB images: disks 0 and 1 clean,
 * disk 2 with sector 5000 unreadable. A client talks to it over the command port.
 */
final class Unit implements AutoCloseable {
    static final int SECTOR = 512;
    static final int BAD_SECTOR = 5000;
    /**
     * Set once by Start; a non-null Images also marks the unit as started.
     */
    static Path[] Images;
    static int LargeDataPort;
    private static int __CommandPort;

    private final Socket __Socket;
    private final BufferedReader __Reader;
    private final OutputStream __Writer;

    /**
     * Connects to the port that Start chose, so Start must have run first, which Connect ensures.
     */
    private Unit() throws IOException {
        __Socket = new Socket("127.0.0.1", __CommandPort);
        __Reader = new BufferedReader(new InputStreamReader(__Socket.getInputStream(), StandardCharsets.UTF_8));
        __Writer = __Socket.getOutputStream();
    }

    /**
     * Connects a new client, which stops every running job.
     */
    static Unit Connect() throws Exception {
        Start();
        return new Unit();
    }

    /**
     * synchronized so that concurrent callers start the unit only once; later calls return at
     * once.
     */
    static synchronized void Start() throws Exception {
        if (Images == null) {
            Path directory = Files.createTempDirectory("unit");
            Images = new Path[3];
            HDDChannel[] channels = new HDDChannel[3];
            for (int i = 0; i < 3; i++) {
                Images[i] = directory.resolve("disk" + i + ".img");
                try (RandomAccessFile image = new RandomAccessFile(Images[i].toFile(), "rw")) {
                    // 8 << 20 is 8 MiB, which is 16384 sectors of 512 bytes. setLength only
                    // extends the file, and the new bytes read as zeros.
                    image.setLength(8 << 20);
                }
                if (i == 2) {
                    Files.writeString(Path.of(Images[i] + ".bad"), BAD_SECTOR + "\n");
                }
                channels[i] = new HDDChannel(Images[i].toString());
            }
            __CommandPort = FreePort();
            LargeDataPort = FreePort();
            // The router reads its ports from these properties when it is constructed.
            System.setProperty("CommandPort", String.valueOf(__CommandPort));
            System.setProperty("LargeDataPort", String.valueOf(LargeDataPort));
            UnitCore.Instance().Initialize(new DrivesMediator(channels), null);
        }
    }

    private static int FreePort() throws IOException {
        // Binding port 0 makes the system choose a free port, which is released again when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @return the whole reply
     */
    JsonObject Request(String command, Object... parameters) throws IOException {
        // A plain Gson encodes the parameters, so int[] and long[][] become JSON arrays and
        // strings stay as given.
        String line = new Gson().toJson(Map.of("Command", command, "Parameters", List.of(parameters)));
        __Writer.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        __Writer.flush();
        return JsonParser.parseString(__Reader.readLine()).getAsJsonObject();
    }

    /**
     * @return the reply's one parameter; fails on an Error reply
     */
    JsonElement Call(String command, Object... parameters) throws IOException {
        JsonObject reply = Request(command, parameters);
        // An error reply is named Error, so any name mismatch fails the test and shows the whole
        // reply.
        if (!reply.get("Command").getAsString().equals(command)) {
            throw new AssertionError(reply.toString());
        }
        return reply.getAsJsonArray("Parameters").get(0);
    }

    /**
     * Calls command until the items of its array replies, gathered, satisfy done.
     */
    JsonArray Gather(String command, Predicate<JsonArray> done) throws Exception {
        JsonArray items = new JsonArray();
        // Polls every 20 ms for up to 20 seconds. Each reply's items are added to those already
        // gathered, and done sees the whole list.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.test(items)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(command + " gave only " + items);
            }
            items.addAll(Call(command).getAsJsonArray());
            Thread.sleep(20);
        }
        return items;
    }

    static byte[] ReadImage(int disk, long LBA, int count) throws Exception {
        Start();
        try (RandomAccessFile image = new RandomAccessFile(Images[disk].toFile(), "r")) {
            byte[] data = new byte[count * SECTOR];
            // Positions are in sectors, e.g. LBA 4321 starts at byte 4321 * 512 = 2212352.
            image.seek(LBA * SECTOR);
            image.readFully(data);
            return data;
        }
    }

    static void WriteImage(int disk, long LBA, byte[] data) throws Exception {
        Start();
        try (RandomAccessFile image = new RandomAccessFile(Images[disk].toFile(), "rw")) {
            image.seek(LBA * SECTOR);
            image.write(data);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket ends this connection, which lets the command thread accept the next
        // client.
        __Socket.close();
    }
}
