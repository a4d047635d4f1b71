/*
 * Classifies a rule as an integrity check or a risk heuristic.
 */
package com.renroria.audit;

public enum AuditRuleKind { INTEGRITY, RISK }
