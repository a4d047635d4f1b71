/*
 * Holds the outcome of one test scenario: its id, name, status, a short detail text and its
 * duration. Results are built through the pass, fail and skipped factories and rendered by
 * getStatusLabel.
 */
package com.renroria.test;

/**
 * Immutable result of a single test scenario execution.
 */
public class TestResult {

    public enum Status { PASS, FAIL, SKIPPED, PENDING }

    private final String scenarioId;
    private final String scenarioName;
    private final Status status;
    private final String detail;     // human-readable: "42ms" or "NPE: null balance"
    private final long durationMs;

    public TestResult(String scenarioId, String scenarioName, Status status, String detail, long durationMs) {
        this.scenarioId = scenarioId;
        this.scenarioName = scenarioName;
        this.status = status;
        this.detail = detail;
        this.durationMs = durationMs;
    }

    public static TestResult pass(String id, String name, long ms) {
        // The detail is the duration as text, so 42 gives "42ms".
        return new TestResult(id, name, Status.PASS, ms + "ms", ms);
    }

    public static TestResult fail(String id, String name, String reason, long ms) {
        return new TestResult(id, name, Status.FAIL, reason, ms);
    }

    public static TestResult skipped(String id, String name, String reason) {
        // Skipped scenarios record a duration of 0 and use the reason as their detail.
        return new TestResult(id, name, Status.SKIPPED, reason, 0);
    }

    public String getScenarioId() { return scenarioId; }
    public String getScenarioName() { return scenarioName; }
    public Status getStatus() { return status; }
    public String getDetail() { return detail; }
    public long getDurationMs() { return durationMs; }

    /** Short label for UI display: "[PASS]" / "[FAIL]" / "[SKIP]" / "[----]" */
    public String getStatusLabel() {
        // The switch covers every Status constant, so adding a constant without a case here stops
        // compilation.
        return switch (status) {
            case PASS -> "[PASS]";
            case FAIL -> "[FAIL]";
            case SKIPPED -> "[SKIP]";
            case PENDING -> "[----]";
        };
    }
}
