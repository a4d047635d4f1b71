/*
 * Stand-in for the Hytale server API (not the real one): the key and value pairs that an event
 * binding sends back.
 */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }
}
