package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;
import ATADevices.Enums.MediaScanType;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Pair;
import Common.ProcessedFile;
import Common.SCSIResultWithData;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.ProcessWithFilesWorker;
import MeltaNix.Workers.WriteWorker;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton class
 */
public final class UnitCore implements IConnectionCleaner {
    /**
     * Initialize passes this with 2097152 per buffer, so the copy buffer pool totals 15 × 2097152
     * = 31457280.
     */
    private final static int COPY_BUFFER_COUNT = 15;
    /**
     * Size of the fixed pool. Only MediaScanner runs on the pool; the other workers start their
     * own threads. A ninth concurrent scan waits in the pool queue.
     */
    private final static int MAX_WORKER_COUNT = 8;

    /*************************************** Static members ***************************************/

    private static UnitCore __Instance;

    /**
     *  Lock for creating Instance singleton object
     */
    private static final Object __InstanceLock = new Object();

    /*************************************** Instance members ***************************************/

    private CommandPacketRouter __Router;
    /**
     * Assigned only in Initialize; every method that reaches the current disk throws
     * NullPointerException before that.
     */
    private DrivesMediator __DrivesMediator;
    private boolean __IsInitialized = false;
    /**
     * Map: disk to worker
     */
    private final HashMap<ATADisk, IDiskWorker> __DiskToWorkerMap =
            new HashMap<ATADisk, IDiskWorker>();

    /**
     * Created once in the private constructor and shared by every scan for the life of the
     * singleton.
     */
    private final ExecutorService __ThreadPool;

    /****************************************** Methods ******************************************/
    private UnitCore() {
        this.__ThreadPool = Executors.newFixedThreadPool(MAX_WORKER_COUNT);
    }

    /**
     * map communication classes
     */
    private void MapCommunicationClasses() {
        // One try covers every mapping, so a CommunicationException is logged and the mappings
        // after the failing call are skipped.
        try {
            CommunicationClassMapping.Map("Common.ATAStatus", "ATADevices.ATAStatus");
            CommunicationClassMapping.Map("ATADevices.ATARegisters", "ATADevices.ATARegisters");
            CommunicationClassMapping.Map("atadevices.Enums.ATADeviceLocation",
                    "ATADevices.ATADeviceLocation");
            CommunicationClassMapping.Map("ATADevices.Enums.IDERegister", "ATADevices.IDERegister");
            CommunicationClassMapping.Map("ATADevices.Enums.DataDirection",
                    "ATADevices.DataDirection");
            CommunicationClassMapping.Map("Common.Enums.ATAResult", "ATADevices.ATAResult");
            CommunicationClassMapping.Map("Common.Enums.FillType", "ATADevices.FillType");
            CommunicationClassMapping.Map("Hashing.HashType", "NetFSTools.HashType");

            CommunicationClassMapping.Map("ATADevices.Enums.MediaScanType",
                    "ATADevices.MediaScanType");

            CommunicationClassMapping.Map("ATADevices.Enums.IOMode", "ATADevices.IOMode");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADiskMode", "ATADevices.ATADiskMode");

            CommunicationClassMapping.Map("ATADevices.Enums.CompareMethod",
                    "MainApplication.GUI.Utils.Compare.CompareMethod");
            CommunicationClassMapping.Map("Common.Enums.ProcessWithFilesType",
                    "MainApplication.GUI.Files_Recovery.ProcessWithFilesType");
            CommunicationClassMapping.Map("Common.Enums.ProcessedFileResultType",
                    "MainApplication.GUI.Files_Recovery.FilesProcessResultType");

            CommunicationClassMapping.Map("ATADevices.Enums.ChannelMode", "ATADevices.ChannelMode");
        } catch (CommunicationException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * get disk which is current at the moment
     *
     * @return drive
     */
    private ATADisk Disk() {
        // Every worker lookup is keyed on this disk. If the current disk changes between a Start
        // and a Flush call, the Flush addresses a different disk's worker.
        return this.__DrivesMediator.CurrentDisk();
    }

    private void RemoveWorker() {
        // Stores null instead of removing the key, so the map keeps one entry per disk ever used,
        // and CleanUpOnConnection must skip null values.
        this.__DiskToWorkerMap.put(this.Disk(), null);
    }

    private <T extends IDiskWorker> void AddWorker(T worker) {
        this.__DiskToWorkerMap.put(this.Disk(), worker);
    }

    /**
     * T is taken from the caller's variable. If the current disk holds a worker of another type,
     * the unchecked cast fails with ClassCastException at the caller's assignment. A missing key
     * and a removed worker both give null.
     */
    private <T extends IDiskWorker> T GetWorker() {
        if (!this.__DiskToWorkerMap.isEmpty()) {
            return (T) this.__DiskToWorkerMap.get(this.Disk());
        }
        return null;
    }

    /**
     * runs the media scanner
     *
     * @param startLBA      Long
     * @param endLBA        Long
     * @param mediaScanType MediaScanType
     * @param timeout       int
     */
    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
        // Each disk runs at most one worker, so whatever was running on it is stopped and
        // unregistered first.
        this.StopRemoveWorker();
        MediaScanner mediaScanner =
                new MediaScanner(this.__DrivesMediator.CurrentDisk(), startLBA, endLBA,
                        mediaScanType, timeout);
        // The scanner is queued on the shared pool; with all pool threads busy it starts only when
        // one frees up.
        this.__ThreadPool.execute(mediaScanner);
        this.AddWorker(mediaScanner);
    }

    /**
     * stops media scanning
     */
    void MediaScanEnd() {
        // Unlike GetWorker this casts directly, so a different worker type on the current disk
        // throws ClassCastException here.
        MediaScanner scanner = (MediaScanner) __DiskToWorkerMap.get(Disk());
        if (scanner != null) {
            scanner.Stop();
            RemoveWorker();
        }
    }

    /**
     * takes out all results of the media scanner
     *
     * @return ATAResultWithData[]
     */
    ATAResultWithData[] MediaScanFlushResults() {
        MediaScanner scanner = GetWorker();
        if (scanner == null) {
            // Returns an empty array rather than null, so callers can always iterate the result.
            return new ATAResultWithData[0];
        }
        return scanner.TakeOutAllResults();
    }

    /**
     * start filling-eraser process
     *
     * @param startLBA Long
     * @param endLBA   Long
     * @param type     FillType
     * @param pattern  String
     */
    void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
        StopRemoveWorker();

        FillEraser eraser = new FillEraser(Disk(), startLBA, endLBA, type, pattern);
        eraser.start();

        AddWorker(eraser);
    }

    /**
     * run comparing of two or several disks
     *
     * @param targets     List
     * @param startSector long
     * @param endSector   long
     */
    void StartDisksComparing(List<ATADisk> targets, long startSector, long endSector) {
        StopRemoveWorker();
        // The previous worker has already been stopped and removed at this point, so a rejected
        // call still ends the current job.
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("targets");
        }

        // A null pattern and false select comparison against the target disks.
        CompareWorker worker =
                new CompareWorker(this.__DrivesMediator.CurrentDisk(), targets, startSector,
                        endSector, null, false);
        worker.start();

        this.AddWorker(worker);
    }

    void StartComparingWithPattern(long startSector, long endSector, CompareMethod compareMethod,
                                   String pattern) {
        StopRemoveWorker();

        // Only LBANumber sets the flag; any other method compares against the pattern string as
        // given.
        boolean isLBAPattern = compareMethod == CompareMethod.LBANumber;

        // Null targets select comparison against the pattern instead of other disks.
        CompareWorker worker =
                new CompareWorker(this.__DrivesMediator.CurrentDisk(), null, startSector, endSector,
                        pattern, isLBAPattern);
        worker.start();

        this.AddWorker(worker);
    }

    /**
     * takes out all results of the compare worker
     *
     * @return Long[]
     */
    Long[] FlushComparingResults() {
        Long[] result = new Long[0];

        CompareWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutAllResults();
        }

        return result;
    }

    /**
     * run calculating hash for disks
     *
     * @param startSector                 long
     * @param endSector                   long
     * @param hashCalculatorIndexes       int[]
     * @param hashType                    EnumSet<HashType>
     * @param pattern                     String
     * @param maxPowerCyclesIfTimeout     short
     * @param maxConsecutiveErrorsCount   long
     * @param readyTimeoutAfterPowerCycle int
     */
    void StartCalculateHash(long startSector, long endSector, int[] hashCalculatorIndexes,
                            EnumSet<HashType> hashType, String pattern,
                            short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                            int readyTimeoutAfterPowerCycle) {
        StopRemoveWorker();

        CalculateHashWorker worker =
                new CalculateHashWorker(this.Disk(), startSector, endSector, hashType,
                        hashCalculatorIndexes, pattern, maxPowerCyclesIfTimeout,
                        maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle);
        worker.start();

        this.AddWorker(worker);
    }

    void StartProcessWithFiles(int index, ProcessWithFilesType processType, int[] settings) {
        StopRemoveWorker();

        ProcessWithFilesWorker worker = new ProcessWithFilesWorker(this.Disk(), index, processType,
                settings);
        worker.start();

        this.AddWorker(worker);
    }

    /**
     * Stops files process and flushes current results.
     *
     * @return Pair[Boolean, Pair[ArrayList, ArrayList]]. If there is no worker, the flag is true
     * and both collections are empty.
     */
    Pair<Boolean, Pair<ArrayList<Long[]>, ArrayList<ProcessedFile>>> PauseProcessWithFiles() {

        // Default when no worker is registered: flag true and two empty lists.
        Pair<Boolean, Pair<ArrayList<Long[]>, ArrayList<ProcessedFile>>> result =
                Pair.Create(true, Pair.Create(new ArrayList<Long[]>(),
                        new ArrayList<ProcessedFile>()));

        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            result = worker.StopFlushAll();
        }

        return result;
    }

    /**
     * @param ranges ArrayList[Long[]]
     */
    void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            worker.AddFilesToProcessList(ranges);
        }
    }

    /**
     * takes out the results of the files process worker
     *
     * @return ArrayList
     */
    ArrayList<ProcessedFile> FlushFilesProcess() {
        ArrayList<ProcessedFile> result = new ArrayList<ProcessedFile>();

        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutResults();
        }

        return result;
    }

    /**
     * stops the current worker
     */
    void StopWorker() {
        // Stops the worker but leaves it in the map; StopRemoveWorker also unregisters it.
        IDiskWorker worker = GetWorker();
        if (worker != null) {
            worker.Stop();
        }
    }

    /**
     * gets hash of calculation, if no worker - returns null
     *
     * @return ChecksumCollection
     */
    ChecksumCollection GetCalculateHashChecksum() {
        // Stays null when the current disk has no CalculateHashWorker.
        ChecksumCollection result = null;

        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.GetChecksum();
        }

        return result;
    }

    /**
     * takes out the calculated sectors number of the hash worker
     *
     * @return Object[]
     */
    Object[] FlushCalculateHashResults() {
        Object[] result = new Object[0];

        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutCalculatedSectorsNumber();
        }

        return result;
    }

    /**
     * starts writing blocks to disk
     */
    void StartWriteWorker() {
        StopRemoveWorker();
        WriteWorker writer = new WriteWorker(Disk());
        writer.start();
        AddWorker(writer);
    }

    /**
     * write block in disk asynchronously
     *
     * @param LBA     long
     * @param LBCount long
     * @param data    byte[]
     */
    void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
        WriteWorker writer = GetWorker();
        if (writer != null) {
            // With no worker registered for the current disk, the block is not queued and no
            // result is produced for it.
            writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, data));
        }
    }

    SCSIResultWithData[] FlushWritingResults() {
        SCSIResultWithData[] result = new SCSIResultWithData[0];

        WriteWorker writer = GetWorker();
        if (writer != null) {
            result = writer.TakeOutAllResults();
        }

        return result;
    }

    /**
     * Gets current results from FillEraser disk.
     *
     * @return SCSIResultWithData[]
     */
    SCSIResultWithData[] FlushFillEraserResults() {
        SCSIResultWithData[] result = new SCSIResultWithData[0];

        FillEraser eraser = GetWorker();
        if (eraser != null) {
            result = eraser.TakeOutAllResults();
        }

        return result;
    }

    /**
     * singleton implementation
     */
    public static UnitCore Instance() {
        // The second check inside the lock ensures that two threads passing the first check
        // together create only one instance.
        if (__Instance == null) {
            synchronized (__InstanceLock) {
                if (__Instance == null) {
                    __Instance = new UnitCore();
                }
            }
        }

        return __Instance;
    }

    /**
     * Gets current mediator
     *
     * @return Mediator
     */
    public DrivesMediator Mediator() {
        return __DrivesMediator;
    }

    /**
     * Adds dependencies, creates __Router, maps communication classes and configures copy buffers.
     *
     * @param mediator Must not be null
     * @throws TcpCommunicationException
     */

    public void Initialize(DrivesMediator mediator, IOtherCommandPacketRouter dseRouter)
            throws TcpCommunicationException {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }

        this.__DrivesMediator = mediator;

        // The mediator must be assigned before it is attached to GPIO events and handed to the
        // router.
        GPIOMediator.Instance().AttachEventHander(__DrivesMediator);

        this.__Router =
                new CommandPacketRouter(this.__DrivesMediator, this, dseRouter);

        MapCommunicationClasses();

        // Buffers are configured before the flag is set, so IsInitialized never reports true while
        // the pool is unconfigured.
        CopyBufferManager.Instance().Configure(COPY_BUFFER_COUNT, 2097152);

        // Set last; if any earlier step throws, this stays false even though the mediator is
        // already assigned.
        __IsInitialized = true;
    }

    /**
     * @return @boolean
     */
    public boolean IsInitialized() {
        return __IsInitialized;
    }

    /**
     * Returns the count of disk controllers. To get items in controlles, use this:
     * mediator.GetControllers()
     *
     * @return @int
     */
    public int ControllerCount() {
        return this.__DrivesMediator.GetControllers().length;
    }

    /**
     * stops drive an connection to it
     */
    public void Stop() {

        // The router is stopped before the drives, so no further commands arrive while the drives
        // shut down.
        this.__Router.Stop();
        this.__DrivesMediator.Stop();
    }

    /**
     * stop worker and remove worker
     */
    public void StopRemoveWorker() {
        // Must stop before removing, because once the entry is null GetWorker can no longer reach
        // the worker to stop it.
        this.StopWorker();
        this.RemoveWorker();
    }

    /**
     * when connection is taking place, clean resources
     */
    @Override
    public void CleanUpOnConnection() {
        // Runs when a new connection arrives. It stops every disk's worker and frees the copy
        // buffers whatever their owners, but leaves the map entries in place.
        this.__DrivesMediator.StopDiskToDiskCopyModeForAllDrives();
        CopyBufferManager.Instance().FreeAllIgnoringOwners();

        //invoke stop on the __DiskToWorkerMap
        Iterator<IDiskWorker> workerIterator = __DiskToWorkerMap.values().iterator();
        IDiskWorker currentWorker;
        while (workerIterator.hasNext()) {
            currentWorker = workerIterator.next();
            // Entries nulled by RemoveWorker are skipped.
            if (currentWorker != null) {
                currentWorker.Stop();
            }
        }
    }
}
