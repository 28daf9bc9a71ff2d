package MeltaNix;

import ATADevices.HDDChannel;

import Communication.Tcp.TcpCommunicationException;

import java.io.IOException;

/**
 * Starts the unit: each argument is a disk image file, one channel each, in order.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException, TcpCommunicationException {
        HDDChannel[] channels = new HDDChannel[args.length];
        for (int i = 0; i < args.length; i++) {
            channels[i] = new HDDChannel(args[i]);
        }
        UnitCore.Instance().Initialize(new DrivesMediator(channels), null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> UnitCore.Instance().Stop()));
    }
}
