/*
 * Serializes a list of player balances with a Hytale BuilderCodec under the key "Balances".
 * Decoding builds an empty instance and sets the array through setBalances, and encoding reads the
 * field directly.
 */
package com.renroria.economy;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BalanceStorage {
    /**
     * The getter and setter lambdas reach the private field and setter from inside this class, so
     * no public setter is needed.
     */
    public static final BuilderCodec<BalanceStorage> CODEC = BuilderCodec.builder(BalanceStorage.class, BalanceStorage::new)
            .append(new KeyedCodec<>("Balances", PlayerBalance.ARRAY_CODEC),
                    (storage, balances, extraInfo) -> setBalances(storage, balances, extraInfo),
                    (storage, extraInfo) -> storage.balances).add().build();

    /**
     * Starts as an empty array rather than null, so getBalances on a fresh instance returns an
     * array with length 0.
     */
    private PlayerBalance[] balances = new PlayerBalance[0];

    public BalanceStorage() {
    }

    public BalanceStorage(PlayerBalance[] balances) {
        // Keeps the caller's array itself, not a copy, so later changes to it show up here.
        this.balances = balances;
    }

    public PlayerBalance[] getBalances() {
        return balances;
    }

    private static void setBalances(BalanceStorage storage, PlayerBalance[] balances, ExtraInfo extraInfo) {
        storage.balances = balances;
    }
}
