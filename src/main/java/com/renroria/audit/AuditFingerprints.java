/*
 * Stable fingerprints for audit findings, so the same rule firing on the same scope maps to the
 * same alert. A fingerprint is the rule code and version followed by the SHA-256 of the scope in
 * hex, and is cut to 128 characters.
 */
package com.renroria.audit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class AuditFingerprints {
    private static final int MAX_LENGTH = 128;

    private AuditFingerprints() {
    }

    public static String forScope(String ruleCode, int version, String scope) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(scope).getBytes(StandardCharsets.UTF_8));
            String fingerprint = ruleCode + ":v" + version + ":" + HexFormat.of().formatHex(digest);
            return fingerprint.length() > MAX_LENGTH ? fingerprint.substring(0, MAX_LENGTH) : fingerprint;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
