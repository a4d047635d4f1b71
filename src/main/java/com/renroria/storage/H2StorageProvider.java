/*
 * The default storage: balances kept in an H2 file database in the plug-in's data folder. A
 * missing account is created at the configured starting balance. Balance operations go through a
 * LegacyStorageAdapter over this provider, which changes the loaded records; savePlayer and
 * saveAll write them back.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.spi.DepositRequest;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.OperationResult;
import com.renroria.storage.spi.SetBalanceRequest;
import com.renroria.storage.spi.TransferRequest;
import com.renroria.storage.spi.TransferResult;
import com.renroria.storage.spi.WithdrawRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class H2StorageProvider implements StorageProvider, EconomyStorage {

    private final LegacyStorageAdapter adapter = new LegacyStorageAdapter(this);
    private final Map<UUID, PlayerBalance> loaded = new ConcurrentHashMap<>();
    private Connection connection;
    private String table;

    @Override
    public synchronized CompletableFuture<Void> initialize() {
        try {
            String path = Main.getInstance().getDataDirectory().toAbsolutePath().resolve("renroria").toString();
            connection = DriverManager.getConnection("jdbc:h2:file:" + path + ";MODE=MySQL");
            table = Main.CONFIG.get().getTablePrefix() + "balances";
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (player_uuid VARCHAR(36) PRIMARY KEY, "
                        + "balance DECIMAL(20,2) NOT NULL, player_name VARCHAR(32), hud_visible BOOLEAN DEFAULT TRUE)");
            }
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<PlayerBalance> loadPlayer(@Nonnull UUID playerUuid) {
        PlayerBalance cached = loaded.get(playerUuid);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        try {
            synchronized (this) {
                Double stored = readBalance(playerUuid);
                PlayerBalance balance = new PlayerBalance(playerUuid,
                        stored != null ? stored : Main.CONFIG.get().getStartingBalance());
                if (stored == null) {
                    write(playerUuid, balance);
                }
                return CompletableFuture.completedFuture(loaded.computeIfAbsent(playerUuid, id -> balance));
            }
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> savePlayer(@Nonnull UUID playerUuid, @Nonnull PlayerBalance balance) {
        try {
            write(playerUuid, balance);
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> saveAll(@Nonnull Map<UUID, PlayerBalance> players) {
        try {
            for (Map.Entry<UUID, PlayerBalance> entry : players.entrySet()) {
                write(entry.getKey(), entry.getValue());
            }
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Map<UUID, PlayerBalance>> loadAll() {
        try (PreparedStatement statement = connection.prepareStatement("SELECT player_uuid, balance FROM " + table);
             ResultSet rows = statement.executeQuery()) {
            Map<UUID, PlayerBalance> all = new HashMap<>();
            while (rows.next()) {
                UUID uuid = UUID.fromString(rows.getString(1));
                double balance = rows.getDouble(2);
                all.put(uuid, loaded.computeIfAbsent(uuid, id -> new PlayerBalance(id, balance)));
            }
            return CompletableFuture.completedFuture(all);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Boolean> playerExists(@Nonnull UUID playerUuid) {
        try {
            return CompletableFuture.completedFuture(readBalance(playerUuid) != null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> deletePlayer(@Nonnull UUID playerUuid) {
        loaded.remove(playerUuid);
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE player_uuid = ?")) {
            statement.setString(1, playerUuid.toString());
            statement.executeUpdate();
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> shutdown() {
        try {
            if (connection != null && !connection.isClosed()) {
                saveAll(loaded).join();
                connection.close();
            }
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public String getName() {
        return "H2";
    }

    @Override
    public synchronized int getPlayerCount() {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table);
             ResultSet rows = statement.executeQuery()) {
            return rows.next() ? rows.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public synchronized void updatePlayerName(@Nonnull UUID playerUuid, @Nonnull String playerName) {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE " + table + " SET player_name = ? WHERE player_uuid = ?")) {
            statement.setString(1, playerName);
            statement.setString(2, playerUuid.toString());
            if (statement.executeUpdate() == 0) {
                loadPlayer(playerUuid).join();
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Double readBalance(UUID playerUuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT balance FROM " + table + " WHERE player_uuid = ?")) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getDouble(1) : null;
            }
        }
    }

    private void write(UUID playerUuid, PlayerBalance balance) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "MERGE INTO " + table + " (player_uuid, balance) KEY (player_uuid) VALUES (?, ?)")) {
            statement.setString(1, playerUuid.toString());
            statement.setDouble(2, balance.getBalance());
            statement.executeUpdate();
        }
    }

    // ==================== EconomyStorage through the adapter ====================

    @Override
    public OperationResult deposit(DepositRequest request) {
        return adapter.deposit(request);
    }

    @Override
    public OperationResult withdraw(WithdrawRequest request) {
        return adapter.withdraw(request);
    }

    @Override
    public TransferResult transfer(TransferRequest request) {
        return adapter.transfer(request);
    }

    @Override
    public OperationResult setBalance(SetBalanceRequest request) {
        return adapter.setBalance(request);
    }

    @Override
    public String name() {
        return getName();
    }

    @Override
    public double conservationAnomaly() {
        return getConservationAnomaly();
    }

    @Override
    public boolean resetLedger() {
        return false;
    }
}
