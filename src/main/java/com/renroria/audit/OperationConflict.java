/*
 * Holds the ID, type, source, both player UUIDs, principal and fee of an attempted operation.
 */
package com.renroria.audit;

import java.util.UUID;

public record OperationConflict(
    String operationId,
    EconomyOperationType attemptedType,
    EconomyOperationSource attemptedSource,
    UUID playerUuid,
    UUID counterpartyUuid,
    double principal,
    double fee
) {}
