/*
 * Stand-in for the Hytale server API (not the real one): a codec bound to a key of a JSON object.
 */
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getChildCodec() {
        return codec;
    }
}
