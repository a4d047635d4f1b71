/*
 * Registers a single RenroriaUnlocked economy with the VaultUnlocked services manager and removes
 * it again on shutdown; both methods are synchronized on the class, so they never race.
 */
package com.renroria.lib.vaultunlocked;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.logging.Level;

import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;

/**
 * VaultUnlocked integration entry point.
 * <p>
 * This static holder keeps the Renroria economy provider so it can be
 * registered with and unregistered from VaultUnlocked.
 */
public final class VaultUnlockedPlugin {

    /**
     * This is non-null exactly while the provider is registered, and it doubles as the guard that
     * makes repeated setup or shutdown calls do nothing.
     */
    private static Economy provider;

    private VaultUnlockedPlugin() {}

    public static synchronized void setup(HytaleLogger logger) {
        if (provider != null) {
            return;
        }

        provider = new RenroriaUnlocked();
        VaultUnlockedServicesManager.get().economy(provider);
        logger.at(Level.INFO).log("Registered Renroria as a VaultUnlocked economy provider.");
    }

    public static synchronized void shutdown(HytaleLogger logger) {
        if (provider == null) {
            return;
        }

        VaultUnlockedServicesManager.get().unregister(provider);
        // Cleared after unregistering so that a later setup call registers a fresh provider.
        provider = null;
        logger.at(Level.INFO).log("Unregistered Renroria from VaultUnlocked.");
    }
}
