/*
 * Stand-in for the Hytale server API (not the real one): a codec turns a value into a JSON tree and
 * back. Only the constants and members that Renroria calls are here.
 */
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

public interface Codec<T> {
    T decode(JsonElement json, ExtraInfo extraInfo);

    JsonElement encode(T value, ExtraInfo extraInfo);

    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = of(JsonElement::getAsBoolean, JsonPrimitive::new);
    Codec<Integer> INTEGER = of(JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Double> DOUBLE = of(JsonElement::getAsDouble, JsonPrimitive::new);

    private static <T> Codec<T> of(Function<JsonElement, T> read, Function<T, JsonElement> write) {
        return new Codec<>() {
            public T decode(JsonElement json, ExtraInfo extraInfo) {
                return json == null || json.isJsonNull() ? null : read.apply(json);
            }

            public JsonElement encode(T value, ExtraInfo extraInfo) {
                return value == null ? JsonNull.INSTANCE : write.apply(value);
            }
        };
    }
}
