/*
 * Signals a request to an unsupported audit provider; the message names the provider and the
 * reason.
 */
package com.renroria.audit;

public final class AuditUnavailableException extends IllegalStateException {
    public AuditUnavailableException(AuditAvailability availability) {
        super("Economy audit is unavailable for " + availability.provider() + ": " + availability.reason());
    }
}
