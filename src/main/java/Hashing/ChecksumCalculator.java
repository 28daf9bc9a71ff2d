package Hashing;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Thread that hashes the data handed to it by Update. It waits on the monitor it shares with
 * other calculators, which its callers notify once the data is in, and frees a copy buffer once
 * hashed.
 */
public class ChecksumCalculator extends Thread {
    private final HashType __HashType;
    private final Object __Monitor;
    private final Object __DoneMonitor = new Object();
    private final MessageDigest __Digest;
    private volatile CopyBuffer __Buffer;
    private volatile byte[] __Data;
    private volatile int __Size;
    private volatile boolean __HasData;
    private volatile boolean __Stopped;

    public ChecksumCalculator(int index, HashType hashType, Object monitor) {
        super("ChecksumCalculator - " + index);
        this.setDaemon(true);
        this.__HashType = hashType;
        this.__Monitor = monitor;
        try {
            this.__Digest = MessageDigest.getInstance(hashType.DigestName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hands over size bytes of the buffer; the buffer is freed once they are hashed.
     */
    public void Update(CopyBuffer buffer, int size) {
        HandOver(buffer, buffer.ByteData(), size);
    }

    public void Update(byte[] data, int size) {
        HandOver(null, data, size);
    }

    private void HandOver(CopyBuffer buffer, byte[] data, int size) {
        this.__Buffer = buffer;
        this.__Data = data;
        this.__Size = size;
        this.__HasData = true;
    }

    @Override
    public void run() {
        while (!this.__Stopped) {
            synchronized (this.__Monitor) {
                while (!this.__HasData && !this.__Stopped) {
                    try {
                        this.__Monitor.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (this.__HasData) {
                this.__Digest.update(this.__Data, 0, this.__Size);
                if (this.__Buffer != null) {
                    CopyBufferManager.Instance().Free(this.__Buffer);
                }
                synchronized (this.__DoneMonitor) {
                    this.__HasData = false;
                    this.__DoneMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * Returns once the data handed over is hashed, or the calculator is stopped.
     */
    public void WaitForHashCalculation() {
        synchronized (this.__DoneMonitor) {
            while (this.__HasData && !this.__Stopped) {
                try {
                    this.__DoneMonitor.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * @return lowercase hex of the hash of everything handed over since the start or Reset
     */
    public String GetChecksum() {
        try {
            return HexFormat.of().formatHex(((MessageDigest) this.__Digest.clone()).digest());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void Reset() {
        this.__Digest.reset();
    }

    public HashType GetHashtype() {
        return this.__HashType;
    }

    public void Stop() {
        this.__Stopped = true;
        synchronized (this.__Monitor) {
            this.__Monitor.notifyAll();
        }
        synchronized (this.__DoneMonitor) {
            this.__DoneMonitor.notifyAll();
        }
    }
}
