/*
 * Stand-in for the Hytale server API (not the real one): a plug-in's config, kept as <name>.json
 * in its data folder and read and written through the plug-in's codec. A missing file is written
 * with the defaults.
 */
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public class Config<T> {
    private final Path file;
    private final BuilderCodec<T> codec;
    private volatile T value;

    public Config(Path directory, String name, BuilderCodec<T> codec) {
        this.file = directory.resolve(name + ".json");
        this.codec = codec;
    }

    public CompletableFuture<T> load() {
        try {
            if (Files.exists(file)) {
                value = codec.decode(JsonParser.parseString(Files.readString(file)), new ExtraInfo());
            } else {
                value = codec.decode(new com.google.gson.JsonObject(), new ExtraInfo());
                save().join();
            }
            return CompletableFuture.completedFuture(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public T get() {
        return value;
    }

    public CompletableFuture<Void> save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(codec.encode(value, new ExtraInfo())));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
