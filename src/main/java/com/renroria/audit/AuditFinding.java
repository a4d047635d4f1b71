/*
 * Immutable result of one rule check: the rule, its severity and a 0-100 risk score, a summary,
 * evidence, and the operations and players involved. The constructor enforces length and range
 * limits and copies the related lists, so a finding cannot change after it is built.
 */
package com.renroria.audit;

import java.util.List;
import java.util.UUID;

public record AuditFinding(String fingerprint, String ruleCode, int ruleVersion, AuditRuleKind kind,
                           AuditSeverity severity, int riskScore, String summary, AuditEvidence evidence,
                           String primaryOperationId, UUID primaryPlayerUuid, List<String> relatedOperationIds,
                           List<UUID> relatedPlayerUuids) {
    public AuditFinding {
        if (fingerprint == null || fingerprint.isBlank() || fingerprint.length() > 128) throw new IllegalArgumentException("fingerprint is required");
        if (ruleCode == null || ruleCode.isBlank() || ruleCode.length() > 64) throw new IllegalArgumentException("ruleCode is required");
        if (ruleVersion < 1 || riskScore < 0 || riskScore > 100) throw new IllegalArgumentException("invalid rule version or risk score");
        if (summary == null || summary.isBlank() || summary.length() > 255) throw new IllegalArgumentException("summary is required");
        // List.copyOf rejects null lists and null elements, so neither related-id list may contain
        // null.
        relatedOperationIds = List.copyOf(relatedOperationIds);
        relatedPlayerUuids = List.copyOf(relatedPlayerUuids);
    }
}
