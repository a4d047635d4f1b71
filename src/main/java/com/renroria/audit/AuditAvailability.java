/*
 * Whether the active storage provider supports auditing; reason is null when it is supported and
 * explains the gap otherwise.
 */
package com.renroria.audit;

public record AuditAvailability(boolean supported, String provider, String reason) {
    public static AuditAvailability supported(String provider) {
        return new AuditAvailability(true, provider, null);
    }

    public static AuditAvailability unsupported(String provider, String reason) {
        return new AuditAvailability(false, provider, reason);
    }
}
