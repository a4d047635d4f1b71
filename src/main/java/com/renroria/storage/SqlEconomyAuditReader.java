/*
 * Reads the ledger, operations and alert links without writing anything. queryLedger builds a
 * filtered, keyset-paged query of ledger entries joined to their operations, and tags each entry
 * with the open or acknowledged alerts linked to its operation. findOperation loads one operation
 * with its ledger entries, and recentOperationsForReconciliation reuses it for the newest
 * committed operations. All methods share one connection that no method here closes, and table
 * names come from a prefix validated once in the constructor.
 */
package com.renroria.storage;

import com.renroria.audit.AuditPage;
import com.renroria.audit.AuditSeverity;
import com.renroria.audit.EconomicOperation;
import com.renroria.audit.EconomyOperationSource;
import com.renroria.audit.EconomyOperationType;
import com.renroria.audit.LedgerCursor;
import com.renroria.audit.LedgerEntry;
import com.renroria.audit.LedgerEntryRole;
import com.renroria.audit.LedgerEntryView;
import com.renroria.audit.LedgerQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/** Read-only ledger and operation queries. */
final class SqlEconomyAuditReader {
    /**
     * Same character rule as the alert repository, since the prefix is concatenated into SQL text.
     */
    private static final Pattern SAFE_PREFIX = Pattern.compile("[A-Za-z0-9_]*");
    private final Connection connection;
    private final String prefix;

    SqlEconomyAuditReader(Connection connection, String tablePrefix) {
        this.connection = connection;
        this.prefix = validPrefix(tablePrefix);
    }

    /**
     * Returns one page of entries, newest first. Each filter appends placeholders and pushes its
     * values onto parameters in the same order, and the LIMIT value is added last. The list order
     * must therefore track the order of every ? in the final SQL.
     */
    AuditPage<LedgerEntryView> queryLedger(LedgerQuery query) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        // Base filter keeps only schema version 2 rows that belong to an operation, which the
        // inner join to operations requires anyway.
        StringBuilder where = new StringBuilder(" WHERE l.schema_version = 2 AND l.operation_id IS NOT NULL");
        if (query.playerUuid() != null) {
            where.append(" AND l.player_uuid = ?");
            parameters.add(query.playerUuid().toString());
        }
        if (!query.operationTypes().isEmpty()) {
            // Names are sorted so the same set of types always yields the same parameter order.
            // The repeat makes n copies of "?,", and appending only the first 2n-1 characters
            // drops the trailing comma: for 3 types, ?,?,?, becomes ?,?,?.
            List<String> types = query.operationTypes().stream()
                .map(Enum::name)
                .sorted()
                .toList();
            where.append(" AND o.operation_type IN (")
                .append("?,".repeat(types.size()), 0, types.size() * 2 - 1)
                .append(')');
            parameters.addAll(types);
        }
        if (query.source() != null) {
            where.append(" AND o.source = ?");
            parameters.add(query.source().id());
        }
        if (query.fromInclusive() != null) {
            where.append(" AND l.created_at >= ?");
            parameters.add(Timestamp.from(query.fromInclusive()));
        }
        if (query.toExclusive() != null) {
            where.append(" AND l.created_at < ?");
            parameters.add(Timestamp.from(query.toExclusive()));
        }
        // Amount bounds compare the absolute delta, so a minimum of 10 matches entries of both +15
        // and -15.
        if (query.minimumAmount() != null) {
            where.append(" AND ABS(l.delta) >= ?");
            parameters.add(query.minimumAmount());
        }
        if (query.maximumAmount() != null) {
            where.append(" AND ABS(l.delta) <= ?");
            parameters.add(query.maximumAmount());
        }
        // Keyset cursor: continue strictly after the previous page's last row in the order
        // created_at DESC, id DESC. The id tiebreak keeps entries with equal timestamps from being
        // skipped or repeated across pages.
        if (query.cursor() != null) {
            where.append(" AND (l.created_at < ? OR (l.created_at = ? AND l.id < ?))");
            Timestamp cursorTime = Timestamp.from(query.cursor().createdAt());
            parameters.add(cursorTime);
            parameters.add(cursorTime);
            parameters.add(query.cursor().entryId());
        }
        // The three subqueries consider only OPEN or ACKNOWLEDGED alerts linked to the entry's
        // operation. They yield a count, the highest severity as a rank (CRITICAL 3, WARNING 2,
        // anything else 1) and a comma-joined id list. They contain no placeholders, so parameter
        // numbering starts in the WHERE clause. The prefix appears eight times: twice per subquery
        // and twice in FROM.
        String sql = """
            SELECT l.id, l.operation_id, l.entry_role, l.player_uuid, l.delta,
                   l.balance_before, l.balance_after, l.account_version_before,
                   l.account_version_after, l.created_at,
                   o.operation_type, o.source, o.actor_uuid, o.principal, o.fee,
                   o.reason, o.committed_at,
                   (SELECT COUNT(*)
                    FROM %seconomy_audit_alert_operations ao
                    INNER JOIN %seconomy_audit_alerts a ON a.id = ao.alert_id
                    WHERE ao.operation_id = l.operation_id
                      AND a.status IN ('OPEN', 'ACKNOWLEDGED')) AS open_alert_count,
                   (SELECT MAX(CASE a.severity
                        WHEN 'CRITICAL' THEN 3
                        WHEN 'WARNING' THEN 2
                        ELSE 1 END)
                    FROM %seconomy_audit_alert_operations ao
                    INNER JOIN %seconomy_audit_alerts a ON a.id = ao.alert_id
                    WHERE ao.operation_id = l.operation_id
                      AND a.status IN ('OPEN', 'ACKNOWLEDGED')) AS open_alert_severity,
                   (SELECT GROUP_CONCAT(a.id)
                    FROM %seconomy_audit_alert_operations ao
                    INNER JOIN %seconomy_audit_alerts a ON a.id = ao.alert_id
                    WHERE ao.operation_id = l.operation_id
                      AND a.status IN ('OPEN', 'ACKNOWLEDGED')) AS open_alert_ids
            FROM %seconomy_ledger l
            INNER JOIN %seconomy_operations o ON o.operation_id = l.operation_id
            """.formatted(prefix, prefix, prefix, prefix, prefix, prefix, prefix, prefix)
            + where
            + " ORDER BY l.created_at DESC, l.id DESC LIMIT ?";
        // Asking for one row beyond pageSize shows whether another page exists without a count
        // query. Example: pageSize 50 fetches up to 51; if 51 arrive, the extra row is dropped and
        // hasMore is true.
        parameters.add(query.pageSize() + 1);
        List<LedgerEntryView> rows = new ArrayList<>(query.pageSize() + 1);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(toView(result));
                }
            }
        }
        boolean hasMore = rows.size() > query.pageSize();
        if (hasMore) {
            rows.removeLast();
        }
        // The cursor holds the last row actually returned, matching the keyset condition above;
        // the final page gets no cursor.
        LedgerCursor nextCursor = hasMore
            ? new LedgerCursor(
                rows.getLast().entryCreatedAt(),
                rows.getLast().entryId()
            )
            : null;
        return new AuditPage<>(rows, nextCursor, hasMore);
    }

    /**
     * Returns empty when no operation row matches. Its columns are copied out and the statement
     * closed before findEntries runs its own query for the entries.
     */
    Optional<EconomicOperation> findOperation(String operationId) throws SQLException {
        String sql = """
            SELECT operation_type, source, actor_uuid, principal, fee, reason, committed_at
            FROM %seconomy_operations
            WHERE operation_id = ?
            """.formatted(prefix);
        EconomyOperationType type;
        EconomyOperationSource source;
        UUID actorUuid;
        double principal;
        double fee;
        String reason;
        Instant committedAt;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, operationId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return Optional.empty();
                type = EconomyOperationType.valueOf(result.getString("operation_type"));
                source = new EconomyOperationSource(result.getString("source"));
                String actor = result.getString("actor_uuid");
                actorUuid = actor == null ? null : UUID.fromString(actor);
                // Money columns are read as BigDecimal and converted to double for the domain
                // record; fee and principal are expected to be non-null here.
                principal = result.getBigDecimal("principal").doubleValue();
                fee = result.getBigDecimal("fee").doubleValue();
                reason = result.getString("reason");
                committedAt = result.getTimestamp("committed_at").toInstant();
            }
        }
        return Optional.of(new EconomicOperation(
            operationId, type, source, actorUuid, principal, fee, reason,
            committedAt, findEntries(operationId)
        ));
    }

    /**
     * Loads up to limit of the most recently committed operations, each with its entries, in
     * newest-first order. All ids are read before any findOperation call, so no result set stays
     * open while further queries run on the same connection. An id whose operation is gone by then
     * is skipped. Each id costs two more queries.
     */
    List<EconomicOperation> recentOperationsForReconciliation(int limit) throws SQLException {
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException(
                "reconciliation limit must be between 1 and 1000"
            );
        }
        List<String> operationIds = new ArrayList<>(limit);
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT operation_id FROM " + prefix
            + "economy_operations ORDER BY committed_at DESC LIMIT ?"
        )) {
            statement.setInt(1, limit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    operationIds.add(result.getString(1));
                }
            }
        }
        List<EconomicOperation> operations = new ArrayList<>(operationIds.size());
        for (String operationId : operationIds) {
            findOperation(operationId).ifPresent(operations::add);
        }
        // The returned list is unmodifiable.
        return List.copyOf(operations);
    }

    /**
     * Entries come back in ascending id order; player_uuid must be present and a valid UUID or
     * parsing throws.
     */
    private List<LedgerEntry> findEntries(String operationId) throws SQLException {
        String sql = """
            SELECT id, tx_id, operation_id, entry_role, player_uuid, delta,
                   balance_before, balance_after, account_version_before,
                   account_version_after, created_at
            FROM %seconomy_ledger
            WHERE operation_id = ?
            ORDER BY id
            """.formatted(prefix);
        List<LedgerEntry> entries = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, operationId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    entries.add(new LedgerEntry(
                        result.getLong("id"), result.getString("tx_id"),
                        result.getString("operation_id"),
                        LedgerEntryRole.valueOf(result.getString("entry_role")),
                        UUID.fromString(result.getString("player_uuid")),
                        result.getBigDecimal("delta").doubleValue(),
                        result.getBigDecimal("balance_before").doubleValue(),
                        result.getBigDecimal("balance_after").doubleValue(),
                        result.getLong("account_version_before"),
                        result.getLong("account_version_after"),
                        result.getTimestamp("created_at").toInstant()
                    ));
                }
            }
        }
        return entries;
    }

    /**
     * Maps one queryLedger row. getInt returns 0 for SQL NULL, which open_alert_severity yields
     * when no open alert is linked, and rank 0 becomes a null severity. Ranks 3, 2 and 1 map back
     * to CRITICAL, WARNING and INFO.
     */
    private LedgerEntryView toView(ResultSet result) throws SQLException {
        String actor = result.getString("actor_uuid");
        int severityRank = result.getInt("open_alert_severity");
        return new LedgerEntryView(
            result.getLong("id"),
            result.getString("operation_id"),
            EconomyOperationType.valueOf(result.getString("operation_type")),
            new EconomyOperationSource(result.getString("source")),
            actor == null ? null : UUID.fromString(actor),
            UUID.fromString(result.getString("player_uuid")),
            LedgerEntryRole.valueOf(result.getString("entry_role")),
            result.getBigDecimal("principal").doubleValue(),
            result.getBigDecimal("fee").doubleValue(),
            result.getBigDecimal("delta").doubleValue(),
            result.getBigDecimal("balance_before").doubleValue(),
            result.getBigDecimal("balance_after").doubleValue(),
            result.getLong("account_version_before"),
            result.getLong("account_version_after"),
            result.getString("reason"),
            result.getTimestamp("committed_at").toInstant(),
            result.getTimestamp("created_at").toInstant(),
            true,
            result.getInt("open_alert_count"),
            severityRank == 3
                ? AuditSeverity.CRITICAL.name()
                : severityRank == 2
                    ? AuditSeverity.WARNING.name()
                    : severityRank == 1
                        ? AuditSeverity.INFO.name()
                        : null,
            parseAlertIds(result.getString("open_alert_ids"))
        );
    }

    /**
     * Turns the concatenated id list into ascending Longs whatever order the database joined them
     * in. Example: "12,3" becomes [3, 12]; null or blank gives an empty list.
     */
    private List<Long> parseAlertIds(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(","))
            .map(String::trim)
            .map(Long::valueOf)
            .sorted()
            .toList();
    }

    /**
     * JDBC parameters are numbered from 1, so list index 0 binds placeholder 1. setObject leaves
     * it to the driver to map the strings, timestamps and numbers held in the list.
     */
    private void bind(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int index = 0; index < parameters.size(); index++) {
            statement.setObject(index + 1, parameters.get(index));
        }
    }

    /**
     * Null is treated as no prefix; any other character outside the allowed set throws before a
     * query can be built.
     */
    private String validPrefix(String candidate) {
        String value = candidate == null ? "" : candidate;
        if (!SAFE_PREFIX.matcher(value).matches()) {
            throw new IllegalArgumentException("Unsafe SQL table prefix: " + value);
        }
        return value;
    }
}
