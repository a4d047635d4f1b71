/*
 * Versioned key-value evidence attached to a finding; of() stamps schema version 1.
 */
package com.renroria.audit;

import java.util.LinkedHashMap;
import java.util.Map;

public record AuditEvidence(int schemaVersion, Map<String, String> values) {
    public AuditEvidence {
        if (schemaVersion < 1) throw new IllegalArgumentException("schemaVersion must be positive");
        // Map.copyOf makes the values unmodifiable and throws on any null key or value.
        values = Map.copyOf(new LinkedHashMap<>(values));
    }

    public static AuditEvidence of(Map<String, String> values) {
        return new AuditEvidence(1, values);
    }
}
