/*
 * Switches the economy's active storage backend while holding EconomyRuntime's migration lock.
 * switchTo flushes the current provider, then builds and initialises the named replacement and
 * hands it to replaceStorage. It then closes the old provider and counts rows with a load. Every
 * path, success or failure, produces a SwitchResult that is also kept in lastResult for later
 * display.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;
import com.renroria.storage.H2StorageProvider;
import com.renroria.storage.JsonStorageProvider;
import com.renroria.storage.MongoDBStorageProvider;
import com.renroria.storage.MySQLStorageProvider;
import com.renroria.storage.StorageProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Manages live storage provider switching at runtime.
 *
 * Holds EconomyRuntime's migration lock for the duration of the switch.
 */
public class EcoTestDbSwitcher {

    // =========================================================================
    // Switch Result
    // =========================================================================

    public record SwitchResult(
        boolean success,
        String fromProvider,
        String toProvider,
        long elapsedMs,
        int rowsLoaded,
        String errorMessage
    ) {
        /**
         * Formats the outcome as one UI line, e.g. "OK: h2 >> mysql | 120ms | 35 rows loaded";
         * failures show the error message in place of the timing and row count.
         */
        public String toDisplayLine() {
            if (success) {
                return String.format("OK: %s >> %s | %dms | %d rows loaded",
                    fromProvider, toProvider, elapsedMs, rowsLoaded);
            } else {
                return String.format("FAIL: %s >> %s | %s",
                    fromProvider, toProvider, errorMessage);
            }
        }
    }

    /**
     * Volatile so a reader on another thread sees the most recent result; it is null until the
     * first switchTo call.
     */
    private volatile SwitchResult lastResult;

    public SwitchResult getLastResult() { return lastResult; }

    // =========================================================================
    // Switch Execution
    // =========================================================================

    /**
     * Switch to the target provider synchronously.
     *
     * @param targetName "h2", "mysql", "json", "mongodb" (case-insensitive)
     * @return SwitchResult describing the outcome
     */
    public SwitchResult switchTo(String targetName) {
        long start = System.currentTimeMillis();

        EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
        String oldName = "unknown";

        // Hold the migration lock for the whole switch.
        boolean locked = runtime.acquireMigrationLock();
        // This return happens before the try begins, so the finally never releases a lock that was
        // not acquired; the from-name here is read without the lock.
        if (!locked) {
            StorageProvider activeStorage = runtime.getStorageProvider();
            String activeName = activeStorage != null ? activeStorage.getName() : "unknown";
            lastResult = new SwitchResult(false, activeName, targetName,
                System.currentTimeMillis() - start, 0,
                "Could not acquire migration lock (timeout 30s)");
            return lastResult;
        }

        try {
            StorageProvider oldStorage = runtime.getStorageProvider();
            // Compared case-insensitively with targetName below, so "H2" matches a provider named
            // "h2". That case reports success with zero rows and skips both the flush and the
            // rebuild.
            oldName = oldStorage.getName();

            // Same-provider short-circuit.
            if (oldName.equalsIgnoreCase(targetName)) {
                lastResult = new SwitchResult(true, oldName, targetName,
                    System.currentTimeMillis() - start, 0,
                    "Already using " + targetName);
                return lastResult;
            }

            // Flush the outgoing provider before swapping.
            oldStorage.saveAllSync(new HashMap<>());

            // Construct the replacement provider.
            StorageProvider newStorage = buildProvider(targetName);
            // buildProvider returns null for names outside the four accepted ones; by now the old
            // provider has been flushed but is still active.
            if (newStorage == null) {
                lastResult = new SwitchResult(false, oldName, targetName,
                    System.currentTimeMillis() - start, 0,
                    "Unknown provider: " + targetName);
                return lastResult;
            }

            // Initialise but do not activate yet; a provider that fails to open is closed before
            // the failure is reported.
            try {
                newStorage.initialize().get(15, TimeUnit.SECONDS);
            } catch (Exception initFailure) {
                newStorage.shutdown();
                throw initFailure;
            }

            // Swap the provider for future resolves.
            runtime.replaceStorage(newStorage);
            // The old provider is closed only after replaceStorage. An initialize failure or
            // 15-second timeout jumps to the outer catch before the swap, so the runtime keeps the
            // old provider. A failure to close is only logged and does not turn the switch into a
            // failure.
            try {
                oldStorage.shutdown().get(10, TimeUnit.SECONDS);
            } catch (Exception shutdownFailure) {
                Main.getInstance().getLogger().at(Level.WARNING).log(
                    "Test storage switch moved to %s but could not close %s: %s",
                    newStorage.getName(), oldName, shutdownFailure.getMessage());
            }

            // Verify connectivity with a load and record the row count.
            int rowsLoaded = 0;
            // Any load error or timeout leaves rowsLoaded at 0 but still reports success, because
            // the new provider is already in place.
            try {
                Map<?, ?> loaded = newStorage.loadAll().get(10, TimeUnit.SECONDS);
                rowsLoaded = loaded != null ? loaded.size() : 0;
            } catch (Exception ignored) {
                // Row count is best-effort after the provider is already active.
            }

            // The to-name comes from the new provider itself, whereas failure results echo
            // targetName as given.
            lastResult = new SwitchResult(true, oldName, newStorage.getName(),
                System.currentTimeMillis() - start, rowsLoaded, null);
            return lastResult;

        } catch (Exception ex) {
            // Any exception from the flush, construction or initialisation lands here; the message
            // joins the exception's simple class name and its message text.
            lastResult = new SwitchResult(false, oldName, targetName,
                System.currentTimeMillis() - start, 0,
                ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return lastResult;

        } finally {
            // Runs on every exit from the try, including the same-provider and unknown-name
            // returns, so each successful acquire is released exactly once.
            runtime.releaseMigrationLock();
        }
    }

    // =========================================================================
    // Provider Construction
    // =========================================================================

    private StorageProvider buildProvider(String name) {
        // Lower-cases the name so matching ignores case; an unknown name gives null, which
        // switchTo reports as a failed switch.
        return switch (name.toLowerCase()) {
            case "h2"      -> new H2StorageProvider();
            case "mysql"   -> new MySQLStorageProvider();
            case "json"    -> new JsonStorageProvider();
            case "mongodb" -> new MongoDBStorageProvider();
            default        -> null;
        };
    }

    // =========================================================================
    // Info
    // =========================================================================

    /** Returns a one-line summary of the current provider and its capabilities. */
    public String currentProviderSummary() {
        // Reads the provider through Main.getActiveStorage rather than the runtime, producing e.g.
        // "h2 | Ledger: YES | Multiserver: NO".
        StorageProvider storage = Main.getInstance().getActiveStorage();
        return String.format("%s | Ledger: %s | Multiserver: %s",
            storage.getName(),
            storage.hasLedgerSupport() ? "YES" : "NO",
            storage.isMultiServerSafe() ? "YES" : "NO");
    }

    /** Returns the supported provider names in display order. */
    public static String[] availableProviders() {
        return new String[]{ "h2", "mysql", "json", "mongodb" };
    }
}
