/*
 * Balances kept in MongoDB, one document per player in the collection <TablePrefix>balances of the
 * configured database (MongoConnectionString, MongoDatabase): _id is the player's UUID, with the
 * balance, the last known name (and its lower-case form for lookups) and the HUD preference. No
 * ledger, and not multi-server safe: balances change in memory and are written back on save.
 */
package com.renroria.storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.renroria.Main;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.PlayerBalance;

import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Follows the same LoadedBalanceProvider contract as the JSON store, but each player is one
 * document and each write sets only its own fields, so balance, name and HUD preference change
 * independently.
 */
public class MongoDBStorageProvider extends LoadedBalanceProvider {

    /**
     * Created by open and closed by close; the collection handle belongs to it.
     */
    private MongoClient client;
    private MongoCollection<Document> players;

    @Override
    protected void open() {
        RenroriaConfig config = Main.CONFIG.get();
        client = MongoClients.create(config.getMongoConnectionString());
        // The collection name is the configured table prefix followed by "balances".
        players = client.getDatabase(config.getMongoDatabase()).getCollection(config.getTablePrefix() + "balances");
    }

    @Override
    protected Double read(UUID playerUuid) {
        Document document = find(playerUuid);
        // A document can exist without a balance, such as one created by updatePlayerName or
        // setHudVisible; the type check makes it read as null, so loadPlayer creates the account
        // at the starting balance.
        return document != null && document.get("balance") instanceof Number balance ? balance.doubleValue() : null;
    }

    @Override
    protected Map<UUID, Double> readAll() {
        Map<UUID, Double> all = new HashMap<>();
        // Only documents holding a balance are read, so name-only documents don't show up as
        // accounts; _id holds the UUID as a string.
        for (Document document : players.find(Filters.exists("balance"))) {
            all.put(UUID.fromString(document.getString("_id")), ((Number) document.get("balance")).doubleValue());
        }
        return all;
    }

    @Override
    protected void write(Map<UUID, PlayerBalance> balances) {
        // An empty map sends no request.
        if (!balances.isEmpty()) {
            // One upsert per player that sets only the balance field, so name and HUD fields stay
            // as they are and a missing document is created.
            players.bulkWrite(balances.entrySet().stream()
                    .map(entry -> new UpdateOneModel<Document>(byId(entry.getKey()),
                            Updates.set("balance", entry.getValue().getBalance()), new UpdateOptions().upsert(true)))
                    .toList());
        }
    }

    @Override
    protected void remove(UUID playerUuid) {
        // Deletes the whole document, name and HUD preference included.
        players.deleteOne(byId(playerUuid));
    }

    @Override
    protected void close() {
        client.close();
    }

    @Override
    public String getName() {
        return "MongoDB";
    }

    @Override
    public int getPlayerCount() {
        // Counts only documents with a balance; the long count is narrowed to int.
        return (int) players.countDocuments(Filters.exists("balance"));
    }

    // ==================== Names and HUD preference ====================

    @Override
    public void updatePlayerName(@Nonnull UUID playerUuid, @Nonnull String playerName) {
        // Upserts, so the name is kept even before the player has a balance; nameKey holds the
        // lower-case form that getPlayerUuidByName matches on.
        players.updateOne(byId(playerUuid), Updates.combine(Updates.set("name", playerName),
                Updates.set("nameKey", playerName.toLowerCase(Locale.ROOT))), new UpdateOptions().upsert(true));
    }

    @Override
    public CompletableFuture<String> getPlayerNameAsync(@Nonnull UUID playerUuid) {
        return call(() -> {
            Document document = find(playerUuid);
            return document != null ? document.getString("name") : null;
        });
    }

    @Override
    public CompletableFuture<UUID> getPlayerUuidByName(@Nonnull String playerName) {
        return call(() -> {
            // Lower-casing with Locale.ROOT on both sides makes the match ignore case the same way
            // whatever the server's locale; first() picks one document when several share the
            // name.
            Document document = players.find(Filters.eq("nameKey", playerName.toLowerCase(Locale.ROOT))).first();
            return document != null ? UUID.fromString(document.getString("_id")) : null;
        });
    }

    @Override
    public Map<UUID, String> getAllPlayerNamesSync() {
        Map<UUID, String> names = new HashMap<>();
        for (Document document : players.find(Filters.exists("name"))) {
            names.put(UUID.fromString(document.getString("_id")), document.getString("name"));
        }
        return names;
    }

    @Override
    public CompletableFuture<Boolean> getHudVisible(@Nonnull UUID playerUuid) {
        return call(() -> {
            Document document = find(playerUuid);
            // A missing document and a document without hudVisible both count as visible.
            return document == null || document.getBoolean("hudVisible", true);
        });
    }

    @Override
    public CompletableFuture<Void> setHudVisible(@Nonnull UUID playerUuid, boolean visible) {
        return call(() -> {
            // Upserts, so hiding the HUD of an unknown player creates a document without a
            // balance.
            players.updateOne(byId(playerUuid), Updates.set("hudVisible", visible), new UpdateOptions().upsert(true));
            return null;
        });
    }

    private Document find(UUID playerUuid) {
        return players.find(byId(playerUuid)).first();
    }

    private static Bson byId(UUID playerUuid) {
        // Every lookup matches _id against the UUID's string form, the same form readAll and the
        // name lookups parse back.
        return Filters.eq("_id", playerUuid.toString());
    }
}
