/*
 * Drives a timed load test against the economy services. startRun seeds twenty sandbox accounts
 * and starts one pool thread per worker. Each worker repeatedly runs its profile's mix of
 * deposits, withdrawals or transfers, pausing for a profile-specific time between ops. Every op
 * feeds the shared LiveMetrics counters and minimum-balance tracker, which the UI may read
 * mid-run. A daemon monitor thread or stopRun then calls finishRun, where the running flag's
 * compare-and-set lets only one caller build the StressRunRecord and append it to the bounded
 * history.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.economy.BalanceService;
import com.renroria.economy.EconomyQueryService;
import com.renroria.economy.TransferResult;
import com.renroria.economy.TransferService;
import com.renroria.storage.StorageProvider;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stress test engine.
 *
 * <p>Runs the selected player profiles concurrently on sandbox accounts, each with a
 * configurable worker count, for a set duration; tracks op failures, the lowest
 * balance seen and, where the backend supports it, the conservation anomaly.</p>
 *
 * <p>Runs are gated behind {@link #running} (AtomicBoolean) so only one
 * run can be active at a time. {@link #stopRun} ends the current run early.</p>
 */
public class EcoTestStressEngine {

    // =========================================================================
    // Public API types
    // =========================================================================

    public enum Profile {
        WHALE, TRADER, GRINDER, RAIDER, IDLE, LAUNDERER, NEW_PLAYER;

        /** Display/DB label: lowercase enum name, e.g. "new_player". */
        public String label() { return name().toLowerCase(); }

        /** UI id: camelCase form of the name, e.g. "newPlayer", "whale". */
        public String uiId() {
            // Splits on underscores and capitalises the first letter of each later part:
            // NEW_PLAYER gives "new" and "player", joined as "newPlayer"; single-word names come
            // back unchanged in lowercase.
            String s = name().toLowerCase();
            String[] parts = s.split("_");
            StringBuilder sb = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                sb.append(Character.toUpperCase(parts[i].charAt(0)));
                sb.append(parts[i].substring(1));
            }
            return sb.toString();
        }
    }

    public record StressConfig(
        Set<Profile> profiles,
        int workersPerProfile,
        int durationSeconds,
        boolean bypassRateLimit
    ) {}

    // =========================================================================
    // Live metrics — thread-safe, read by the UI at any time
    // =========================================================================

    public static class LiveMetrics {
        /**
         * Both counters are shared by all workers; totalFails counts ops that returned false as
         * well as ops that threw inside workerLoop.
         */
        public final AtomicLong  totalOps  = new AtomicLong(0);
        public final AtomicLong  totalFails = new AtomicLong(0);
        // Min balance seen across all ops, stored as bits to avoid atomic-double boxing
        private final AtomicLong minBalBits = new AtomicLong(
            Double.doubleToLongBits(Double.MAX_VALUE)
        );

        public void recordOp(boolean success) {
            totalOps.incrementAndGet();
            if (!success) totalFails.incrementAndGet();
        }

        /**
         * Lock-free minimum: the loop stops once the stored value is already at or below bal,
         * otherwise it retries compareAndSet until it wins. Starting from MAX_VALUE, a first
         * balance of 100 replaces it and a later 80 replaces that, while a later 120 leaves 80 in
         * place.
         */
        public void recordBalance(double bal) {
            long newBits = Double.doubleToLongBits(bal);
            long cur;
            do { cur = minBalBits.get(); }
            while (!(Double.longBitsToDouble(cur) <= bal) && !minBalBits.compareAndSet(cur, newBits));
        }

        /**
         * A run that recorded no balances reports Double.MAX_VALUE here.
         */
        public double getMinBalance() {
            return Double.longBitsToDouble(minBalBits.get());
        }
    }

    // =========================================================================
    // State
    // =========================================================================

    /** Number of sandbox UUIDs seeded before any run starts. */
    private final int SANDBOX_COUNT = 20;

    private volatile Instant runStart;
    private volatile StressConfig currentConfig;
    private volatile ExecutorService workers;
    /**
     * The single gate for a run: startRun flips it from false to true and finishRun from true to
     * false. Overlapping starts are therefore ignored, and the record is built once even if
     * stopRun and the monitor race.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile LiveMetrics liveMetrics;

    // Rolling history (max 20 runs)
    private static final int MAX_HISTORY = 20;
    /**
     * Guarded by synchronizing on the deque itself; finishRun drops the oldest entry once twenty
     * are held.
     */
    private final Deque<StressRunRecord> history = new ArrayDeque<>(MAX_HISTORY);

    public boolean isRunning() { return running.get(); }
    public LiveMetrics getLiveMetrics() { return liveMetrics; }

    // =========================================================================
    // Run control
    // =========================================================================

    /**
     * Start a stress run. Non-blocking — spawns a daemon monitor thread
     * that finishes the run after the configured duration and then calls onUpdate. Holds the
     * engine's lock, so a new run waits until finishRun has built the last run's record.
     */
    public synchronized void startRun(StressConfig config, Runnable onUpdate) {
        // Returns silently while a run is active; the config, start time and metrics are replaced
        // only after this flag is won.
        if (!running.compareAndSet(false, true)) return;
        this.currentConfig = config;
        this.runStart = Instant.now();
        LiveMetrics metrics = new LiveMetrics();
        this.liveMetrics = metrics;

        // One thread per worker, e.g. 3 profiles with 4 workers each gives 12 threads, because
        // every worker loop holds its thread for the whole run; daemon threads do not keep the JVM
        // alive.
        int totalWorkers = config.profiles.size() * config.workersPerProfile;
        workers = Executors.newFixedThreadPool(totalWorkers, r -> {
            Thread t = new Thread(r, "EcoStress");
            t.setDaemon(true);
            return t;
        });

        // Pre-seed sandbox accounts so no profile hits a 0-value ceiling on startup
        preSeedSandboxAccounts();

        for (Profile p : config.profiles) {
            for (int i = 0; i < config.workersPerProfile; i++) {
                final int workerIdx = i;
                workers.submit(() -> workerLoop(p, workerIdx, config.durationSeconds, onUpdate));
            }
        }

        // Monitor thread
        Thread monitor = new Thread(() -> {
            // An interrupt ends the sleep early and still finishes the run; after stopRun, this
            // timer finds its run over (no run, or another run's metrics) and does nothing. The
            // check holds the engine's lock, so no new run can start between it and finishRun.
            try { Thread.sleep(config.durationSeconds * 1000L); } catch (InterruptedException ignored) {}
            synchronized (EcoTestStressEngine.this) { if (liveMetrics == metrics) finishRun(onUpdate); }
        }, "EcoStress-Monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    public void stopRun(Runnable onUpdate) {
        if (running.get()) finishRun(onUpdate);
    }

    public List<StressRunRecord> getHistory() {
        synchronized (history) { return new ArrayList<>(history); }
    }

    // =========================================================================
    // Sandbox identity and pre-seeding
    // =========================================================================

    private UUID sandboxUuid(int idx) {
        // Name-based UUIDs map index i to the same account on every run and restart, so seeding
        // and ops always address the same twenty accounts.
        return UUID.nameUUIDFromBytes(("eco_stress_" + idx).getBytes());
    }

    private void preSeedSandboxAccounts() {
        BalanceService balanceOperations = Main.getInstance().getBalanceOperations();
        // Balances are set, not added to, so every run starts from the configured starting balance
        // plus 50,000, e.g. 1,000 becomes 51,000.
        double startBal = Main.CONFIG.get().getStartingBalance();
        for (int i = 0; i < SANDBOX_COUNT; i++) {
            // Give each sandbox account plenty of headroom so Raider / Trader
            // cannot immediately hit a zero-balance ceiling
            balanceOperations.setBalance(sandboxUuid(i), startBal + 50_000.0, "EcoStress seed");
        }
    }

    // =========================================================================
    // Per-profile worker loop
    // =========================================================================

    private void workerLoop(Profile profile, int workerIdx, int durationSec, Runnable onUpdate) {
        BalanceService balanceOperations = Main.getInstance().getBalanceOperations();
        TransferService transferOperations = Main.getInstance().getTransferOperations();
        EconomyQueryService queries = Main.getInstance().getEconomyQueries();
        // Seeded from ordinal and worker index, e.g. TRADER worker 2 uses 1*31+2 = 33, so a given
        // worker draws the same amounts and choices on every run.
        Random rng = new Random(profile.ordinal() * 31L + workerIdx);
        // Each worker also checks its own deadline, counted from when it begins; the loop ends at
        // whichever comes first, that deadline or running turning false.
        long endTime = System.currentTimeMillis() + durationSec * 1000L;

        while (running.get() && System.currentTimeMillis() < endTime) {
            try {
                doProfileOp(profile, balanceOperations, transferOperations, queries, rng);
                // Sleep between ops according to the profile's cooldown
                long sleepMs = profileCooldown(profile, rng);
                // shutdownNow in finishRun interrupts this sleep, which is how long pauses such as
                // IDLE's are cut short.
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception from an op or the balance read counts as a failed op, and
                // the loop continues.
                liveMetrics.recordOp(false);
            }
        }
    }

    private void doProfileOp(Profile profile, BalanceService balanceOperations,
                              TransferService transferOperations, EconomyQueryService queries,
                              Random rng) {
        int idxA = rng.nextInt(SANDBOX_COUNT);
        // An offset of 1 to 19 from idxA, modulo 20, always picks a different account: idxA 19
        // with a draw of 0 gives (19+1+0)%20 = 0.
        int idxB = (idxA + 1 + rng.nextInt(SANDBOX_COUNT - 1)) % SANDBOX_COUNT;
        UUID uuidA = sandboxUuid(idxA);
        UUID uuidB = sandboxUuid(idxB);

        boolean succeeded = switch (profile) {

            // Large deposits and cross-account transfers.
            case WHALE -> {
                double amount = 5000 + rng.nextDouble() * 45000;
                yield rng.nextBoolean()
                    ? balanceOperations.deposit(uuidA, amount, "EcoStress whale deposit")
                    : transferOperations.transfer(uuidA, uuidB, amount / 2, "EcoStress whale transfer") == TransferResult.SUCCESS;
            }

            // Balanced deposits / withdrawals at moderate amounts.
            case TRADER -> {
                double amount = 100 + rng.nextDouble() * 1900;
                yield rng.nextBoolean()
                    ? balanceOperations.deposit(uuidA, amount, "EcoStress trader deposit")
                    : balanceOperations.withdraw(uuidA, amount / 2, "EcoStress trader withdraw");
            }

            // Small frequent deposits — tests hot-path write throughput.
            case GRINDER -> {
                double amount = 10 + rng.nextDouble() * 190;
                yield balanceOperations.deposit(uuidA, amount, "EcoStress grinder deposit");
            }

            // Fast withdraw + immediate transfer to a second account.
            case RAIDER -> {
                double amount = 50 + rng.nextDouble() * 950;
                boolean withdrawn = balanceOperations.withdraw(uuidA, amount, "EcoStress raider withdraw");
                if (withdrawn) {
                    transferOperations.transfer(uuidA, uuidB, amount / 2, "EcoStress raider launder");
                }
                yield withdrawn;
            }

            // Infrequent large deposit then long sleep (cooldown handled by caller).
            case IDLE -> {
                double amount = 200 + rng.nextDouble() * 800;
                yield balanceOperations.deposit(uuidA, amount, "EcoStress idle burst");
            }

            // Three sequential transfers across three accounts — tests conservation.
            case LAUNDERER -> {
                double amount = 100 + rng.nextDouble() * 400;
                // C is the account after B, or the one after that when it would be A, e.g. A 5
                // and B 4 give C 6, so the last hop is never a self-transfer. Each hop moves a
                // smaller share (100%, 90%, 80%), so if all three succeed A ends 20% of amount down
                // and B and C each end 10% up, leaving the total unchanged.
                int idxC = (idxB + 1) % SANDBOX_COUNT;
                if (idxC == idxA) idxC = (idxC + 1) % SANDBOX_COUNT;
                UUID uuidC = sandboxUuid(idxC);
                boolean t1 = transferOperations.transfer(uuidA, uuidB, amount, "EcoStress launder A>B") == TransferResult.SUCCESS;
                boolean t2 = transferOperations.transfer(uuidB, uuidC, amount * 0.9, "EcoStress launder B>C") == TransferResult.SUCCESS;
                boolean t3 = transferOperations.transfer(uuidC, uuidA, amount * 0.8, "EcoStress launder C>A") == TransferResult.SUCCESS;
                // All three transfers are always attempted; the op counts as a success only if
                // every one returned SUCCESS.
                yield t1 && t2 && t3;
            }

            // Small deposit simulating a new account ramping up.
            case NEW_PLAYER -> {
                double amount = 100 + rng.nextDouble() * 200;
                yield balanceOperations.deposit(uuidA, amount, "EcoStress new_player deposit");
            }
        };

        liveMetrics.recordOp(succeeded);

        // Track lowest balance seen across all sandbox accounts
        double bal = queries.getBalance(uuidA);
        liveMetrics.recordBalance(bal);
    }

    // Cooldown / sleep duration between ops for each profile (ms)
    private long profileCooldown(Profile profile, Random rng) {
        // Pause ranges in milliseconds, e.g. RAIDER 50 to 199 and WHALE 2,000 to 4,999. IDLE skips
        // the pause when its draw is below 10, one chance in ten, and otherwise waits 5,000 to
        // 29,999.
        return switch (profile) {
            case WHALE      -> 2000 + rng.nextInt(3000);
            case TRADER     -> 200  + rng.nextInt(600);
            case GRINDER    -> 100  + rng.nextInt(300);
            case RAIDER     -> 50   + rng.nextInt(150);
            case IDLE       -> rng.nextInt(100) < 10
                               ? 0    // 10% chance of burst (no sleep)
                               : 5000 + rng.nextInt(25000);
            case LAUNDERER  -> 300  + rng.nextInt(300);
            case NEW_PLAYER -> 1000 + rng.nextInt(2000);
        };
    }

    // =========================================================================
    // Finalization
    // =========================================================================

    private synchronized void finishRun(Runnable onUpdate) {
        if (!running.compareAndSet(true, false)) return;

        if (workers != null) {
            // Interrupts sleeping workers and waits up to 3 seconds for them to exit before the
            // counters are read.
            workers.shutdownNow();
            try { workers.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }

        Instant endTime = Instant.now();
        long durationMs = endTime.toEpochMilli() - runStart.toEpochMilli();
        long totalOps = liveMetrics.totalOps.get();
        long totalFails = liveMetrics.totalFails.get();
        // Measured in wall time from start to this point, e.g. 1,200 ops in 60,000 ms gives 20.0
        // ops per second; a zero duration gives 0.
        double opsPerSec = durationMs > 0 ? (totalOps * 1000.0 / durationMs) : 0;
        double minBal = liveMetrics.getMinBalance();

        // Check conservation if backend supports it
        double anomaly = 0.0;
        StorageProvider storage = Main.getInstance().getActiveStorage();
        // Backends without ledger support report 0.0, which StressRunRecord treats as within its
        // 0.01 limit.
        if (storage.hasLedgerSupport()) {
            anomaly = storage.getConservationAnomaly();
        }

        List<String> profileLabels = new ArrayList<>();
        for (Profile p : currentConfig.profiles) profileLabels.add(p.label());

        StressRunRecord record = new StressRunRecord(
            runStart, endTime, profileLabels,
            currentConfig.profiles.size() * currentConfig.workersPerProfile,
            totalOps, totalFails, opsPerSec, minBal, anomaly
        );

        synchronized (history) {
            if (history.size() >= MAX_HISTORY) history.removeFirst();
            history.addLast(record);
        }

        if (onUpdate != null) onUpdate.run();
    }
}
