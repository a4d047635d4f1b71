/*
 * Stand-in for the Hytale server API (not the real one): encodes an array as a JSON array of its
 * elements.
 */
package com.hypixel.hytale.codec.codecs.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.function.IntFunction;

public class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> element;
    private final IntFunction<T[]> create;

    public ArrayCodec(Codec<T> element, IntFunction<T[]> create) {
        this.element = element;
        this.create = create;
    }

    @Override
    public T[] decode(JsonElement json, ExtraInfo extraInfo) {
        JsonArray array = json.getAsJsonArray();
        T[] result = create.apply(array.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = element.decode(array.get(i), extraInfo);
        }
        return result;
    }

    @Override
    public JsonElement encode(T[] value, ExtraInfo extraInfo) {
        JsonArray array = new JsonArray();
        for (T item : value) {
            array.add(element.encode(item, extraInfo));
        }
        return array;
    }
}
