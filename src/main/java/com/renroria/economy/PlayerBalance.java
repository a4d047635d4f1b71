/*
 * One player's balance with the reason of its last change. Storage providers hand these records
 * out and the cache keeps them; setBalance and withdraw change the record in place and keep it in
 * whole cents (MoneyAmount.normalize), and hasBalance compares in cents too. CODEC and ARRAY_CODEC
 * let a balance list be written as JSON (see BalanceStorage).
 */
package com.renroria.economy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.UUID;

import javax.annotation.Nonnull;

public class PlayerBalance {

    public static final BuilderCodec<PlayerBalance> CODEC = BuilderCodec.builder(PlayerBalance.class, PlayerBalance::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING),
                    (b, v, e) -> b.playerUuid = UUID.fromString(v), (b, e) -> b.playerUuid.toString()).add()
            .append(new KeyedCodec<>("Balance", Codec.DOUBLE),
                    (b, v, e) -> b.balance = v, (b, e) -> b.balance).add()
            .append(new KeyedCodec<>("LastReason", Codec.STRING),
                    (b, v, e) -> b.lastReason = v, (b, e) -> b.lastReason).add()
            .build();

    public static final ArrayCodec<PlayerBalance> ARRAY_CODEC = new ArrayCodec<>(CODEC, PlayerBalance[]::new);

    private UUID playerUuid;
    private volatile double balance;
    private volatile String lastReason;

    private PlayerBalance() {
    }

    public PlayerBalance(@Nonnull UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public PlayerBalance(@Nonnull UUID playerUuid, double balance) {
        this.playerUuid = playerUuid;
        this.balance = balance;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public double getBalance() {
        return balance;
    }

    public String getLastReason() {
        return lastReason;
    }

    public synchronized void setBalance(double balance, String reason) {
        this.balance = MoneyAmount.normalize(balance);
        this.lastReason = reason;
    }

    public synchronized boolean hasBalance(double amount) {
        return balance >= MoneyAmount.normalize(amount);
    }

    /** Takes the amount off the balance; false, with nothing changed, when the balance is short. */
    public synchronized boolean withdraw(double amount, String reason) {
        if (!hasBalance(amount)) {
            return false;
        }
        setBalance(balance - amount, reason);
        return true;
    }
}
