/*
 * Stand-in for the Hytale server API (not the real one): the server, known here for its plug-in
 * manager.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.plugin.PluginManager;

public final class HytaleServer {
    private static final HytaleServer INSTANCE = new HytaleServer();
    private final PluginManager pluginManager = new PluginManager();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
