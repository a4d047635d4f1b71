/*
 * Stand-in for the Hytale server API (not the real one): a codec for an object built field by
 * field. Decoding starts from a fresh instance and sets each key that the JSON object holds, so
 * missing keys keep the instance's defaults.
 */
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {

    @FunctionalInterface
    public interface Setter<T, F> {
        void set(T target, F value, ExtraInfo extraInfo);
    }

    private record Field<T, F>(KeyedCodec<F> key, Setter<T, F> setter, BiFunction<T, ExtraInfo, F> getter) {}

    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    @Override
    public T decode(JsonElement json, ExtraInfo extraInfo) {
        T value = constructor.get();
        JsonObject object = json.getAsJsonObject();
        for (Field<T, ?> field : fields) {
            JsonElement element = object.get(field.key().getKey());
            if (element != null && !element.isJsonNull()) {
                setField(field, value, element, extraInfo);
            }
        }
        return value;
    }

    private static <T, F> void setField(Field<T, F> field, T target, JsonElement element, ExtraInfo extraInfo) {
        field.setter().set(target, field.key().getChildCodec().decode(element, extraInfo), extraInfo);
    }

    @Override
    public JsonElement encode(T value, ExtraInfo extraInfo) {
        JsonObject object = new JsonObject();
        for (Field<T, ?> field : fields) {
            encodeField(field, value, object, extraInfo);
        }
        return object;
    }

    private static <T, F> void encodeField(Field<T, F> field, T source, JsonObject object, ExtraInfo extraInfo) {
        F fieldValue = field.getter().apply(source, extraInfo);
        if (fieldValue != null) {
            object.add(field.key().getKey(), field.key().getChildCodec().encode(fieldValue, extraInfo));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, Setter<T, F> setter, BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, List.copyOf(fields));
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
