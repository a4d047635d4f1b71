/*
 * Collapses every ledger row older than a cutoff into one snapshot row per player, all in one
 * transaction on the caller's connection. compact first pulls the cutoff back with
 * resolveSafeCutoff until no pair crosses it, then loadSnapshots reads each player's summed delta
 * and last balance, then deleteExactRows removes the old rows and insertSnapshots writes the
 * replacements. Snapshots must be read before the delete, and every step uses the same safe
 * cutoff, so the rows summed are exactly the rows deleted. Auto-commit is turned off for the run
 * and set back to its previous value afterwards.
 */
package com.renroria.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

final class SqlLedgerCompactor {

    /**
     * The table name is spliced into SQL text, because identifiers cannot be bound as parameters,
     * so only letters, digits and underscores are accepted.
     */
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

    private SqlLedgerCompactor() {}

    static CompactionResult compact(Connection connection, String tableName,
                                    Instant cutoff) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(cutoff, "cutoff");
        if (!TABLE_NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("Invalid ledger table name");
        }
        // Keeps millisecond precision, the same precision that compactionTxId encodes and
        // resolveSafeCutoff returns; for example, 10:00:00.123456 becomes 10:00:00.123.
        Instant normalizedCutoff = cutoff.truncatedTo(ChronoUnit.MILLIS);
        // The caller's auto-commit mode is saved so that the finally block can hand the connection
        // back in that mode.
        boolean previousAutoCommit = connection.getAutoCommit();
        boolean transactionCompleted = false;
        Throwable failure = null;
        connection.setAutoCommit(false);
        try {
            Instant safeCutoff = resolveSafeCutoff(connection, tableName,
                    normalizedCutoff);
            // Pulling the cutoff back can split another pair that lies across the new cutoff, so
            // it is pulled back again until no pair crosses it.
            for (Instant pulledFrom = normalizedCutoff; !safeCutoff.equals(pulledFrom); ) {
                pulledFrom = safeCutoff;
                safeCutoff = resolveSafeCutoff(connection, tableName, safeCutoff);
            }
            List<Snapshot> snapshots = loadSnapshots(connection, tableName,
                    safeCutoff);
            // No rows are older than the cutoff, so nothing is deleted; the commit ends the
            // read-only transaction, and the result still reports the safe cutoff.
            if (snapshots.isEmpty()) {
                connection.commit();
                transactionCompleted = true;
                return new CompactionResult(0, 0, safeCutoff);
            }

            // Runs only after loadSnapshots has read the same rows, because the delete and the
            // sums both use created_at < safeCutoff.
            int replacedRows = deleteExactRows(connection, tableName, safeCutoff);
            insertSnapshots(connection, tableName, safeCutoff, snapshots);
            connection.commit();
            transactionCompleted = true;
            return new CompactionResult(replacedRows, snapshots.size(), safeCutoff);
        } catch (SQLException | RuntimeException | Error e) {
            // The original exception is kept, so that rollback or restore errors attach to it as
            // suppressed exceptions instead of replacing it.
            failure = e;
            throw e;
        } finally {
            // Any exit before a commit rolls back, so a failed insert never leaves the old rows
            // deleted without their snapshots.
            if (!transactionCompleted) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    if (failure == null) throw rollbackFailure;
                    failure.addSuppressed(rollbackFailure);
                }
            }
            // On a successful run, an error while restoring auto-commit is still thrown, even
            // though the data is already committed.
            try {
                connection.setAutoCommit(previousAutoCommit);
            } catch (SQLException restoreFailure) {
                if (failure == null) throw restoreFailure;
                failure.addSuppressed(restoreFailure);
            }
        }
    }

    // Moves the cutoff back so that no debit/credit pair (-D / -C) that crosses it is split.
    private static Instant resolveSafeCutoff(Connection connection,
                                             String tableName, Instant requestedCutoff) throws SQLException {
        // Takes every -D or -C row before the requested cutoff whose partner (the same tx_id with
        // its last letter swapped) lies at or after it, and keeps the earliest such time. Example:
        // abc-D at 09:59 and abc-C at 10:01 with a requested cutoff of 10:00 give 09:59, so both
        // rows survive. The %% is needed so that formatted emits a literal % for LIKE.
        String sql = """
                SELECT MIN(older.created_at) AS safe_cutoff
                FROM %1$s older
                JOIN %1$s sibling
                  ON sibling.tx_id = CASE
                      WHEN older.tx_id LIKE '%%-D' THEN CONCAT(
                          SUBSTRING(older.tx_id, 1, LENGTH(older.tx_id) - 2), '-C')
                      WHEN older.tx_id LIKE '%%-C' THEN CONCAT(
                          SUBSTRING(older.tx_id, 1, LENGTH(older.tx_id) - 2), '-D')
                  END
                WHERE older.created_at < ?
                  AND sibling.created_at >= ?
                  AND (older.tx_id LIKE '%%-D' OR older.tx_id LIKE '%%-C')
                """.formatted(tableName);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            Timestamp requestedTimestamp = Timestamp.from(requestedCutoff);
            statement.setTimestamp(1, requestedTimestamp);
            statement.setTimestamp(2, requestedTimestamp);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    Timestamp crossingOperation = rs.getTimestamp("safe_cutoff");
                    // MIN over no matching rows yields NULL, which means no pair crosses the
                    // cutoff, and the requested cutoff is kept.
                    if (crossingOperation != null) {
                        return crossingOperation.toInstant()
                                .truncatedTo(ChronoUnit.MILLIS);
                    }
                }
            }
        }
        return requestedCutoff;
    }

    /**
     * Builds the snapshots in two passes: first the summed delta per player, then each player's
     * latest balance_after, which replaces the zero placeholder.
     */
    private static List<Snapshot> loadSnapshots(Connection connection,
                                                String tableName, Instant cutoff) throws SQLException {
        List<Snapshot> snapshots = new ArrayList<>();
        String totalsSql = """
                SELECT player_uuid, SUM(delta) AS compacted_delta
                FROM %s
                WHERE created_at < ?
                GROUP BY player_uuid
                """.formatted(tableName);
        try (PreparedStatement totals = connection.prepareStatement(totalsSql)) {
            totals.setTimestamp(1, Timestamp.from(cutoff));
            try (ResultSet rs = totals.executeQuery()) {
                while (rs.next()) {
                    snapshots.add(new Snapshot(
                            rs.getString("player_uuid"),
                            rs.getBigDecimal("compacted_delta"),
                            BigDecimal.ZERO
                    ));
                }
            }
        }

        // Ordering by id as well as created_at picks the highest id when several rows share the
        // latest timestamp.
        String latestSql = """
                SELECT balance_after
                FROM %s
                WHERE player_uuid = ? AND created_at < ?
                ORDER BY created_at DESC, id DESC
                LIMIT 1
                """.formatted(tableName);
        try (PreparedStatement latest = connection.prepareStatement(latestSql)) {
            for (int i = 0; i < snapshots.size(); i++) {
                Snapshot snapshot = snapshots.get(i);
                latest.setString(1, snapshot.playerUuid());
                latest.setTimestamp(2, Timestamp.from(cutoff));
                try (ResultSet rs = latest.executeQuery()) {
                    // The player came from the totals query with the same cutoff in the same
                    // transaction, so a missing row aborts the run and triggers the rollback.
                    if (!rs.next()) {
                        throw new SQLException("Missing latest ledger row for "
                                + snapshot.playerUuid());
                    }
                    snapshots.set(i, new Snapshot(snapshot.playerUuid(),
                            snapshot.delta(), rs.getBigDecimal("balance_after")));
                }
            }
        }
        return snapshots;
    }

    private static int deleteExactRows(Connection connection, String tableName,
                                       Instant cutoff) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM " + tableName + " WHERE created_at < ?")) {
            delete.setTimestamp(1, Timestamp.from(cutoff));
            return delete.executeUpdate();
        }
    }

    private static void insertSnapshots(Connection connection, String tableName,
                                        Instant cutoff, List<Snapshot> snapshots) throws SQLException {
        String insertSql = """
                INSERT INTO %s
                    (tx_id, player_uuid, delta, balance_after, reason, created_at)
                VALUES (?, ?, ?, ?, 'Ledger compaction snapshot', ?)
                """.formatted(tableName);
        // Every snapshot is stamped one millisecond before the cutoff: no earlier than the rows it
        // replaces and before every row kept, even one exactly at a pulled-back cutoff. So a later
        // compaction with a later cutoff sums the snapshot together with newer rows and takes the
        // latest balance from a newer row.
        try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
            for (Snapshot snapshot : snapshots) {
                insert.setString(1, compactionTxId(cutoff, snapshot.playerUuid()));
                insert.setString(2, snapshot.playerUuid());
                insert.setBigDecimal(3, snapshot.delta());
                insert.setBigDecimal(4, snapshot.balanceAfter());
                insert.setTimestamp(5, Timestamp.from(cutoff.minusMillis(1)));
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * For example, a cutoff of 1234 ms since the epoch gives "compaction-1234-" followed by the
     * player UUID.
     */
    private static String compactionTxId(Instant cutoff, String playerUuid) {
        return "compaction-" + cutoff.toEpochMilli() + "-" + playerUuid;
    }

    /**
     * replacedRows is the count of deleted rows, snapshotCount is the count of inserted rows, and
     * cutoff is the safe cutoff actually used.
     */
    record CompactionResult(int replacedRows, int snapshotCount, Instant cutoff) {}

    private record Snapshot(String playerUuid, BigDecimal delta,
                            BigDecimal balanceAfter) {}
}
