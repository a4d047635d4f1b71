/*
 * Stores audit findings as alerts keyed by fingerprint and records status changes made by
 * reviewers. upsert either inserts a new OPEN alert or refreshes the existing one, then links
 * related operations and players. When refreshing, it reopens a RESOLVED alert and logs a system
 * review, and it leaves FALSE_POSITIVE alerts untouched. review checks the requested status change
 * against a fixed transition table, then applies it with a status-guarded update plus a review
 * row. Both public paths run all their statements through inTransaction on the one shared
 * connection, so each call commits or rolls back as a whole.
 */
package com.renroria.storage;

import com.renroria.audit.AuditAlertStatus;
import com.renroria.audit.AuditFinding;
import com.renroria.audit.ReviewResult;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Persistence for economic audit alerts.
 *
 * <p>The caller owns the {@link Connection} lifecycle. This class never closes it.
 */
final class SqlAuditAlertRepository {
    /**
     * Table prefixes are spliced directly into SQL text, so only letters, digits and underscores
     * are allowed; the star quantifier also lets an absent prefix through.
     */
    private static final Pattern SAFE_PREFIX = Pattern.compile("[A-Za-z0-9_]*");
    /**
     * Reviewer written on the review row that upsert adds when it reopens a RESOLVED alert without
     * any human reviewer involved.
     */
    private static final UUID SYSTEM_REVIEWER = new UUID(0L, 0L);

    /**
     * Shared serializer that turns a finding's evidence into the JSON text stored in the evidence
     * column by both insert and update.
     */
    private static final Gson GSON = new Gson();

    private final Connection connection;
    /**
     * Validated prefix prepended to every table name this class touches.
     */
    private final String prefix;

    SqlAuditAlertRepository(Connection connection, String tablePrefix) {
        this.connection = connection;
        // Validation happens once here, so every later query can concatenate prefix without
        // rechecking it; null is accepted and treated as no prefix.
        this.prefix = validatePrefix(tablePrefix);
    }

    /**
     * Merges one finding into the alert table by fingerprint inside a single transaction. Example:
     * a match on a RESOLVED alert updates that row to OPEN, increments occurrence_count and writes
     * a RESOLVED-to-OPEN review. A match on ACKNOWLEDGED keeps ACKNOWLEDGED. A match on
     * FALSE_POSITIVE returns before any write, so no relation rows are added either.
     */
    void upsert(AuditFinding finding) throws SQLException {
        inTransaction(() -> {
            ExistingAlert existing = findByFingerprint(finding.fingerprint());
            long alertId;
            if (existing == null) {
                try {
                    alertId = insert(finding);
                } catch (SQLException exception) {
                    // Another writer may have inserted the same fingerprint between the lookup and
                    // this insert. Only an integrity-constraint failure is treated as that race;
                    // any other error propagates and inTransaction rolls back.
                    if (!isConstraintViolation(exception)) {
                        throw exception;
                    }
                    // Re-read to find the row that won the race; if it still cannot be seen, the
                    // original insert error is rethrown.
                    existing = findByFingerprint(finding.fingerprint());
                    if (existing == null) {
                        throw exception;
                    }
                    if (existing.status() == AuditAlertStatus.FALSE_POSITIVE) {
                        return;
                    }
                    // From here this branch follows the same rules as the existing-alert path
                    // below: RESOLVED reopens to OPEN, and every other status is kept.
                    AuditAlertStatus nextStatus = existing.status() == AuditAlertStatus.RESOLVED
                        ? AuditAlertStatus.OPEN
                        : existing.status();
                    update(existing.id(), finding, nextStatus);
                    // existing still holds the status read before the update, so this tests
                    // whether the alert was just reopened and needs a history row.
                    if (existing.status() == AuditAlertStatus.RESOLVED) {
                        insertReview(
                            existing.id(), existing.status(), nextStatus,
                            SYSTEM_REVIEWER, "Condition observed again"
                        );
                    }
                    alertId = existing.id();
                }
            } else {
                if (existing.status() == AuditAlertStatus.FALSE_POSITIVE) {
                    return;
                }
                AuditAlertStatus nextStatus = existing.status() == AuditAlertStatus.RESOLVED
                    ? AuditAlertStatus.OPEN
                    : existing.status();
                update(existing.id(), finding, nextStatus);
                if (existing.status() == AuditAlertStatus.RESOLVED) {
                    insertReview(
                        existing.id(), existing.status(), nextStatus,
                        SYSTEM_REVIEWER, "Condition observed again"
                    );
                }
                alertId = existing.id();
            }
            // Links are added for the new or refreshed alert; links already present from earlier
            // occurrences are skipped by insertRelationIfMissing.
            for (String operationId : finding.relatedOperationIds()) {
                insertRelationIfMissing(
                    prefix + "economy_audit_alert_operations", "operation_id",
                    alertId, operationId, "RELATED"
                );
            }
            for (UUID playerUuid : finding.relatedPlayerUuids()) {
                insertRelationIfMissing(
                    prefix + "economy_audit_alert_players", "player_uuid",
                    alertId, playerUuid.toString(), "AFFECTED"
                );
            }
        });
    }

    /**
     * Moves one alert to target and records who did it. Bad arguments throw before any transaction
     * starts. A missing alert or a disallowed transition returns a failed ReviewResult without
     * writing. A concurrent status change throws SQLException after rollback.
     */
    ReviewResult review(
        long alertId,
        AuditAlertStatus target,
        UUID reviewer,
        String note
    ) throws SQLException {
        if (alertId < 1L || reviewer == null) {
            throw new IllegalArgumentException("alertId and reviewer are required");
        }
        // A null note is allowed; only its length is limited.
        if (note != null && note.length() > 500) {
            throw new IllegalArgumentException("review note must not exceed 500 characters");
        }
        // Single-element holder because the lambda cannot assign a local variable; it is always
        // set when inTransaction returns normally.
        final ReviewResult[] result = new ReviewResult[1];
        inTransaction(() -> {
            AuditAlertStatus current = findStatus(alertId);
            if (current == null) {
                result[0] = new ReviewResult(false, alertId, null, null, "Alert does not exist");
                return;
            }
            if (!validTransition(current, target)) {
                result[0] = new ReviewResult(
                    false, alertId, current, current,
                    "Invalid alert transition from " + current + " to " + target
                );
                return;
            }
            Instant now = Instant.now();
            // The status = ? guard applies the update only if the status read above is still
            // current, so two reviewers racing on one alert cannot both succeed.
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE %seconomy_audit_alerts
                SET status = ?, reviewed_at = ?, reviewed_by = ?, review_note = ?
                WHERE id = ? AND status = ?
                """.formatted(prefix))) {
                statement.setString(1, target.name());
                statement.setTimestamp(2, Timestamp.from(now));
                statement.setString(3, reviewer.toString());
                statement.setString(4, note);
                statement.setLong(5, alertId);
                statement.setString(6, current.name());
                // Zero rows means the status changed since findStatus. Throwing makes
                // inTransaction roll back rather than log a review for a transition that never
                // happened.
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("Alert status changed during review");
                }
            }
            insertReview(alertId, current, target, reviewer, note);
            result[0] = new ReviewResult(true, alertId, current, target, "Alert updated");
        });
        return result[0];
    }

    /**
     * Writes a new alert as OPEN with occurrence_count 1 and identical first and last seen times,
     * and returns the generated id used for relation rows. bindFinding fills parameters 1 to 7 and
     * this method fills 8 to 12, so the INSERT column order must stay aligned with both.
     */
    private long insert(AuditFinding finding) throws SQLException {
        Instant now = Instant.now();
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO %seconomy_audit_alerts
                (fingerprint, operation_id, player_uuid, rule_code, rule_version,
                 severity, risk_score, status, summary, evidence, occurrence_count,
                 first_seen_at, last_seen_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)
            """.formatted(prefix), java.sql.Statement.RETURN_GENERATED_KEYS)) {
            bindFinding(statement, finding);
            statement.setString(8, AuditAlertStatus.OPEN.name());
            statement.setString(9, finding.summary());
            statement.setString(10, GSON.toJson(finding.evidence()));
            statement.setTimestamp(11, Timestamp.from(now));
            statement.setTimestamp(12, Timestamp.from(now));
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }
        // Reached only when the driver reports no generated key for the inserted row.
        throw new SQLException("Alert insert returned no generated key");
    }

    /**
     * Refreshes the changeable fields from the latest finding and lets the database add one to the
     * stored occurrence_count rather than writing a value computed in Java. Fingerprint, rule
     * code, rule version and first_seen_at keep the values first inserted.
     */
    private void update(
        long alertId,
        AuditFinding finding,
        AuditAlertStatus nextStatus
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE %seconomy_audit_alerts
            SET operation_id = ?, player_uuid = ?, severity = ?, risk_score = ?,
                status = ?, summary = ?, evidence = ?,
                occurrence_count = occurrence_count + 1, last_seen_at = ?
            WHERE id = ?
            """.formatted(prefix))) {
            statement.setString(1, finding.primaryOperationId());
            statement.setString(
                2, finding.primaryPlayerUuid() == null
                    ? null
                    : finding.primaryPlayerUuid().toString()
            );
            statement.setString(3, finding.severity().name());
            statement.setInt(4, finding.riskScore());
            statement.setString(5, nextStatus.name());
            statement.setString(6, finding.summary());
            statement.setString(7, GSON.toJson(finding.evidence()));
            statement.setTimestamp(8, Timestamp.from(Instant.now()));
            statement.setLong(9, alertId);
            statement.executeUpdate();
        }
    }

    /**
     * Binds the seven leading INSERT parameters; a finding without a primary player stores SQL
     * NULL in player_uuid.
     */
    private void bindFinding(PreparedStatement statement, AuditFinding finding) throws SQLException {
        statement.setString(1, finding.fingerprint());
        statement.setString(2, finding.primaryOperationId());
        statement.setString(
            3,
            finding.primaryPlayerUuid() == null ? null : finding.primaryPlayerUuid().toString()
        );
        statement.setString(4, finding.ruleCode());
        statement.setInt(5, finding.ruleVersion());
        statement.setString(6, finding.severity().name());
        statement.setInt(7, finding.riskScore());
    }

    /**
     * Returns id and status of the alert with this fingerprint, or null when none exists; stored
     * status text must match an AuditAlertStatus name or valueOf throws.
     */
    private ExistingAlert findByFingerprint(String fingerprint) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT id, status FROM " + prefix + "economy_audit_alerts WHERE fingerprint = ?"
        )) {
            statement.setString(1, fingerprint);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                return new ExistingAlert(result.getLong("id"), AuditAlertStatus.valueOf(result.getString("status")));
            }
        }
    }

    /**
     * Null means no alert has this id, which review reports as a failed result rather than an
     * exception.
     */
    private AuditAlertStatus findStatus(long alertId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT status FROM " + prefix + "economy_audit_alerts WHERE id = ?"
        )) {
            statement.setLong(1, alertId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? AuditAlertStatus.valueOf(result.getString("status")) : null;
            }
        }
    }

    /**
     * Appends one history row for a status change; the alert row itself is changed by the caller
     * within the same transaction.
     */
    private void insertReview(
        long alertId,
        AuditAlertStatus from,
        AuditAlertStatus to,
        UUID reviewer,
        String note
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO %seconomy_audit_alert_reviews
                (alert_id, from_status, to_status, reviewer, note, reviewed_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """.formatted(prefix))) {
            statement.setLong(1, alertId);
            statement.setString(2, from.name());
            statement.setString(3, to.name());
            statement.setString(4, reviewer.toString());
            statement.setString(5, note);
            statement.setTimestamp(6, Timestamp.from(Instant.now()));
            statement.executeUpdate();
        }
    }

    /**
     * Adds a link row unless one already exists for this alert and identity, so repeated findings
     * do not duplicate links. The check and the insert run in the caller's transaction. Table and
     * column are concatenated, and upsert passes only fixed names for them.
     */
    private void insertRelationIfMissing(
        String table,
        String identityColumn,
        long alertId,
        String identity,
        String relation
    ) throws SQLException {
        try (PreparedStatement lookup = connection.prepareStatement(
            "SELECT 1 FROM " + table + " WHERE alert_id = ? AND " + identityColumn + " = ?"
        )) {
            lookup.setLong(1, alertId);
            lookup.setString(2, identity);
            try (ResultSet result = lookup.executeQuery()) {
                if (result.next()) {
                    return;
                }
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + table + " (alert_id, " + identityColumn + ", relation) VALUES (?, ?, ?)"
        )) {
            insert.setLong(1, alertId);
            insert.setString(2, identity);
            insert.setString(3, relation);
            insert.executeUpdate();
        }
    }

    /**
     * Allowed moves: OPEN to ACKNOWLEDGED, RESOLVED or FALSE_POSITIVE; ACKNOWLEDGED to OPEN,
     * RESOLVED or FALSE_POSITIVE; RESOLVED or FALSE_POSITIVE only back to OPEN. Staying on the
     * same status is rejected. Example: RESOLVED to ACKNOWLEDGED returns false.
     */
    private boolean validTransition(AuditAlertStatus current, AuditAlertStatus target) {
        if (current == target) {
            return false;
        }
        // The switch expression has no default, so a new AuditAlertStatus constant breaks
        // compilation until a rule is added here.
        return switch (target) {
            case ACKNOWLEDGED ->
                current == AuditAlertStatus.OPEN;
            case OPEN ->
                current == AuditAlertStatus.RESOLVED
                    || current == AuditAlertStatus.FALSE_POSITIVE
                    || current == AuditAlertStatus.ACKNOWLEDGED;
            case RESOLVED, FALSE_POSITIVE ->
                current == AuditAlertStatus.OPEN
                    || current == AuditAlertStatus.ACKNOWLEDGED;
        };
    }

    /**
     * SQLSTATE class 23 is the standard class for integrity constraint violations such as a unique
     * key clash; an exception with no state counts as something else.
     */
    private boolean isConstraintViolation(SQLException exception) {
        String state = exception.getSQLState();
        return state != null && state.startsWith("23");
    }

    /**
     * Runs work as one transaction on the shared connection. It commits on success and rolls back
     * and rethrows on SQLException or any unchecked exception. In every case it restores the
     * auto-commit setting the caller had.
     */
    private void inTransaction(SqlWork work) throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            work.run();
            connection.commit();
        } catch (SQLException | RuntimeException exception) {
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private String validatePrefix(String candidate) {
        String value = candidate == null ? "" : candidate;
        // Example: a prefix of eco_ passes, while eco-1 or eco; throws before any SQL is built.
        if (!SAFE_PREFIX.matcher(value).matches()) {
            throw new IllegalArgumentException("Unsafe SQL table prefix: " + value);
        }
        return value;
    }

    @FunctionalInterface
    private interface SqlWork {
        void run() throws SQLException;
    }

    /**
     * Minimal view of a stored alert that upsert uses to choose between update and skip.
     */
    private record ExistingAlert(long id, AuditAlertStatus status) {
    }
}
