/*
 * The plug-in class that the Hytale server loads. Setup builds the configured storage provider,
 * initializes it and composes the economy runtime around it with its hooks, then registers the
 * commands and the player connect and disconnect handlers, and creates the placeholder manager.
 * Start schedules the auto-save and registers the economy with VaultUnlocked and Cassaforte when
 * the host reports them present. Shutdown unregisters from VaultUnlocked and the
 * placeholder bridges and shuts the runtime down, whose storage writes back what it keeps.
 */
package com.renroria;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.Config;
import com.renroria.commands.EcoAdminCommand;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.BalanceService;
import com.renroria.economy.EconomyQueryService;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.IdempotencyHasher;
import com.renroria.economy.MigrationGate;
import com.renroria.economy.PlayerLockManager;
import com.renroria.economy.TransactionLogger;
import com.renroria.economy.TransferService;
import com.renroria.economy.hooks.ConservationCheckHook;
import com.renroria.economy.hooks.EventBusHook;
import com.renroria.economy.hooks.HudUpdateHook;
import com.renroria.economy.hooks.PostOperationChain;
import com.renroria.economy.hooks.TransactionLogHook;
import com.renroria.lib.cassaforte.CassaforteSetup;
import com.renroria.lib.placeholder.PlaceholderManager;
import com.renroria.lib.vaultunlocked.VaultUnlockedPlugin;
import com.renroria.security.SecurityLogger;
import com.renroria.storage.H2StorageProvider;
import com.renroria.storage.MySQLStorageProvider;
import com.renroria.storage.JsonStorageProvider;
import com.renroria.storage.MongoDBStorageProvider;
import com.renroria.storage.StorageProvider;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.systems.BalanceHudSystem;
import com.renroria.test.EcoTestCommand;
import com.renroria.util.PerformanceMonitor;
import com.renroria.util.PlayerNameService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The plug-in's single instance, reachable from commands and hooks through getInstance; all
 * economy state hangs off economyRuntime, which exists only once setup has run.
 */
public class Main extends JavaPlugin {

    /**
     * Assigned in the constructor, so it is ready before setup and start read it; static so that
     * commands and the config's users can reach the settings as Main.CONFIG without a Main
     * reference.
     */
    public static Config<RenroriaConfig> CONFIG;

    /**
     * Volatile so that threads other than the loading one see the reference written by the
     * constructor.
     */
    private static volatile Main instance;

    /**
     * A java.util.logging logger, shared by the hook chain, the lock manager and the runtime; it
     * is separate from the host's getLogger, which reports setup, start and shutdown.
     */
    private final Logger economyLogger = Logger.getLogger("Renroria");
    /**
     * Null until setup assigns it; getActiveStorage and shutdown check for that, and the
     * conservation hook reads it lazily through a supplier.
     */
    private EconomyRuntime economyRuntime;
    /**
     * Created in start, so it is still null if the plug-in shuts down before starting; shutdown
     * checks for that.
     */
    private ScheduledExecutorService autoSaveScheduler;
    private PlaceholderManager placeholderManager;

    /**
     * withConfig registers the settings under the name RenroriaConfig with their codec; every
     * later CONFIG.get hands back the decoded RenroriaConfig.
     */
    public Main(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
        CONFIG = withConfig("RenroriaConfig", RenroriaConfig.CODEC);
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        RenroriaConfig config = CONFIG.get();
        // join blocks setup until the provider is ready, so the runtime is never built on a store
        // that is still opening; a failed initialize surfaces here as a CompletionException and
        // aborts setup.
        StorageProvider storage = createStorage(config.getStorageProvider());
        storage.initialize().join();
        getLogger().at(Level.INFO).log("Storage provider: %s", storage.getName());

        SecurityLogger securityLogger = SecurityLogger.start();
        // The hooks are handed to the chain in this list order. ConservationCheckHook gets a
        // supplier, not the storage, because economyRuntime is still null here and only assigned
        // below; the lambda reads the field each time it is called, so it also follows a storage
        // switch.
        PostOperationChain hooks = new PostOperationChain(List.of(
                new EventBusHook(),
                new HudUpdateHook(),
                new TransactionLogHook(TransactionLogger.getInstance(), PlayerNameService.getInstance()),
                new ConservationCheckHook(() -> economyRuntime.getEconomyStorage(), securityLogger.getLogger())),
                economyLogger);
        // The provider must also implement EconomyStorage; one that does not fails this cast with
        // ClassCastException.
        economyRuntime = new EconomyRuntime((EconomyStorage) storage, new MigrationGate(),
                new PlayerLockManager(economyLogger), hooks, new IdempotencyHasher(), config, economyLogger);

        getCommandRegistry().registerCommand(new EcoAdminCommand());
        getCommandRegistry().registerCommand(new EcoTestCommand());
        // On connect, the name is remembered first, then the account is created, blocking until it
        // exists, and only then is the HUD shown, so the HUD always has an account whose balance
        // it can show.
        getEventRegistry().register(PlayerConnectEvent.class, event -> onPlayerConnect(event.getPlayerRef()));
        // Drops only the HUD state kept for that UUID; the account and its balance stay.
        getEventRegistry().register(PlayerDisconnectEvent.class,
                event -> BalanceHudSystem.removePlayer(event.getPlayerRef().getUuid()));
        placeholderManager = new PlaceholderManager();
        getLogger().at(Level.INFO).log("Renroria set up");
    }

    @Override
    protected void start() {
        // Seconds, used both as the first delay and as the pause between runs: with 300, the first
        // save comes five minutes after start and each later one five minutes after the previous
        // one ends. scheduleWithFixedDelay rejects zero or less with IllegalArgumentException.
        int interval = CONFIG.get().getAutoSaveInterval();
        // A daemon thread, so a pending save never keeps the JVM alive on its own.
        autoSaveScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Renroria-AutoSave");
            thread.setDaemon(true);
            return thread;
        });
        // A fixed delay rather than a fixed rate, so a slow save is never overlapped by the next
        // one.
        autoSaveScheduler.scheduleWithFixedDelay(this::autoSave, interval, interval, TimeUnit.SECONDS);
        // Runs once per start, on the provider the runtime is using now.
        getActiveStorage().purgeOldLedger(CONFIG.get().getLedgerRetentionDays());
        // The integrations are registered only when the host reports the other plug-in loaded, in
        // any version.
        if (isPluginPresent("TheNewEconomy:VaultUnlocked")) {
            VaultUnlockedPlugin.setup(getLogger());
        }
        if (isPluginPresent("com.cassaforte:Cassaforte")) {
            CassaforteSetup.setup(getLogger());
        }
        PerformanceMonitor.start();
        getLogger().at(Level.INFO).log("Renroria started (auto-save every %ds)", interval);
    }

    @Override
    protected void shutdown() {
        // shutdownNow interrupts a running save and drops the queued one; the scheduler stops
        // before the runtime shuts down, so no auto-save reaches a closed store.
        if (autoSaveScheduler != null) {
            autoSaveScheduler.shutdownNow();
        }
        VaultUnlockedPlugin.shutdown(getLogger());
        if (placeholderManager != null) {
            placeholderManager.unregisterAll();
        }
        PerformanceMonitor.stop();
        // Null when setup failed before the runtime was built.
        if (economyRuntime != null) {
            economyRuntime.shutdown();
        }
        getLogger().at(Level.INFO).log("Renroria shut down");
    }

    /** Builds the provider that the StorageProvider setting names; h2 when it names none known. */
    private static StorageProvider createStorage(String name) {
        // Lower-cased with Locale.ROOT, so the match does not depend on the server's locale:
        // "MySQL" becomes "mysql" and picks MySQL, while "sqlite" or any other name falls through
        // to H2.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "mysql" -> new MySQLStorageProvider();
            case "json" -> new JsonStorageProvider();
            case "mongodb" -> new MongoDBStorageProvider();
            default -> new H2StorageProvider();
        };
    }

    private void onPlayerConnect(PlayerRef playerRef) {
        PlayerNameService.getInstance().remember(playerRef.getUuid(), playerRef.getUsername());
        economyRuntime.ensureAccount(playerRef.getUuid()).join();
        BalanceHudSystem.onPlayerJoin(playerRef);
    }

    /**
     * SemverRange.WILDCARD accepts any installed version of the plug-in.
     */
    private static boolean isPluginPresent(String id) {
        return HytaleServer.get().getPluginManager().hasPlugin(PluginIdentifier.fromString(id), SemverRange.WILDCARD);
    }

    /**
     * Flushes the active provider: a save with no balances writes what the provider keeps. Each
     * operation has already committed the cached balances, and saving copies of them could undo
     * an operation that commits meanwhile.
     */
    private void autoSave() {
        // A new empty map on each run, so the provider is never handed balances that it could
        // overwrite its own with.
        getActiveStorage().saveAllSync(new HashMap<>());
    }

    public EconomyRuntime getEconomyRuntime() {
        return economyRuntime;
    }

    /** The runtime's current storage provider, which changes when storage is switched. */
    public StorageProvider getActiveStorage() {
        // Asks the runtime each time instead of caching the value, so callers see a switched
        // provider at once; null before setup.
        return economyRuntime != null ? economyRuntime.getStorageProvider() : null;
    }

    /**
     * These three delegate to the runtime and need setup to have built it first.
     */
    public EconomyQueryService getEconomyQueries() {
        return economyRuntime.queries();
    }

    public BalanceService getBalanceOperations() {
        return economyRuntime.balanceOperations();
    }

    public TransferService getTransferOperations() {
        return economyRuntime.transferOperations();
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }
}
