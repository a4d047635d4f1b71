/*
 * Captures one finished stress run's timings, worker count, counters, lowest balance and
 * conservation anomaly, and fixes its pass or fail status at construction. toHistoryLine formats
 * the stored values for the UI's history list, and no field changes after construction.
 */
package com.renroria.test;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Immutable record of a completed stress run.
 * Stored in the rolling history.
 */
public class StressRunRecord {

    public enum RunStatus { PASS, FAIL, STOPPED_EARLY }

    /**
     * Formats start times as hour:minute:second in the server's default time zone, without the
     * date.
     */
    private static final DateTimeFormatter FMT =
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private final Instant startTime;
    private final Instant endTime;
    private final List<String> profilesUsed;  // e.g. ["whale", "raider"]
    private final int totalWorkers;
    private final long totalOps;
    private final long totalFails;
    private final double opsPerSec;
    private final double minBalanceDetected;
    private final double conservationAnomaly;
    private final RunStatus runStatus;

    public StressRunRecord(
        Instant startTime, Instant endTime,
        List<String> profilesUsed,
        int totalWorkers, long totalOps, long totalFails,
        double opsPerSec, double minBalanceDetected,
        double conservationAnomaly
    ) {
        this.startTime = startTime;
        this.endTime = endTime;
        // List.copyOf keeps the stored list immutable and independent of the caller's list; it
        // throws if the list or any entry is null.
        this.profilesUsed = List.copyOf(profilesUsed);
        this.totalWorkers = totalWorkers;
        this.totalOps = totalOps;
        this.totalFails = totalFails;
        this.opsPerSec = opsPerSec;
        this.minBalanceDetected = minBalanceDetected;
        this.conservationAnomaly = conservationAnomaly;
        // The constructor picks PASS only with zero fails, a minimum balance of 0 or more and an
        // anomaly within 0.01 either way; e.g. one failed op or a minimum of -0.5 yields FAIL.
        this.runStatus = (totalFails == 0 && minBalanceDetected >= 0.0 && Math.abs(conservationAnomaly) <= 0.01)
            ? RunStatus.PASS : RunStatus.FAIL;
    }

    /** One-line summary for the history list. */
    public String toHistoryLine() {
        String timeStr = FMT.format(startTime);
        String profiles = String.join("+", profilesUsed);
        // Whole seconds, truncated: 59,999 ms shows as 59s; any status other than PASS prints as
        // [FAIL].
        long durationS = (endTime.toEpochMilli() - startTime.toEpochMilli()) / 1000;
        return String.format("[%s] %s %dw %ds | %d ops %d fail | %s",
            timeStr, profiles, totalWorkers, durationS,
            totalOps, totalFails,
            runStatus == RunStatus.PASS ? "[PASS]" : "[FAIL]");
    }

    // Getters for UI
    public Instant getStartTime()           { return startTime; }
    public Instant getEndTime()             { return endTime; }
    public List<String> getProfilesUsed()   { return profilesUsed; }
    public int getTotalWorkers()            { return totalWorkers; }
    public long getTotalOps()               { return totalOps; }
    public long getTotalFails()             { return totalFails; }
    public double getOpsPerSec()            { return opsPerSec; }
    public double getMinBalanceDetected()   { return minBalanceDetected; }
    public double getConservationAnomaly()  { return conservationAnomaly; }
    public RunStatus getRunStatus()         { return runStatus; }
}
