/*
 * Severity levels a finding can carry; every rule shown here reports CRITICAL.
 */
package com.renroria.audit;

public enum AuditSeverity { INFO, WARNING, CRITICAL }
