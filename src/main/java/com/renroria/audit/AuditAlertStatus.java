/*
 * Lifecycle states an audit alert can hold; reopening an alert sets it back to OPEN.
 */
package com.renroria.audit;

public enum AuditAlertStatus { OPEN, ACKNOWLEDGED, RESOLVED, FALSE_POSITIVE }
