package com.renroria.audit;

/** Opaque pagination cursor. */
public interface AuditCursor {}
