/*
 * Copies every player balance from the active storage provider into another provider (h2, mysql or
 * mongodb) on a background thread, and can make the copy the active storage. Only one migrate call
 * runs at a time: it claims the state field by moving it from IDLE to LOADING, advances it through
 * SAVING and SWITCHING as work proceeds, and always returns it to IDLE when the task ends. Callers
 * follow progress through the optional callback or getState. They read the final outcome from the
 * returned future or from lastResult, which still holds the outcome after the state resets.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.PlayerBalance;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

    public class EcoMigrationEngine {

        public enum State { IDLE, LOADING, SAVING, SWITCHING, DONE, FAILED }

        public record MigrationResult(
                boolean success,
                String fromProvider,
                String toProvider,
                int playerCount,
                long elapsedMs,
                String error
        ) {
            /**
             * Formats a one-line summary, e.g. "h2 >> mysql | 120 players | 850ms | OK" on success
             * or "FAIL: h2 >> mysql | <error>" otherwise.
             */
            public String toDisplayLine() {
                if (success) {
                    return String.format("%s >> %s | %d players | %dms | OK",
                            fromProvider, toProvider, playerCount, elapsedMs);
                } else {
                    return String.format("FAIL: %s >> %s | %s",
                            fromProvider, toProvider, error);
                }
            }
        }

        /**
         * Blocks overlapping migrations; only migrate's compare-and-set from IDLE can start one.
         */
        private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
        /**
         * Volatile so a result written by the worker thread is visible to callers polling from
         * other threads; both the success path and fail write it.
         */
        private volatile MigrationResult lastResult;

        public State getState() {
            return state.get();
        }

        public MigrationResult getLastResult() {
            return lastResult;
        }

        /**
         * Lists the supported provider ids other than the active one, compared case-insensitively;
         * with mysql active this yields [h2, mongodb].
         */
        public static List<String> getAvailableTargets() {
            String current = Main.getInstance().getActiveStorage().getName().toLowerCase();
            return List.of("h2", "mysql", "mongodb").stream()
                    .filter(n -> !n.equalsIgnoreCase(current))
                    .toList();
        }


        public CompletableFuture<MigrationResult> migrate(String targetId, boolean switchAfter, Consumer<State> onProgress) {
            // When another migration owns the state, this returns an already-completed failure
            // without touching state or lastResult; the from name is empty because the source is
            // never looked up.
            if (!state.compareAndSet(State.IDLE, State.LOADING)) {
                return CompletableFuture.completedFuture(new MigrationResult(
                        false, "", targetId, 0, 0, "Migration already in progress"));
            }

            // No executor is passed, so the work runs on the common fork-join pool.
            return CompletableFuture.supplyAsync(() -> {
                long startTime = System.currentTimeMillis();
                EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
                StorageProvider source = runtime.getStorageProvider();
                String fromName = source.getName();

                try {
                    // 1. Acquire migration lock
                    notifyProgress(onProgress, State.LOADING);
                    // The lock is taken before any data is read; if it cannot be acquired nothing
                    // has been read and there is nothing to release.
                    if (!runtime.acquireMigrationLock()) {
                        return fail(fromName, targetId, startTime, "Could not acquire migration lock (timeout 30s)");
                    }

                    // Tracks whether this task still owns the lock, so the success path and the
                    // finally block never both release it.
                    boolean lockHeld = true;
                    try {
                        // 2. Load all data from source
                        Map<UUID, PlayerBalance> allData = source.loadAll().get(30, TimeUnit.SECONDS);
                        // A null or empty source aborts before any target is created, so nothing
                        // is written anywhere.
                        if (allData == null || allData.isEmpty()) {
                            return fail(fromName, targetId, startTime, "Source has no data to migrate");
                        }

                        // 3. Create and init target
                        notifyProgress(onProgress, State.SAVING);
                        // The target is built only after the load, so an unknown id is reported
                        // only after the source has been fully read.
                        StorageProvider target = buildProvider(targetId);
                        if (target == null) {
                            return fail(fromName, targetId, startTime, "Unknown provider: " + targetId);
                        }

                        // A target that fails to open or take the data is closed before the
                        // failure is reported, so its connections are not left open.
                        try {
                            target.initialize().get(15, TimeUnit.SECONDS);

                            // 4. Save all data to target
                            target.saveAll(allData).get(60, TimeUnit.SECONDS);
                        } catch (Exception targetFailure) {
                            target.shutdown();
                            throw targetFailure;
                        }

                        // 5. Switch if requested
                        if (switchAfter) {
                            notifyProgress(onProgress, State.SWITCHING);
                            // The target becomes active before the old source is shut down; a
                            // failure closing the source is only logged, and the migration still
                            // counts as successful.
                            runtime.replaceStorage(target);
                            try { source.shutdown().get(10, TimeUnit.SECONDS); }
                            catch (Exception sourceShutdownError) {
                                Main.getInstance().getLogger().at(Level.WARNING).log(
                                        "Migration switched to %s but could not close %s: %s",
                                        target.getName(), fromName, sourceShutdownError.getMessage());
                            }
                        } else {
                            // Without a switch the target was only a copy destination, so it is
                            // closed here.
                            target.shutdown().get(10, TimeUnit.SECONDS);
                        }

                        // Released before the result is built, so DONE is reported with the lock
                        // already free.
                        runtime.releaseMigrationLock();
                        lockHeld = false;

                        // The to name is the target's own getName after a switch and the caller's
                        // targetId otherwise; playerCount is the number of loaded entries.
                        MigrationResult result = new MigrationResult(true, fromName,
                                switchAfter ? target.getName() : targetId,
                                allData.size(), System.currentTimeMillis() - startTime, null);
                        lastResult = result;
                        notifyProgress(onProgress, State.DONE);
                        return result;

                    } finally {
                        // Release only if not already released on the success path
                        if (lockHeld) {
                            runtime.releaseMigrationLock();
                        }
                    }

                } catch (Exception e) {
                    // getMessage may be null, in which case the text "null" appears in the log and
                    // the error string.
                    Main.getInstance().getLogger().at(Level.SEVERE).log("Migration failed: %s", e.getMessage());
                    return fail(fromName, targetId, startTime, e.getClass().getSimpleName() + ": " + e.getMessage());
                } finally {
                    // Because of this reset, DONE is visible only briefly; the outcome lasts in
                    // lastResult and the future.
                    state.set(State.IDLE);
                }
            });
        }

        /**
         * Records and returns a failure with the time elapsed since start; it also resets state,
         * and the outer finally does the same again.
         */
        private MigrationResult fail(String from, String to, long start, String error) {
            MigrationResult result = new MigrationResult(false, from, to, 0, System.currentTimeMillis() - start, error);
            lastResult = result;
            state.set(State.IDLE);
            return result;
        }

        /**
         * State is updated before the callback runs, and any exception from the callback is
         * swallowed so a listener cannot abort the migration.
         */
        private void notifyProgress(Consumer<State> onProgress, State newState) {
            state.set(newState);
            if (onProgress != null) try { onProgress.accept(newState); } catch (Exception ignored) {}
        }

        /**
         * Maps an id to a fresh, uninitialised provider, ignoring case; any other id yields null,
         * which migrate turns into an "Unknown provider" failure.
         */
        private StorageProvider buildProvider(String name) {
            return switch (name.toLowerCase()) {
                case "h2" -> new H2StorageProvider();
                case "mysql" -> new MySQLStorageProvider();
                case "mongodb" -> new MongoDBStorageProvider();
                default -> null;
            };
        }
    }
