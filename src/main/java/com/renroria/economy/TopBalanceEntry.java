/*
 * Immutable row with a player's UUID, name, balance and trend.
 */
package com.renroria.economy;

import java.util.UUID;

public record TopBalanceEntry(UUID uuid, String name, double balance, double trend) {
}
