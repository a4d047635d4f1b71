/*
 * Turns a caller's idempotency key into the transaction id that storage records, so the same key
 * always reaches storage as the same id. The id is the SHA-256 of the key in hex: 64 characters,
 * the most that EconomyOperationContext allows.
 */
package com.renroria.economy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class IdempotencyHasher {

    public String toTxId(String idempotencyKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(idempotencyKey.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
