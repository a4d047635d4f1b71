package com.renroria.audit;

import java.time.Instant;

/** Provider-neutral runtime snapshot of the audit subsystem. */
public record AuditHealth(AuditAvailability availability, Instant lastSuccessfulIntegrityCheck,
                          double conservationDifference, int pendingAnalysisCount,
                          long droppedAnalysisCount, String lastPersistenceError) {}
