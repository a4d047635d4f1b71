/*
 * Stand-in for the Hytale server API (not the real one): what the host hands a plug-in it
 * constructs.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(String name, Path dataDirectory) {
}
