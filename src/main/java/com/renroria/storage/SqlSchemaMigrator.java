/*
 * Brings a prefixed set of economy tables up to the current schema and tracks finished steps in a
 * <prefix>schema_migrations table. migrate creates that table, runs each numbered step only when
 * its version row is absent, records the version once the step has succeeded, and then always
 * verifies the expected tables and columns. Every step can be rerun: tables use CREATE TABLE IF
 * NOT EXISTS, and columns and indexes are looked up through JDBC metadata before they are added.
 * Names in metadata are compared without regard to case, because databases store identifier case
 * in different ways.
 */
package com.renroria.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Pattern;

final class SqlSchemaMigrator {

    /**
     * Step numbers are stored in the version column of the migrations table; a stored number marks
     * that step as done, so an existing number must never be reused for different work.
     */
    static final long AUDIT_LEDGER_V2 = 1L;
    static final long AUDIT_ALERTS = 2L;

    /**
     * The * allows an empty prefix; a prefix such as "eco_" turns balances into eco_balances.
     */
    private static final Pattern SAFE_PREFIX = Pattern.compile("[A-Za-z0-9_]*");

    private SqlSchemaMigrator() {}

    /**
     * No transaction wraps the steps, and a version is recorded only after its step returns, so a
     * step that fails partway runs again on the next call and skips the work already done.
     */
    static void migrate(Connection connection, String tablePrefix)
            throws SQLException {
        String prefix = validatePrefix(tablePrefix);
        String migrationsTable = prefix + "schema_migrations";
        createMigrationsTable(connection, migrationsTable);

        // The ledger step runs first, and the alert step is separate from it, so a database that
        // already has version 1 receives only the alert tables.
        if (!isApplied(connection, migrationsTable, AUDIT_LEDGER_V2)) {
            applyAuditLedgerV2(connection, prefix);
            recordMigration(connection, migrationsTable, AUDIT_LEDGER_V2,
                    "audit_ledger_v2_foundation");
        }
        if (!isApplied(connection, migrationsTable, AUDIT_ALERTS)) {
            applyAuditAlerts(connection, prefix);
            recordMigration(connection, migrationsTable, AUDIT_ALERTS,
                    "economy_audit_alerts");
        }

        // Verification runs even when both versions are recorded, so a column or table dropped by
        // hand is reported here rather than at query time.
        verifyAuditLedgerV2(connection, prefix);
        verifyAuditAlerts(connection, prefix);
    }

    /**
     * Creates the four alert tables first and then their indexes, because createIndexIfMissing
     * needs each table to exist.
     */
    private static void applyAuditAlerts(Connection connection,
                                         String prefix) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %seconomy_audit_alerts (
                        id               BIGINT AUTO_INCREMENT PRIMARY KEY,
                        fingerprint      VARCHAR(128) NOT NULL,
                        operation_id     VARCHAR(64),
                        player_uuid      VARCHAR(36),
                        rule_code        VARCHAR(64) NOT NULL,
                        rule_version     INT NOT NULL,
                        severity         VARCHAR(16) NOT NULL,
                        risk_score       INT NOT NULL,
                        status           VARCHAR(24) NOT NULL,
                        summary          VARCHAR(255) NOT NULL,
                        evidence         TEXT NOT NULL,
                        occurrence_count INT NOT NULL DEFAULT 1,
                        first_seen_at    TIMESTAMP(3) NOT NULL,
                        last_seen_at     TIMESTAMP(3) NOT NULL,
                        reviewed_at      TIMESTAMP(3),
                        reviewed_by      VARCHAR(36),
                        review_note      VARCHAR(500),
                        CONSTRAINT uk_audit_alert_fingerprint UNIQUE (fingerprint)
                    )
                    """.formatted(prefix));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %seconomy_audit_alert_reviews (
                        id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                        alert_id    BIGINT NOT NULL,
                        from_status VARCHAR(24) NOT NULL,
                        to_status   VARCHAR(24) NOT NULL,
                        reviewer    VARCHAR(36) NOT NULL,
                        note        VARCHAR(500),
                        reviewed_at TIMESTAMP(3) NOT NULL
                    )
                    """.formatted(prefix));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %seconomy_audit_alert_operations (
                        alert_id     BIGINT NOT NULL,
                        operation_id VARCHAR(64) NOT NULL,
                        relation     VARCHAR(32) NOT NULL,
                        PRIMARY KEY (alert_id, operation_id)
                    )
                    """.formatted(prefix));
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %seconomy_audit_alert_players (
                        alert_id    BIGINT NOT NULL,
                        player_uuid VARCHAR(36) NOT NULL,
                        relation    VARCHAR(32) NOT NULL,
                        PRIMARY KEY (alert_id, player_uuid)
                    )
                    """.formatted(prefix));
        }
        // Only the index name is checked, so an existing index with this name is kept as it is,
        // even if its columns differ from the list here.
        createIndexIfMissing(connection,
                prefix + "economy_audit_alerts",
                "idx_audit_alert_status_time",
                "status, last_seen_at", false);
        createIndexIfMissing(connection,
                prefix + "economy_audit_alert_reviews",
                "idx_alert_review_history",
                "alert_id, reviewed_at", false);
        createIndexIfMissing(connection,
                prefix + "economy_audit_alert_operations",
                "idx_alert_by_operation",
                "operation_id", false);
        createIndexIfMissing(connection,
                prefix + "economy_audit_alert_players",
                "idx_alert_by_player",
                "player_uuid", false);
    }

    /**
     * Assumes the balances and economy_ledger tables already exist, because it only alters them;
     * the new balances.version column starts at 0 for existing rows.
     */
    private static void applyAuditLedgerV2(Connection connection,
                                           String prefix) throws SQLException {
        String balancesTable = prefix + "balances";
        String ledgerTable = prefix + "economy_ledger";
        String operationsTable = prefix + "economy_operations";

        addColumnIfMissing(connection, balancesTable, "version",
                "BIGINT NOT NULL DEFAULT 0");

        // The operations table is keyed by operation_id, and committed_at defaults to the insert
        // time at millisecond precision.
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                        operation_id        VARCHAR(64) PRIMARY KEY,
                        request_fingerprint VARCHAR(128) NOT NULL,
                        operation_type      VARCHAR(32) NOT NULL,
                        source              VARCHAR(64) NOT NULL,
                        actor_uuid          VARCHAR(36),
                        principal           DECIMAL(20,2) NOT NULL,
                        fee                 DECIMAL(20,2) NOT NULL,
                        reason              VARCHAR(255),
                        committed_at        TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
                        schema_version      SMALLINT NOT NULL
                    )
                    """.formatted(operationsTable));
        }

        // The new ledger columns are nullable, so existing rows keep NULL in them, except
        // schema_version, which fills existing rows with 1.
        addColumnIfMissing(connection, ledgerTable, "operation_id", "VARCHAR(64)");
        addColumnIfMissing(connection, ledgerTable, "entry_role", "VARCHAR(16)");
        addColumnIfMissing(connection, ledgerTable, "balance_before", "DECIMAL(20,4)");
        addColumnIfMissing(connection, ledgerTable, "account_version_before", "BIGINT");
        addColumnIfMissing(connection, ledgerTable, "account_version_after", "BIGINT");
        addColumnIfMissing(connection, ledgerTable, "schema_version",
                "SMALLINT NOT NULL DEFAULT 1");

        createIndexIfMissing(connection, operationsTable,
                "idx_operation_time", "committed_at", false);
        createIndexIfMissing(connection, operationsTable,
                "idx_operation_source_time", "source, committed_at", false);
        createIndexIfMissing(connection, operationsTable,
                "idx_operation_type_time", "operation_type, committed_at", false);
        createIndexIfMissing(connection, ledgerTable,
                "idx_ledger_operation", "operation_id", false);
        createIndexIfMissing(connection, ledgerTable,
                "idx_ledger_player_time", "player_uuid, created_at", false);
        // The unique index lets each player hold a given account_version_after value only once.
        createIndexIfMissing(connection, ledgerTable,
                "uk_ledger_player_version",
                "player_uuid, account_version_after", true);
    }

    /**
     * Checks only names, not types or defaults, so a column that exists with a different
     * definition still passes.
     */
    private static void verifyAuditLedgerV2(Connection connection,
                                            String prefix) throws SQLException {
        requireTable(connection, prefix + "economy_operations");
        requireColumn(connection, prefix + "balances", "version");
        requireColumn(connection, prefix + "economy_ledger", "operation_id");
        requireColumn(connection, prefix + "economy_ledger", "entry_role");
        requireColumn(connection, prefix + "economy_ledger", "balance_before");
        requireColumn(connection, prefix + "economy_ledger", "account_version_before");
        requireColumn(connection, prefix + "economy_ledger", "account_version_after");
        requireColumn(connection, prefix + "economy_ledger", "schema_version");
    }

    private static void verifyAuditAlerts(Connection connection,
                                          String prefix) throws SQLException {
        requireTable(connection, prefix + "economy_audit_alerts");
        requireTable(connection, prefix + "economy_audit_alert_reviews");
        requireTable(connection, prefix + "economy_audit_alert_operations");
        requireTable(connection, prefix + "economy_audit_alert_players");
        requireColumn(connection, prefix + "economy_audit_alerts", "fingerprint");
        requireColumn(connection, prefix + "economy_audit_alerts", "occurrence_count");
        requireColumn(connection, prefix + "economy_audit_alerts", "status");
    }

    /**
     * version is the primary key, so recording the same step twice fails instead of creating a
     * duplicate entry.
     */
    private static void createMigrationsTable(Connection connection,
                                              String table) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                        version    BIGINT PRIMARY KEY,
                        name       VARCHAR(128) NOT NULL,
                        applied_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
                    )
                    """.formatted(table));
        }
    }

    /**
     * A step counts as applied when any row with its version exists; the row's name is not
     * compared.
     */
    private static boolean isApplied(Connection connection, String table,
                                     long version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM " + table + " WHERE version = ?")) {
            statement.setLong(1, version);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * applied_at is left out, so the database's default timestamp fills it.
     */
    private static void recordMigration(Connection connection, String table,
                                        long version, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table + " (version, name) VALUES (?, ?)")) {
            statement.setLong(1, version);
            statement.setString(2, name);
            statement.executeUpdate();
        }
    }

    /**
     * After the ALTER, the column is looked up again, so a statement that runs without error but
     * leaves no column still fails the migration.
     */
    private static void addColumnIfMissing(Connection connection, String table,
                                           String column, String definition) throws SQLException {
        if (hasColumn(connection, table, column)) return;
        try (Statement statement = connection.createStatement()) {
            statement.execute(
                    "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        requireColumn(connection, table, column);
    }

    /**
     * columns is placed into the SQL text as written, so callers pass a comma-separated column
     * list; unique adds the UNIQUE keyword.
     */
    private static void createIndexIfMissing(Connection connection, String table,
                                             String index, String columns, boolean unique)
            throws SQLException {
        if (hasIndex(connection, table, index)) return;
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE " + (unique ? "UNIQUE " : "") + "INDEX "
                    + index + " ON " + table + " (" + columns + ")");
        }
        // The index is looked up again after creation, so an index the database did not register
        // stops the migration.
        if (!hasIndex(connection, table, index)) {
            throw new SQLException("Schema migration did not create index " + index);
        }
    }

    private static void requireTable(Connection connection, String table)
            throws SQLException {
        // Fails the migration with the table name in the message instead of returning a flag.
        if (!hasTable(connection, table)) {
            throw new SQLException("Required table is missing after migration: " + table);
        }
    }

    private static void requireColumn(Connection connection, String table,
                                      String column) throws SQLException {
        // Fails the migration with the table.column name in the message instead of returning a
        // flag.
        if (!hasColumn(connection, table, column)) {
            throw new SQLException("Required column is missing after migration: "
                    + table + "." + column);
        }
    }

    private static boolean hasTable(Connection connection, String table)
            throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Lists every table in the current catalog across all schemas and compares names without
        // regard to case, so a matching table in any schema counts as present.
        try (ResultSet result = metadata.getTables(connection.getCatalog(), null, "%", null)) {
            while (result.next()) {
                if (table.equalsIgnoreCase(result.getString("TABLE_NAME"))) return true;
            }
        }
        return false;
    }

    private static boolean hasColumn(Connection connection, String table,
                                     String column) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Scans every column in the catalog on each call, because the table pattern is "%"; the
        // table and column names are then matched without regard to case.
        try (ResultSet result = metadata.getColumns(connection.getCatalog(), null, "%", "%")) {
            while (result.next()) {
                if (table.equalsIgnoreCase(result.getString("TABLE_NAME"))
                        && column.equalsIgnoreCase(result.getString("COLUMN_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasIndex(Connection connection, String table,
                                    String index) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // getIndexInfo takes an exact table name, not a pattern, so the stored spelling is looked
        // up first.
        String resolvedTable = resolveTableName(connection, table);
        try (ResultSet result = metadata.getIndexInfo(connection.getCatalog(), null,
                resolvedTable, false, false)) {
            while (result.next()) {
                String existing = result.getString("INDEX_NAME");
                // Rows that describe table statistics carry a null INDEX_NAME and are skipped.
                if (existing != null && index.equalsIgnoreCase(existing)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Index metadata lookups need the table name in the case the database stores it.
    private static String resolveTableName(Connection connection,
                                           String table) throws SQLException {
        // Returns the name as the database stores it, by matching without regard to case against
        // every table in the catalog.
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet result = metadata.getTables(
                connection.getCatalog(), null, "%", null)) {
            while (result.next()) {
                String existing = result.getString("TABLE_NAME");
                if (table.equalsIgnoreCase(existing)) {
                    return existing;
                }
            }
        }
        // When no table matches, the name is upper-cased with Locale.ROOT, so the result does not
        // depend on the default locale.
        return table.toUpperCase(Locale.ROOT);
    }

    private static String validatePrefix(String tablePrefix) {
        // A null prefix is treated as an empty one, so the tables are created without a prefix.
        String prefix = tablePrefix == null ? "" : tablePrefix;
        if (!SAFE_PREFIX.matcher(prefix).matches()) {
            throw new IllegalArgumentException(
                    "Unsafe SQL table prefix: " + prefix);
        }
        return prefix;
    }
}
