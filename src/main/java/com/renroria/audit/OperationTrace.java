/*
 * Wraps one EconomicOperation, which audit rules read through context.trace().operation().
 */
package com.renroria.audit;

public record OperationTrace(EconomicOperation operation) {}
