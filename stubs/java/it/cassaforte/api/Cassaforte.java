/*
 * Stand-in for the Cassaforte API (not the real one): keeps the one economy provider registered
 * first and hands it to consuming plug-ins.
 */
package it.cassaforte.api;

import java.util.concurrent.atomic.AtomicReference;

public final class Cassaforte {
    private static final AtomicReference<EconomyProvider> ECONOMY = new AtomicReference<>();

    private Cassaforte() {
    }

    /** Registers the provider unless one is registered already; true when this one took. */
    public static boolean registerEconomy(EconomyProvider provider) {
        return ECONOMY.compareAndSet(null, provider);
    }

    /** The registered provider, or null when none is. */
    public static EconomyProvider getEconomy() {
        return ECONOMY.get();
    }
}
