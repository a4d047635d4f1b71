/*
 * Inputs for one rule evaluation; trace is null for reconciliation runs with no sampled
 * operations.
 */
package com.renroria.audit;

public record AuditContext(OperationTrace trace, AuditAvailability availability, double conservationDifference) {}
