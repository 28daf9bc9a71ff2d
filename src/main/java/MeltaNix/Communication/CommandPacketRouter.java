/*
 * Runs a line-based JSON command server. One thread takes command clients one at a time, and for
 * each request line it finds, by name and parameter count, a non-private, non-static method
 * declared by the class of UnitCore's instance or of the mediator, calls it by reflection and
 * writes one reply line. Gson is configured once: field names lose their leading underscores,
 * enums travel under mapped names, disks arrive as indexes and copy buffers go out as Base64. A
 * second thread keeps the latest large-channel socket, and SendToLargeChannel writes packets to
 * it. Stop closes both ports and both clients, which ends both accept loops.
 */
package MeltaNix.Communication;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Communication.CommandPacket;
import Communication.CommunicationClassMapping;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;
import MeltaNix.UnitCore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Serves the client over TCP, one JSON object a line: {"Command":name,"Parameters":[...]}. A
 * command runs the method of that name and parameter count of UnitCore, else of the mediator, and
 * its return value is the reply's one parameter. Blocks read for the client go out on the large
 * channel, a second port.
 */
public class CommandPacketRouter {
    private final DrivesMediator __Mediator;
    private final IConnectionCleaner __ConnectionCleaner;
    private final IOtherCommandPacketRouter __OtherRouter;
    private final ServerSocket __CommandServer;
    private final ServerSocket __LargeDataServer;
    /**
     * Volatile because the accept threads set these sockets while Stop and SendToLargeChannel read
     * them on other threads.
     */
    private volatile Socket __CommandClient;
    private volatile Socket __LargeDataClient;
    private final LargeDataSender __LargeDataSender;
    private final Gson __Gson;

    /**
     * Opens the ports of the system properties CommandPort (5000) and LargeDataPort (5001).
     *
     * @throws TcpCommunicationException when a port can't be opened
     */
    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner connectionCleaner,
                               IOtherCommandPacketRouter otherRouter)
            throws TcpCommunicationException {
        this.__Mediator = mediator;
        this.__ConnectionCleaner = connectionCleaner;
        this.__OtherRouter = otherRouter;
        // Integer.getInteger reads the system property and falls back to 5000 or 5001 when the
        // property is unset or is not a number.
        this.__CommandServer = OpenPort(Integer.getInteger("CommandPort", 5000));
        this.__LargeDataServer = OpenPort(Integer.getInteger("LargeDataPort", 5001));
        // serializeNulls keeps null fields, such as a checksum not yet set, as explicit nulls in
        // replies. The naming strategy strips leading underscores, so a field __HashType is
        // written as HashType.
        this.__Gson = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingStrategy(field -> field.getName().replaceFirst("^_+", ""))
                .registerTypeHierarchyAdapter(Enum.class, new EnumAdapter())
                .registerTypeAdapter(ATADisk.class, (JsonDeserializer<ATADisk>)
                        (json, type, context) -> mediator.Disk(json.getAsInt()))
                .registerTypeAdapter(CopyBuffer.class, (JsonSerializer<CopyBuffer>)
                        (buffer, type, context) -> new JsonPrimitive(Base64.getEncoder()
                                .encodeToString(Arrays.copyOf(buffer.ByteData(),
                                        buffer.DataSize()))))
                .create();

        // The sender is started and handed to the mediator before the accept threads exist, so no
        // ReadSectors request can reach a mediator that has no sender.
        this.__LargeDataSender = new LargeDataSender(this);
        this.__LargeDataSender.setDaemon(true);
        this.__LargeDataSender.start();
        mediator.SetLargeDataSender(this.__LargeDataSender);

        // Neither thread is a daemon, so both keep the JVM running after main returns, until Stop
        // closes the ports.
        new Thread(this::ServeCommandClients, "CommandChannel").start();
        new Thread(this::AcceptLargeDataClients, "LargeDataChannel").start();
    }

    private static ServerSocket OpenPort(int port) throws TcpCommunicationException {
        try {
            return new ServerSocket(port);
        } catch (IOException e) {
            throw new TcpCommunicationException("Port " + port + ": " + e.getMessage());
        }
    }

    /**
     * Serves one client at a time, cleaning up after the last one first.
     */
    private void ServeCommandClients() {
        // The loop ends only after the server socket is closed. The blocked accept then throws,
        // nothing is logged because isClosed is true, and the condition fails.
        while (!this.__CommandServer.isClosed()) {
            // try-with-resources closes each client when its input ends or fails, before the next
            // accept. A second client waits in the backlog until then.
            try (Socket client = this.__CommandServer.accept()) {
                this.__CommandClient = client;
                // Cleanup runs once per connection, before any request of the new client is read.
                this.__ConnectionCleaner.CleanUpOnConnection();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                OutputStream writer = client.getOutputStream();
                String line;
                // Requests are answered strictly in order, one reply line for each request line,
                // so a client pairs replies with requests by position.
                while ((line = reader.readLine()) != null) {
                    writer.write((Execute(line) + "\n").getBytes(StandardCharsets.UTF_8));
                    writer.flush();
                }
            } catch (IOException e) {
                if (!this.__CommandServer.isClosed()) {
                    AtolaLogger.WriteError(e);
                }
            }
        }
    }

    /**
     * @return the reply line to one request line
     */
    private String Execute(String line) {
        String command = null;
        try {
            // A malformed line, a missing Command or a missing Parameters array throws somewhere
            // in these lines and is answered with an Error reply; the connection stays open.
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            command = request.get("Command").getAsString();
            JsonArray parameters = request.getAsJsonArray("Parameters");
            // UnitCore is searched before the mediator, so a name that both declare runs on
            // UnitCore. getDeclaredMethods sees only the concrete class, so inherited methods are
            // never matched.
            for (Object target : new Object[]{UnitCore.Instance(), this.__Mediator}) {
                Method method = FindMethod(target.getClass(), command, parameters.size());
                if (method != null) {
                    Type[] types = method.getGenericParameterTypes();
                    Object[] arguments = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Each JSON value is converted to the declared generic type, so an int[]
                        // parameter takes a JSON array and an enum parameter takes either the bare
                        // constant or the dotted form.
                        arguments[i] = this.__Gson.fromJson(parameters.get(i), types[i]);
                    }
                    // Needed for package-private methods such as the mediator's ReadSectors, which
                    // lives in another package.
                    method.setAccessible(true);
                    Object result = method.invoke(target, arguments);
                    // The reply repeats the command name with the result as its only parameter. A
                    // void method gives null, which is still written because of serializeNulls.
                    return this.__Gson.toJson(new CommandPacket(command, new Object[]{result}));
                }
            }
            // The other router is tried only when neither target has a match. Its parameters stay
            // generic Gson values, so JSON numbers arrive as Double.
            if (this.__OtherRouter != null) {
                CommandPacket reply = this.__OtherRouter.Route(
                        new CommandPacket(command, this.__Gson.fromJson(parameters, Object[].class)));
                if (reply != null) {
                    return this.__Gson.toJson(reply);
                }
            }
            // Thrown only to reach the shared Error path below, with a message that names the
            // unknown command.
            throw new NoSuchMethodException("Unknown command " + command);
        } catch (InvocationTargetException e) {
            // The invoked method's own exception is unwrapped, so the reply carries its message
            // and not the reflection wrapper's.
            return Error(command, e.getCause());
        } catch (Exception e) {
            // command is still null when the line could not be parsed, and the Error reply then
            // carries a null command name.
            return Error(command, e);
        }
    }

    /**
     * Returns the first declared match. For overloads with equal parameter counts, the choice
     * follows the getDeclaredMethods order, which Java leaves unspecified.
     */
    private static Method FindMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                    && !Modifier.isPrivate(modifiers) && !Modifier.isStatic(modifiers)) {
                return method;
            }
        }
        return null;
    }

    private String Error(String command, Throwable error) {
        // An exception without a message falls back to toString, so the reply names at least the
        // exception class.
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        // An error reply is named Error and carries the failed command and the message. The test
        // client's Call spots a failure by this change of name.
        return this.__Gson.toJson(new CommandPacket("Error", new Object[]{command, message}));
    }

    /**
     * Keeps the last client that connected to the large channel.
     */
    private void AcceptLargeDataClients() {
        // Each accept replaces the stored socket, so packets go to whichever client connected
        // last.
        while (!this.__LargeDataServer.isClosed()) {
            try {
                this.__LargeDataClient = this.__LargeDataServer.accept();
            } catch (IOException e) {
                if (!this.__LargeDataServer.isClosed()) {
                    AtolaLogger.WriteError(e);
                }
            }
        }
    }

    /**
     * Writes the packet as one line to the large channel, dropped when no client is connected,
     * then frees each copy buffer among its parameters.
     */
    public void SendToLargeChannel(CommandPacket packet) {
        // Read once into a local variable so a concurrent accept cannot swap the socket between
        // the null check and the write.
        Socket client = this.__LargeDataClient;
        if (client != null) {
            try {
                OutputStream stream = client.getOutputStream();
                stream.write((this.__Gson.toJson(packet) + "\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            } catch (IOException e) {
                AtolaLogger.WriteError(e);
            }
        }
        // Buffers are freed whether or not the packet was sent, so a packet with no client to
        // receive it does not keep pool buffers in use.
        for (Object parameter : packet.Parameters()) {
            if (parameter instanceof CopyBuffer) {
                CopyBufferManager.Instance().Free((CopyBuffer) parameter);
            }
        }
    }

    /**
     * Closes both ports and their clients and stops the large data sender.
     */
    public void Stop() {
        // Closing the server sockets makes their blocked accept calls throw and ends both loops.
        // Closing the command client ends its blocked readLine. Clients that never connected are
        // null and are skipped.
        for (Closeable closeable : new Closeable[]{this.__CommandServer,
                this.__LargeDataServer, this.__CommandClient, this.__LargeDataClient}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                AtolaLogger.WriteError(e);
            }
        }
        this.__LargeDataSender.Stop();
    }

    /**
     * Writes an enum as "<mapped class name>.<constant>"; reads that form or the bare constant.
     */
    private static class EnumAdapter implements JsonSerializer<Enum<?>>, JsonDeserializer<Enum<?>> {
        /**
         * Written as the mapped name of the canonical class name, a dot, and the constant. For
         * example, HashType.MD5 under a mapping to NetFSTools.HashType gives
         * NetFSTools.HashType.MD5, which the hash test expects.
         */
        @Override
        public JsonElement serialize(Enum<?> value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(CommunicationClassMapping.NetName(
                    value.getDeclaringClass().getCanonicalName()) + "." + value.name());
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Enum<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // Everything up to the last dot is dropped, so ATADevices.MediaScanType.Linear and
            // Linear both give the constant Linear. An unknown constant makes valueOf throw.
            String name = json.getAsString();
            return Enum.valueOf((Class) type, name.substring(name.lastIndexOf('.') + 1));
        }
    }
}
