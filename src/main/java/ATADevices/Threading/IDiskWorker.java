package ATADevices.Threading;

/**
 * A job that runs on one disk.
 */
public interface IDiskWorker {
    void Stop();
}
