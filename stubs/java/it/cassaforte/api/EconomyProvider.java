/*
 * Stand-in for the Cassaforte API (not the real one): the economy a plug-in registers with
 * Cassaforte and other plug-ins call, with only the members used here.
 */
package it.cassaforte.api;

import java.util.UUID;

public interface EconomyProvider {

    String getName();

    double getBalance(UUID playerId);

    boolean has(UUID playerId, double amount);

    TransactionResult deposit(UUID playerId, double amount);

    TransactionResult withdraw(UUID playerId, double amount);
}
