/*
 * Turns timed pulse readings into status changes. Each reading goes into a time-keyed window cut
 * to the last configured seconds, and a reading with pulses moves the time of the last pulse. The
 * window sum is tested before the quiet time. Only a change replaces the held entry, and the new
 * entry gets a new identifier.
 */
package com.evmevio.iot.FunctionalObjects;

import com.evmevio.iot.EventsObjects.DataEventEntry;
import com.evmevio.iot.EventsObjects.StatusEnum;
import java.time.Duration;
import java.time.Instant;
import java.util.TreeMap;
import java.util.UUID;

/**
 * RUNNING once the readings of the last secondsWindowToDetectRunning seconds add up to at least
 * minimumPulsesToDetectRunning pulses; STOPPED once no pulse has come for secondsToEnterStop seconds.
 */
public class StopDetector {

    private final int secondsToEnterStop;
    private final int secondsWindowToDetectRunning;
    private final int minimumPulsesToDetectRunning;
    /**
     * Readings at the same instant are summed into one entry.
     */
    private final TreeMap<Instant, Integer> window = new TreeMap<Instant, Integer>();
    /**
     * Set from the first reading even if it has no pulses, so quiet time counts from then.
     */
    private Instant lastPulsesTime = null;
    private DataEventEntry result = new DataEventEntry(null, StatusEnum.UNKNOWN, UUID.randomUUID());

    public StopDetector(int secondsToEnterStop, int secondsWindowToDetectRunning, int minimumPulsesToDetectRunning) {
        this.secondsToEnterStop = secondsToEnterStop;
        this.secondsWindowToDetectRunning = secondsWindowToDetectRunning;
        this.minimumPulsesToDetectRunning = minimumPulsesToDetectRunning;
    }

    /** Takes one reading; returns true when the status changes. */
    public boolean StreamingDetection(Instant time, int pulses) {
        if (lastPulsesTime == null || pulses > 0) {
            lastPulsesTime = time;
        }
        window.merge(time, pulses, Integer::sum);
        // Drops entries at or before time minus the window, so with a 10-second window at second
        // 15 the sum covers seconds 10 and 15 only.
        window.headMap(time.minusSeconds(secondsWindowToDetectRunning), true).clear();
        int windowPulses = window.values().stream().mapToInt(Integer::intValue).sum();
        StatusEnum status = result.STATUS;
        if (windowPulses >= minimumPulsesToDetectRunning) {
            status = StatusEnum.RUNNING;
        } else if (Duration.between(lastPulsesTime, time).getSeconds() >= secondsToEnterStop) {
            status = StatusEnum.STOPPED;
        }
        if (status == result.STATUS) {
            return false;
        }
        result = new DataEventEntry(time, status, UUID.randomUUID());
        return true;
    }

    public DataEventEntry getResult() {
        return result;
    }
}
