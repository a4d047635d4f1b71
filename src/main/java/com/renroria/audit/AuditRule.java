/*
 * A pure check that turns one AuditContext into zero or more findings.
 */
package com.renroria.audit;

import java.util.List;

/** Evaluates an audit context without performing I/O. */
public interface AuditRule {
    String code();
    int version();
    AuditRuleKind kind();
    List<AuditFinding> evaluate(AuditContext context);
}
