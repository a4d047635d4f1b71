/*
 * Names where an economy operation came from as a normalized, validated identifier. The predefined
 * constants cover common sources, and any other id that matches the pattern can also be created.
 */
package com.renroria.audit;

import java.util.Locale;
import java.util.regex.Pattern;

public record EconomyOperationSource(String id) {
    /**
     * Allows only upper-case letters, digits and the characters _ . : - up to 64 long; the check
     * runs after normalization, so lower-case input still passes.
     */
    private static final Pattern VALID_ID = Pattern.compile("[A-Z0-9_.:-]{1,64}");

    public static final EconomyOperationSource PLAYER = new EconomyOperationSource("PLAYER");
    public static final EconomyOperationSource ADMIN = new EconomyOperationSource("ADMIN");
    public static final EconomyOperationSource API = new EconomyOperationSource("API");
    public static final EconomyOperationSource JOBS = new EconomyOperationSource("JOBS");
    public static final EconomyOperationSource COINS = new EconomyOperationSource("COINS");
    public static final EconomyOperationSource MARKETPLACE = new EconomyOperationSource("MARKETPLACE");
    public static final EconomyOperationSource SYSTEM = new EconomyOperationSource("SYSTEM");
    public static final EconomyOperationSource MIGRATION = new EconomyOperationSource("MIGRATION");
    public static final EconomyOperationSource UNKNOWN = new EconomyOperationSource("UNKNOWN");

    public EconomyOperationSource {
        // Null becomes empty and then fails the pattern; trimming and root-locale upper-casing
        // make " jobs " and "JOBS" equal records, since equality compares the stored id.
        id = id == null ? "" : id.trim().toUpperCase(Locale.ROOT);
        if (!VALID_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid economy operation source: " + id);
        }
    }
}
