/*
 * Balances kept in balances.json in the plug-in's data folder: a BalanceStorage encoded through
 * its codec and written with Gson, with the players' last known names ("Names") and the players
 * who hid the HUD ("HudHidden") beside the balances. The whole file is read at initialisation and
 * rewritten on every save. No ledger, and not safe for several servers sharing the file.
 */
package com.renroria.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.ExtraInfo;
import com.renroria.Main;
import com.renroria.economy.BalanceStorage;
import com.renroria.economy.PlayerBalance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Keeps three in-memory maps that together mirror balances.json; open fills them from the file,
 * and every method that changes one of them ends by rewriting the whole file from all three
 * through writeFile.
 */
public class JsonStorageProvider extends LoadedBalanceProvider {

    /**
     * Pretty printing makes each rewrite of the file indented JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What the file holds, by player; copies, never the records handed out. */
    private final Map<UUID, PlayerBalance> stored = new ConcurrentHashMap<>();
    /**
     * Last known name by player, written under "Names" as an object keyed by the UUID string.
     */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /**
     * Players who hid the HUD; a player absent from the set counts as visible, so only hidden
     * players are written.
     */
    private final Set<UUID> hudHidden = ConcurrentHashMap.newKeySet();
    /**
     * Set by open before any other call; writeFile takes its parent folder from it.
     */
    private Path file;

    @Override
    protected void open() throws Exception {
        file = Main.getInstance().getDataDirectory().resolve("balances.json");
        // A missing file leaves all three maps empty, so every player reads as new and loadPlayer
        // creates them at the starting balance.
        if (!Files.exists(file)) {
            return;
        }
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The codec turns the root object into a BalanceStorage; a later record with the same UUID
        // replaces an earlier one in the map.
        for (PlayerBalance balance : BalanceStorage.CODEC.decode(root, new ExtraInfo()).getBalances()) {
            stored.put(balance.getPlayerUuid(), balance);
        }
        // Both extra keys are optional, so a file that holds only balances still opens.
        if (root.has("Names")) {
            root.getAsJsonObject("Names").entrySet()
                    .forEach(entry -> names.put(UUID.fromString(entry.getKey()), entry.getValue().getAsString()));
        }
        if (root.has("HudHidden")) {
            root.getAsJsonArray("HudHidden").forEach(uuid -> hudHidden.add(UUID.fromString(uuid.getAsString())));
        }
    }

    /**
     * Null for a player never written tells LoadedBalanceProvider to create the account.
     */
    @Override
    protected Double read(UUID playerUuid) {
        PlayerBalance balance = stored.get(playerUuid);
        return balance != null ? balance.getBalance() : null;
    }

    @Override
    protected Map<UUID, Double> readAll() {
        Map<UUID, Double> all = new HashMap<>();
        stored.forEach((playerUuid, balance) -> all.put(playerUuid, balance.getBalance()));
        return all;
    }

    /**
     * Each record is copied before it is kept, so the records the adapter changes in place reach
     * the file only through the next write; players not in the map keep what was stored.
     */
    @Override
    protected void write(Map<UUID, PlayerBalance> balances) throws Exception {
        balances.forEach((playerUuid, balance) -> {
            PlayerBalance copy = new PlayerBalance(playerUuid);
            copy.setBalance(balance.getBalance(), balance.getLastReason());
            stored.put(playerUuid, copy);
        });
        // Every call rewrites the whole file, even for one changed player.
        writeFile();
    }

    @Override
    protected void remove(UUID playerUuid) throws Exception {
        // The name and HUD preference go with the balance, so the rewritten file holds nothing
        // more for that UUID.
        stored.remove(playerUuid);
        names.remove(playerUuid);
        hudHidden.remove(playerUuid);
        writeFile();
    }

    /**
     * Nothing to release: writeFile and open each open and close the file within the call.
     */
    @Override
    protected void close() {
    }

    /**
     * Synchronized on the instance, the same monitor the synchronized methods of
     * LoadedBalanceProvider hold, so two rewrites never interleave.
     */
    private synchronized void writeFile() throws Exception {
        // The codec builds the balance part; Names and HudHidden are then added to the same root
        // object, where open looks for them.
        JsonObject root = BalanceStorage.CODEC.encode(
                new BalanceStorage(stored.values().toArray(PlayerBalance[]::new)), new ExtraInfo()).getAsJsonObject();
        JsonObject nameObject = new JsonObject();
        names.forEach((playerUuid, name) -> nameObject.addProperty(playerUuid.toString(), name));
        root.add("Names", nameObject);
        JsonArray hidden = new JsonArray();
        hudHidden.forEach(playerUuid -> hidden.add(playerUuid.toString()));
        root.add("HudHidden", hidden);
        // Creating the folder first lets the first save succeed in a fresh data folder.
        Files.createDirectories(file.getParent());
        // writeString with no options truncates an existing file, so the file is replaced, not
        // appended to.
        Files.writeString(file, GSON.toJson(root));
    }

    @Override
    public String getName() {
        return "JSON";
    }

    @Override
    public int getPlayerCount() {
        // Counts players written at least once, which includes every player loadPlayer has
        // created.
        return stored.size();
    }

    // ==================== Names and HUD preference ====================

    @Override
    public void updatePlayerName(@Nonnull UUID playerUuid, @Nonnull String playerName) {
        // Map.put returns the previous name, so the file is rewritten only for a new or changed
        // name; sending the same name again writes nothing.
        if (!playerName.equals(names.put(playerUuid, playerName))) {
            // call runs the write at once; join hands a failed write back to the caller as a
            // CompletionException.
            call(() -> {
                writeFile();
                return null;
            }).join();
        }
    }

    @Override
    public CompletableFuture<String> getPlayerNameAsync(@Nonnull UUID playerUuid) {
        return CompletableFuture.completedFuture(names.get(playerUuid));
    }

    @Override
    public CompletableFuture<UUID> getPlayerUuidByName(@Nonnull String playerName) {
        // The match ignores case; when several players share a name, which one is returned follows
        // the map's iteration order.
        return CompletableFuture.completedFuture(names.entrySet().stream()
                .filter(entry -> entry.getValue().equalsIgnoreCase(playerName))
                .map(Map.Entry::getKey).findFirst().orElse(null));
    }

    @Override
    public Map<UUID, String> getAllPlayerNamesSync() {
        // A copy, so callers cannot change the kept names.
        return new HashMap<>(names);
    }

    @Override
    public CompletableFuture<Boolean> getHudVisible(@Nonnull UUID playerUuid) {
        // True unless the player hid the HUD, including for players never seen.
        return CompletableFuture.completedFuture(!hudHidden.contains(playerUuid));
    }

    @Override
    public CompletableFuture<Void> setHudVisible(@Nonnull UUID playerUuid, boolean visible) {
        if (visible) {
            hudHidden.remove(playerUuid);
        } else {
            hudHidden.add(playerUuid);
        }
        // The set changes before the write, so a failed write leaves the new preference in memory
        // while the returned future fails.
        return call(() -> {
            writeFile();
            return null;
        });
    }
}
