/*
 * Outcome of an alert review: success flag, alert ID, status before and after, and a message.
 */
package com.renroria.audit;

public record ReviewResult(
    boolean success,
    long alertId,
    AuditAlertStatus previousStatus,
    AuditAlertStatus status,
    String message
) {}
