/*
 * Pairs a read-verify outcome with details that can change: the result is fixed at construction,
 * while the time and the two sector fields can be set afterwards. ReadVerify in ATADisk fills the
 * time with a System.nanoTime difference divided by 1000.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Result of a read-verify: the block it covered and its time in microseconds.
 */
public class ATAResultWithData {
    private final ATAResult __Result;
    /**
     * As an int, the time holds at most 2147483647 microseconds, about 35 minutes.
     */
    private int __Time;
    private int __SectorCount;
    private long __SectorInfo;

    public ATAResultWithData(ATAResult result, int time) {
        this.__Result = result;
        this.__Time = time;
    }

    public ATAResult Result() {
        return this.__Result;
    }

    public void SetSectorCount(int sectorCount) {
        this.__SectorCount = sectorCount;
    }

    public void SetSectorInfo(long sectorInfo) {
        this.__SectorInfo = sectorInfo;
    }

    public int Time() {
        return this.__Time;
    }

    public void SetTime(int time) {
        this.__Time = time;
    }
}
