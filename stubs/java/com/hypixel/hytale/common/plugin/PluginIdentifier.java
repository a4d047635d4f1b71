/*
 * Stand-in for the Hytale server API (not the real one): names a plug-in as Group:Name.
 */
package com.hypixel.hytale.common.plugin;

public record PluginIdentifier(String group, String name) {
    public static PluginIdentifier fromString(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Plugin identifier must be Group:Name: " + id);
        }
        return new PluginIdentifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
