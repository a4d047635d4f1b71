/*
 * Stand-in for the Hytale server API (not the real one): the loaded plug-ins; the stand-in host
 * adds those its run says are present.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    private final Set<PluginIdentifier> loaded = ConcurrentHashMap.newKeySet();

    public boolean hasPlugin(PluginIdentifier identifier, SemverRange range) {
        return loaded.contains(identifier);
    }

    public void markLoaded(PluginIdentifier identifier) {
        loaded.add(identifier);
    }

    public void clear() {
        loaded.clear();
    }
}
