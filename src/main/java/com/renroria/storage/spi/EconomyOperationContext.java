/*
 * Validated metadata for one economy operation, shared by every request record. Both factories go
 * through the canonical constructor, so the same checks always apply.
 */
package com.renroria.storage.spi;

import com.renroria.audit.EconomyOperationSource;

import java.util.UUID;

/**
 * Metadata describing an economy operation: its id, source, acting player and reason.
 */
public record EconomyOperationContext(String operationId, String source, UUID actorUuid, String reason) {
    public static final String UNKNOWN_SOURCE = "UNKNOWN";

    public EconomyOperationContext {
        if (operationId == null || operationId.isBlank()) {
            throw new IllegalArgumentException("operationId is required");
        }
        // A null or blank source becomes UNKNOWN before EconomyOperationSource processes it. The
        // 64-character check below runs on the value from id(), not on the raw input.
        source = new EconomyOperationSource(source == null || source.isBlank() ? UNKNOWN_SOURCE : source).id();
        if (operationId.length() > 64) throw new IllegalArgumentException("operationId must not exceed 64 characters");
        if (source.length() > 64) throw new IllegalArgumentException("source must not exceed 64 characters");
        if (reason != null && reason.length() > 255) {
            throw new IllegalArgumentException("reason must not exceed 255 characters");
        }
    }

    public static EconomyOperationContext compatibility(String operationId, String reason) {
        // Example: both "" and null get a fresh 36-character UUID, within the 64-character limit.
        String resolvedId = operationId == null || operationId.isBlank() ? UUID.randomUUID().toString() : operationId;
        return new EconomyOperationContext(resolvedId, UNKNOWN_SOURCE, null, reason);
    }

    /**
     * Always a new random id, so two calls never share one even with identical arguments.
     */
    public static EconomyOperationContext generated(String source, UUID actorUuid, String reason) {
        return new EconomyOperationContext(UUID.randomUUID().toString(), source, actorUuid, reason);
    }
}
