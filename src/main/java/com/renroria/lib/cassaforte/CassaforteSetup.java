/*
 * Registers a Renroria economy provider with Cassaforte and logs whether registration took. A
 * false result is reported as another plugin's provider already being registered, not as an error.
 */
package com.renroria.lib.cassaforte;

import com.hypixel.hytale.logger.HytaleLogger;

import it.cassaforte.api.Cassaforte;

/**
 * Registers the Renroria economy provider with the Cassaforte API.
 * Existing Cassaforte-aware plugins can then detect Renroria as an economy source.
 */
public class CassaforteSetup {

    /**
     * Register Renroria with Cassaforte's API.
     *
     * @param logger Plugin logger
     */
    public static void setup(HytaleLogger logger) {
        // Outcome comes only from the boolean returned; a new provider instance is created on
        // every call.
        boolean registered = Cassaforte.registerEconomy(new RenroriaCassaforte());
        if (registered) {
            logger.atInfo().log("Cassaforte economy provider registered successfully.");
        } else {
            logger.atInfo().log("Cassaforte economy provider already registered by another plugin.");
        }
    }
}
