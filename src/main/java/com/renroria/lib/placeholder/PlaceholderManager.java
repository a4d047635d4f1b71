/*
 * Resolves Renroria's placeholders for a player and keeps the bridges that hand them to other
 * placeholder systems. Values pass through a PlaceholderCache with a short TTL, so a placeholder
 * follows the balance within about a second. Bridges are registered as other plug-ins hand them in
 * and all unregistered when the plug-in shuts down.
 */
package com.renroria.lib.placeholder;

import com.renroria.Main;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Placeholder resolution and bridge registry for Renroria.
 */
public final class PlaceholderManager {

    /** How long a resolved value is served from the cache. */
    public static final long CACHE_TTL_MS = 1000;

    private final PlaceholderCache cache = new PlaceholderCache(CACHE_TTL_MS);
    private final List<PlaceholderProvider> providers = new CopyOnWriteArrayList<>();

    /**
     * Resolve one of Renroria's placeholders for a player.
     *
     * @param playerUuid  Player the value is for
     * @param placeholder Placeholder name, e.g. "renroria_balance" or "renroria_balance_formatted"
     * @return The value, or null when the name is not one of Renroria's
     */
    public String resolve(UUID playerUuid, String placeholder) {
        return switch (placeholder.toLowerCase(Locale.ROOT)) {
            case "renroria_balance" -> cache.get(playerUuid + ":balance", () -> String.format(Locale.ROOT,
                    "%." + Math.max(0, Main.CONFIG.get().getDecimalPlaces()) + "f", balance(playerUuid)));
            case "renroria_balance_formatted" -> cache.get(playerUuid + ":formatted",
                    () -> Main.CONFIG.get().format(balance(playerUuid)));
            default -> null;
        };
    }

    /**
     * Register a bridge to another placeholder system; kept only if its expansion registers.
     *
     * @return true if the bridge registered its expansion
     */
    public boolean register(PlaceholderProvider provider) {
        if (!provider.registerExpansion()) {
            return false;
        }
        providers.add(provider);
        return true;
    }

    /**
     * Unregister a bridge handed in earlier.
     */
    public void unregister(PlaceholderProvider provider) {
        if (providers.remove(provider)) {
            provider.unregisterExpansion();
        }
    }

    /**
     * Unregister every bridge and drop the cached values.
     */
    public void unregisterAll() {
        providers.forEach(this::unregister);
        cache.invalidateAll();
    }

    private static double balance(UUID playerUuid) {
        return Main.getInstance().getEconomyRuntime().getBalance(playerUuid);
    }
}
