/*
 * Unchecked wrapper for audit storage failures that keeps the underlying cause.
 */
package com.renroria.audit;

public final class AuditStorageException extends RuntimeException {
    public AuditStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
