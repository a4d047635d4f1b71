/*
 * Builds a plain-text economy health report in one pass: config values and their validation,
 * storage identity and connectivity, balance statistics, ledger conservation, pending coin
 * transactions, integration presence, security logger state and, on request, the test scenarios.
 * Every section appends aligned key/value lines through kv to one StringBuilder, while a single
 * issues counter adds up each problem found along the way. With tests enabled on a non-H2
 * provider, a subset of scenarios is replayed on a temporary H2 store swapped into the economy
 * runtime under the migration lock, then swapped back. The text is written to a timestamped file,
 * and the path, a one-line chat summary and the issue count come back as a ReportResult.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.PlayerBalance;
import com.renroria.security.SecurityLogger;
import com.renroria.storage.CoinTransactionRecord;
import com.renroria.storage.H2StorageProvider;
import com.renroria.storage.StorageProvider;
import com.renroria.util.PerformanceMonitor;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Generates comprehensive economy reports on demand.
 * Collects config/storage/economy snapshots and optionally runs the test scenarios.
 * Saves to mods/Renroria_Renroria/reports/ and returns a summary.
 */
public final class EcoReportGenerator {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private EcoReportGenerator() {}

    /**
     * The path is relative, so it resolves against the server process's working directory.
     */
    private static final Path REPORTS_DIR = Path.of("mods", "Renroria_Renroria", "reports");
    /**
     * Used only in file names: it has no colons, and it changes once per second, so reports made a
     * second or more apart get distinct names.
     */
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");
    private static final DateTimeFormatter DISPLAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Both rules are 60 characters wide; SEP frames the whole report and LINE opens the closing
     * summary.
     */
    private static final String SEP = "============================================================";
    private static final String LINE = "------------------------------------------------------------";

    /**
     * Result of a report generation.
     */
    public record ReportResult(String filePath, String summary, int issues) {}

    /**
     * Generate a full economy report asynchronously.
     *
     * @return CompletableFuture with the report result
     */
    public static CompletableFuture<ReportResult> generateAsync(boolean runTests) {
        // With no executor argument this runs on the common ForkJoinPool, and any exception thrown
        // by generate completes the future exceptionally instead of reaching the caller directly.
        return CompletableFuture.supplyAsync(() -> generate(runTests));
    }

    /**
     * Synchronous report generation. Blocks while storage checks and scenarios run.
     */
    public static ReportResult generate(boolean runTests) {
        // One buffer collects every section in order; its text up to the Issues Found line is what
        // gets written to the report file.
        StringBuilder sb = new StringBuilder(4096);
        // Incremented by every section, so the final count mixes config problems, DB errors,
        // negative balances, anomalies, pending transactions and failed scenarios.
        int issues = 0;
        // Captured once, so the header timestamp and the file name always match.
        LocalDateTime now = LocalDateTime.now();
        RenroriaConfig cfg = Main.CONFIG.get();
        StorageProvider storage = Main.getInstance().getActiveStorage();

        // ==================== HEADER ====================
        sb.append(SEP).append('\n');
        sb.append("RENRORIA ECONOMY REPORT\n");
        sb.append("Generated: ").append(now.format(DISPLAY_FMT)).append('\n');
        sb.append(SEP).append('\n');
        sb.append('\n');

        // ==================== CONFIG ====================
        sb.append("[CONFIG]\n");
        sb.append(kv("Storage Provider", cfg.getStorageProvider()));
        sb.append(kv("Starting Balance", fmt(cfg.getStartingBalance())));
        sb.append(kv("Max Balance", fmt(cfg.getMaxBalance())));
        // The fee is a fraction, so 0.05 is shown as "5.00%".
        sb.append(kv("Transfer Fee", fmt(cfg.getTransferFee() * 100) + "%"));
        sb.append(kv("Minimum Transaction", fmt(cfg.getMinimumTransaction())));
        sb.append(kv("Rate Limit Burst", String.valueOf(cfg.getRateLimitBurst())));
        sb.append(kv("Rate Limit Refill", String.valueOf(cfg.getRateLimitRefill())));
        sb.append(kv("Auto-Save Interval", cfg.getAutoSaveInterval() + "s"));
        sb.append(kv("Ledger Retention", cfg.getLedgerRetentionDays() + " days"));
        sb.append(kv("Transaction Retention", cfg.getTransactionRetentionDays() + " days"));
        sb.append(kv("Currency Symbol", cfg.getCurrencySymbol()));
        sb.append(kv("Symbol On Right", String.valueOf(cfg.isSymbolOnRight())));
        sb.append(kv("Decimal Places", String.valueOf(cfg.getDecimalPlaces())));
        sb.append(kv("HUD Enabled", String.valueOf(cfg.isEnableHudDisplay())));
        sb.append(kv("HUD Animation", String.valueOf(cfg.isEnableHudAnimation())));
        sb.append(kv("HUD Translation", String.valueOf(cfg.isUseHudTranslation())));
        sb.append(kv("HUD Prefix", cfg.getHudPrefix()));
        sb.append(kv("Language", cfg.getLanguage()));
        sb.append(kv("Use Player Language", String.valueOf(cfg.isUsePlayerLanguage())));
        sb.append(kv("Debug Mode", String.valueOf(cfg.isDebugMode())));
        sb.append(kv("Enable Backups", String.valueOf(cfg.isEnableBackups())));
        sb.append(kv("Snapshot Time", cfg.getTopBalanceSnapshotTime()));
        sb.append(kv("Snapshot Timezone", cfg.getTopBalanceSnapshotTimeZone()));

        // Config validation
        List<String> configIssues = validateConfig(cfg);
        // Each validation message counts as its own issue, so two bad settings add 2.
        if (configIssues.isEmpty()) {
            sb.append(kv("Config Validation", "OK"));
        } else {
            sb.append(kv("Config Validation", "ISSUES FOUND"));
            for (String issue : configIssues) {
                sb.append("    ! ").append(issue).append('\n');
                issues++;
            }
        }
        sb.append('\n');

        // ==================== STORAGE ====================
        sb.append("[STORAGE]\n");
        sb.append(kv("Provider Class", storage.getClass().getSimpleName()));
        sb.append(kv("Provider Name", storage.getName()));
        sb.append(kv("Ledger Support", storage.hasLedgerSupport() ? "YES" : "NO"));
        sb.append(kv("Multi-Server Safe", storage.isMultiServerSafe() ? "YES" : "NO"));

        // DB connection health
        try {
            // Only whether the call completes matters; the returned value is discarded, and any
            // exception from join, including a wrapped storage error, is reported as an unhealthy
            // connection.
            storage.playerExists(UUID.fromString("00000000-0000-0000-0000-000000000000")).join();
            sb.append(kv("DB Connection", "HEALTHY"));
        } catch (Exception e) {
            sb.append(kv("DB Connection", "ERROR: " + e.getMessage()));
            issues++;
        }
        sb.append('\n');

        // ==================== ECONOMY SUMMARY ====================
        sb.append("[ECONOMY SUMMARY]\n");
        Map<UUID, PlayerBalance> allBalances = Main.getInstance().getEconomyQueries().getAllBalances();

        int totalPlayers = allBalances.size();
        double totalSupply = 0;
        // Both extremes start at the opposite limit, so the first balance sets both. Example:
        // balances 100, 0 and -10 give supply 90, min -10, max 100, one zero and one negative.
        double minBal = Double.MAX_VALUE;
        double maxBal = -Double.MAX_VALUE;
        int zeroBal = 0;
        int negativeBal = 0;

        for (PlayerBalance pb : allBalances.values()) {
            double b = pb.getBalance();
            totalSupply += b;
            if (b < minBal) minBal = b;
            if (b > maxBal) maxBal = b;
            if (b == 0) zeroBal++;
            if (b < 0) negativeBal++;
        }

        // Without players the loop never runs, so the sentinel extremes are reset to 0 instead of
        // being printed as huge values.
        if (totalPlayers == 0) {
            minBal = 0;
            maxBal = 0;
        }

        // Continuing the example, 90 over 3 players gives an average of 30.00; zero players give 0
        // rather than a division by zero.
        double avgBal = totalPlayers > 0 ? totalSupply / totalPlayers : 0;

        sb.append(kv("Total Players", String.valueOf(totalPlayers)));
        sb.append(kv("Total Money Supply", fmt(totalSupply)));
        sb.append(kv("Average Balance", fmt(avgBal)));
        sb.append(kv("Max Balance (player)", fmt(maxBal)));
        sb.append(kv("Min Balance (player)", fmt(minBal)));
        sb.append(kv("Players with $0", String.valueOf(zeroBal)));

        // Each negative balance adds one issue, so three negative players add 3.
        if (negativeBal > 0) {
            sb.append(kv("Negative Balances", negativeBal + " (CRITICAL!)"));
            issues += negativeBal;
        } else {
            sb.append(kv("Negative Balances", "0 (OK)"));
        }

        // Performance monitor cache state
        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
        // The monitor can be absent, in which case the Cached Players line is left out.
        if (monitor != null) {
            sb.append(kv("Cached Players", String.valueOf(monitor.getCachedPlayers())));
        }
        sb.append('\n');

        // ==================== LEDGER INTEGRITY ====================
        sb.append("[LEDGER INTEGRITY]\n");
        if (storage.hasLedgerSupport()) {
            try {
                double anomaly = storage.getConservationAnomaly();
                // The tolerance is 0.01 either way: 0.005 or -0.01 is OK, while 0.02 is marked
                // critical.
                boolean anomalyOk = Math.abs(anomaly) <= 0.01;
                sb.append(kv("Conservation Anomaly",
                        String.format("%.4f %s", anomaly, anomalyOk ? "(OK)" : "(CRITICAL!)")));
                if (!anomalyOk) issues++;
            } catch (Exception e) {
                sb.append(kv("Conservation Anomaly", "ERROR: " + e.getMessage()));
                issues++;
            }
        } else {
            sb.append(kv("Ledger", "Not supported by current provider"));
        }
        sb.append('\n');

        // ==================== COIN TRANSACTIONS ====================
        sb.append("[COIN TRANSACTIONS]\n");
        try {
            List<CoinTransactionRecord> pending = storage.findPendingCoinTransactions();
            if (pending.isEmpty()) {
                sb.append(kv("Pending Transactions", "0 (OK)"));
            } else {
                sb.append(kv("Pending Transactions", pending.size() + " (WARNING!)"));
                // Every pending transaction adds one issue and gets its own detail line with id,
                // player, type and amount.
                issues += pending.size();
                for (CoinTransactionRecord tx : pending) {
                    sb.append("    ! PENDING: txId=").append(tx.txId())
                      .append(" player=").append(tx.playerUuid())
                      .append(" type=").append(tx.type())
                      .append(" amount=").append(tx.amount())
                      .append('\n');
                }
            }
        } catch (Exception e) {
            sb.append(kv("Pending Transactions", "CHECK FAILED: " + e.getMessage()));
        }
        sb.append('\n');

        // ==================== INTEGRATIONS ====================
        sb.append("[INTEGRATIONS]\n");
        // Both checks use the same helper, which returns INSTALLED, NOT INSTALLED or CHECK FAILED
        // and never throws.
        sb.append(kv("VaultUnlocked", checkPluginPresence("TheNewEconomy:VaultUnlocked")));
        sb.append(kv("Cassaforte", checkPluginPresence("com.cassaforte:Cassaforte")));
        // This line reflects only whether the placeholder manager object exists, not a plugin
        // lookup.
        sb.append(kv("PlaceholderManager",
                Main.getInstance().getPlaceholderManager() != null ? "ACTIVE" : "INACTIVE"));
        sb.append('\n');

        // ==================== SECURITY LOG ====================
        sb.append("[SECURITY]\n");
        SecurityLogger secLogger = SecurityLogger.getInstance();
        if (secLogger != null) {
            sb.append(kv("Security Logger", "ACTIVE"));
            sb.append(kv("Alert File", "mods/Renroria/security_alerts.log"));
        } else {
            sb.append(kv("Security Logger", "NOT INITIALIZED"));
        }
        sb.append('\n');

        // ==================== TEST SCENARIOS ====================
        int passed = 0, failed = 0, skipped = 0;

        // Scenarios run one after another on the calling thread against whatever storage is
        // active, so the report thread blocks for their combined duration.
        if (runTests) {
            sb.append("[TEST SCENARIOS on ").append(storage.getName())
              .append("] (").append(EcoTestScenarios.ALL.size()).append(" total)\n");

            for (EcoTestScenarios.ScenarioMeta meta : EcoTestScenarios.ALL) {
                TestResult result = EcoTestScenarios.run(meta.id());
                // Only PASS, FAIL and SKIPPED update counters; any other status prints "----" and
                // is not counted. Only FAIL adds to the issues total.
                String statusStr = switch (result.getStatus()) {
                    case PASS -> { passed++; yield "PASS"; }
                    case FAIL -> { failed++; issues++; yield "FAIL"; }
                    case SKIPPED -> { skipped++; yield "SKIP"; }
                    default -> "----";
                };

                String detail = result.getDetail();
                // The id is left-padded to 6 and the name to 30 characters, so statuses line up;
                // the duration suffix is shown only when it is above 0 ms.
                String line = String.format("  %-6s %-30s %s",
                        meta.id(), meta.name(),
                        statusStr + (result.getDurationMs() > 0 ? " (" + result.getDurationMs() + "ms)" : ""));

                // Failure detail goes on an indented second line only when it is non-empty.
                if (result.getStatus() == TestResult.Status.FAIL && detail != null && !detail.isEmpty()) {
                    line += "\n           -> " + detail;
                }

                sb.append(line).append('\n');
            }
        } else {
            sb.append("[TEST SCENARIOS]\n");
            sb.append("  Skipped (runTests=false)\n");
        }
        sb.append('\n');

        // ==================== CROSS-DB AUDIT (H2 reference) ====================
        // Only in test mode: run a subset of scenarios on a fresh H2 to compare behavior
        int h2Passed = 0, h2Failed = 0, h2Skipped = 0;
        // The cross-check runs only with tests enabled and when the active store is not already
        // H2, because comparing H2 with itself adds nothing.
        if (runTests && !(storage instanceof H2StorageProvider)) {
            sb.append("[CROSS-DB AUDIT: H2 (temporary)]\n");
            sb.append("  Running core scenarios on a temp H2 to compare behavior\n");
            H2StorageProvider h2 = new H2StorageProvider();
            try {
                // Waits at most 10 seconds for initialization; a timeout or error falls through to
                // the outer catch, and no scenario runs.
                h2.initialize().get(10, TimeUnit.SECONDS);

                // Core scenarios to run on the temporary H2
                String[] crossDbScenarios = {
                        "S-01", "S-02", "S-03", "S-04", "S-05", "S-06",
                        "S-07", "S-08", "S-11", "S-12",
                        "D-01", "D-02", "D-03", "D-04", "D-05", "D-06",
                        "D-07", "D-08", "D-09", "D-10", "D-11", "D-12",
                        "P-01", "P-02", "P-04", "P-05",
                        "C-02", "C-04",
                        "E-01", "E-02", "E-03", "E-04", "E-05",
                        "X-01", "X-05",
                };

                // The runtime's storage is swapped for the duration of the scenarios, so they
                // operate on the temporary H2 instead of live data.
                EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
                // If another operation holds the lock, the audit aborts through the outer catch,
                // which reports it under the same initialize-failure message.
                if (!runtime.acquireMigrationLock()) {
                    throw new IllegalStateException("Could not acquire migration lock for cross-db audit");
                }
                try {
                    // From here on, every scenario call sees the temporary H2 as the active
                    // storage until the finally block puts the original back.
                    runtime.replaceStorage(h2);
                    for (String sid : crossDbScenarios) {
                        Optional<EcoTestScenarios.ScenarioMeta> meta =
                                EcoTestScenarios.ALL.stream().filter(m -> m.id().equals(sid)).findFirst();
                        // Ids in the list that have no entry in ALL are skipped silently and
                        // counted nowhere.
                        if (meta.isEmpty()) continue;

                        TestResult result = EcoTestScenarios.run(sid);
                        String statusStr = switch (result.getStatus()) {
                            case PASS -> { h2Passed++; yield "PASS"; }
                            // H2 failures also add to the shared issues total, so one scenario
                            // failing on both stores counts twice.
                            case FAIL -> { h2Failed++; issues++; yield "FAIL"; }
                            case SKIPPED -> { h2Skipped++; yield "SKIP"; }
                            default -> "----";
                        };
                        String line = String.format("  %-6s %-30s %s",
                                meta.get().id(), meta.get().name(),
                                statusStr + (result.getDurationMs() > 0 ? " (" + result.getDurationMs() + "ms)" : ""));
                        if (result.getStatus() == TestResult.Status.FAIL) {
                            String detail = result.getDetail();
                            if (detail != null && !detail.isEmpty()) {
                                line += "\n           -> " + detail;
                            }
                        }
                        sb.append(line).append('\n');
                    }
                } finally {
                    // The nested finally makes sure the migration lock is released even if
                    // restoring the original storage throws.
                    try {
                        runtime.replaceStorage(storage);
                    } finally {
                        runtime.releaseMigrationLock();
                    }
                }

                // Cleanup temp H2
                try {
                    // Shutdown gets 5 seconds; any failure here is ignored so that it cannot hide
                    // the scenario results.
                    h2.shutdown().get(5, TimeUnit.SECONDS);
                } catch (Exception ignored) {}

                sb.append(String.format("  H2 Results: %d PASS | %d FAIL | %d SKIP\n",
                        h2Passed, h2Failed, h2Skipped));
            } catch (Exception e) {
                // Any exception in the audit block ends up here, including a lock or scenario
                // failure, and not only an initialization problem; the temporary H2 is closed.
                h2.shutdown();
                sb.append("  ERROR: Failed to initialize temp H2: ").append(e.getMessage()).append('\n');
            }
        } else if (runTests) {
            sb.append("[CROSS-DB AUDIT]\n");
            sb.append("  Skipped (already running on H2)\n");
        }
        sb.append('\n');

        // ==================== SUMMARY ====================
        sb.append(LINE).append('\n');
        sb.append("[SUMMARY]\n");
        if (runTests) {
            sb.append(kv("Tests (" + storage.getName() + ")",
                    passed + " PASS | " + failed + " FAIL | " + skipped + " SKIP"));
            // The H2 line appears only if at least one H2 result was counted, so an aborted audit
            // adds no empty totals.
            if (h2Passed + h2Failed + h2Skipped > 0) {
                sb.append(kv("Tests (H2 cross-check)",
                        h2Passed + " PASS | " + h2Failed + " FAIL | " + h2Skipped + " SKIP"));
            }
        }
        sb.append(kv("Issues Found", String.valueOf(issues)));

        // Save to file
        String filename = "renroria-report-" + now.format(FILE_FMT) + ".txt";
        // The file is written here, so it ends at the Issues Found line and does not contain the
        // save status or the closing separator.
        String filePath = saveReport(sb.toString(), filename);
        if (filePath != null) {
            sb.append(kv("Report Saved", filePath));
        } else {
            sb.append(kv("Report Saved", "FAILED TO SAVE"));
        }

        sb.append(SEP).append('\n');

        // Build chat summary
        StringBuilder summary = new StringBuilder();
        // The chat line reads like "Players: 3 | Supply: 90.00 | Tests: 40P/2F/1S | H2: 35P/0F |
        // Issues: 4"; the H2 part leaves out the skip count.
        summary.append("Players: ").append(totalPlayers);
        summary.append(" | Supply: ").append(fmt(totalSupply));
        if (runTests) {
            summary.append(" | Tests: ").append(passed).append("P/").append(failed).append("F/").append(skipped).append("S");
            if (h2Passed + h2Failed + h2Skipped > 0) {
                summary.append(" | H2: ").append(h2Passed).append("P/").append(h2Failed).append("F");
            }
        }
        summary.append(" | Issues: ").append(issues);

        // A failed save returns the literal path "ERROR", while the summary and issue count are
        // still returned.
        return new ReportResult(filePath != null ? filePath : "ERROR", summary.toString(), issues);
    }

    // ==================== HELPERS ====================

    private static String kv(String key, String value) {
        // Dots fill the key out to 28 characters: "Language" (8) gets 20 dots, and keys of 27
        // characters or more get a single dot.
        int dots = Math.max(1, 28 - key.length());
        return "  " + key + " " + ".".repeat(dots) + " " + value + "\n";
    }

    private static String fmt(double value) {
        // Two decimals with grouping separators from the default locale, so 1234567.891 becomes
        // "1,234,567.89" in English locales.
        return String.format("%,.2f", value);
    }

    /**
     * Returns one message per rule broken; an empty list means the config passed. The caller
     * counts each message as an issue.
     */
    private static List<String> validateConfig(RenroriaConfig cfg) {
        List<String> issues = new ArrayList<>();
        if (cfg.getStartingBalance() < 0) {
            issues.add("StartingBalance is negative: " + cfg.getStartingBalance());
        }
        if (cfg.getMaxBalance() <= 0) {
            issues.add("MaxBalance is zero or negative: " + cfg.getMaxBalance());
        }
        // Checked independently of the two rules above, so one value such as a starting balance of
        // 50 with a max of 0 can produce two messages.
        if (cfg.getStartingBalance() > cfg.getMaxBalance()) {
            issues.add("StartingBalance exceeds MaxBalance: " + cfg.getStartingBalance() + " > " + cfg.getMaxBalance());
        }
        // The fee must be a fraction from 0 to 1 inclusive, matching the percent display in the
        // config section.
        if (cfg.getTransferFee() < 0 || cfg.getTransferFee() > 1.0) {
            issues.add("TransferFee out of range [0,1]: " + cfg.getTransferFee());
        }
        if (cfg.getMinimumTransaction() < 0) {
            issues.add("MinimumTransaction is negative: " + cfg.getMinimumTransaction());
        }
        if (cfg.getRateLimitBurst() <= 0) {
            issues.add("RateLimitBurst is zero or negative: " + cfg.getRateLimitBurst());
        }
        if (cfg.getRateLimitRefill() <= 0) {
            issues.add("RateLimitRefill is zero or negative: " + cfg.getRateLimitRefill());
        }
        // Values below 10 seconds are flagged; 10 itself passes.
        if (cfg.getAutoSaveInterval() < 10) {
            issues.add("AutoSaveInterval too low (< 10s): " + cfg.getAutoSaveInterval());
        }
        if (cfg.getLedgerRetentionDays() < 1) {
            issues.add("LedgerRetentionDays is < 1: " + cfg.getLedgerRetentionDays());
        }
        if (cfg.getDecimalPlaces() < 0 || cfg.getDecimalPlaces() > 10) {
            issues.add("DecimalPlaces out of range [0,10]: " + cfg.getDecimalPlaces());
        }
        return issues;
    }

    private static String checkPluginPresence(String pluginId) {
        try {
            PluginIdentifier identifier = PluginIdentifier.fromString(pluginId);
            // The wildcard range accepts any installed version, so only presence is tested.
            SemverRange range = SemverRange.WILDCARD;
            boolean present = HytaleServer.get()
                    .getPluginManager()
                    .hasPlugin(identifier, range);
            return present ? "INSTALLED" : "NOT INSTALLED";
        } catch (Exception e) {
            return "CHECK FAILED";
        }
    }

    private static String saveReport(String content, String filename) {
        try {
            File dir = REPORTS_DIR.toFile();
            // Missing parent directories are created on first use; the result of mkdirs is not
            // checked, and a failure shows up when the file is opened.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, filename);
            // FileWriter truncates an existing file of the same name, and try-with-resources
            // closes the writer even when print fails.
            try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
                pw.print(content);
            }
            return file.getPath();
        } catch (IOException e) {
            Main.getInstance().getLogger().at(Level.WARNING)
                    .log("Failed to save report: %s", e.getMessage());
            // Returning null tells generate that saving failed; the warning is logged through the
            // plugin logger.
            return null;
        }
    }
}
