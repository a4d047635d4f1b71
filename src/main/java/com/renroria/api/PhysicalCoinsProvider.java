package com.renroria.api;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Interface for physical coin operations.
 * <p>
 * This provider handles coins that exist as physical items in player inventories,
 * as well as moving coins between inventories and bank balances.
 * </p>
 *
 * @see CoinOperationResult
 */
public interface PhysicalCoinsProvider {

    // ========== Balance Queries ==========

    /**
     * Gets the number of physical coins in a player's inventory.
     *
     * @param player the player to check
     * @return total coin count in inventory
     */
    long countInInventory(@Nonnull Player player);

    /**
     * Checks if a player has at least the specified number of coins in inventory.
     *
     * @param player the player to check
     * @param amount required coin amount
     * @return {@code true} if player has enough coins
     */
    boolean canAfford(@Nonnull Player player, long amount);

    /**
     * Checks if a specified amount of coins can fit in the player's inventory.
     *
     * @param player the player to check
     * @param amount amount of coins to check for
     * @return operation result indicating whether the coins fit
     */
    CoinOperationResult canFitAmount(@Nonnull Player player, long amount);

    // ========== Inventory Manipulation ==========

    /**
     * Gives coins to a player's inventory as physical items.
     *
     * @param player the recipient
     * @param amount amount of coins to give
     * @return operation result indicating success or failure reason
     */
    CoinOperationResult giveCoins(@Nonnull Player player, long amount);

    /**
     * Takes coins from a player's inventory.
     *
     * @param player the player to take from
     * @param amount amount of coins to remove
     * @return operation result indicating success or failure reason
     */
    CoinOperationResult takeCoins(@Nonnull Player player, long amount);

    // ========== World Drops ==========

    /**
     * Drops coins as items in the world at the specified position.
     *
     * @param store           entity store for creating the item entity
     * @param commandBuffer   command buffer for entity creation
     * @param position        world position to drop coins
     * @param amount          amount of coins to drop
     */
    void dropCoins(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Vector3d position, long amount);

    /**
     * Drops coins in the world at an entity's location.
     *
     * @param entityRef     the entity reference
     * @param store         entity store for creating the item entity
     * @param commandBuffer command buffer for entity creation
     * @param amount        amount of coins to drop
     */
    void dropCoinsAtEntity(@Nonnull Ref<EntityStore> entityRef, @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, long amount);

    // ========== Bank Operations (Physical / Digital) ==========

    /**
     * Gets the player's digital bank balance.
     *
     * @param playerId the player's UUID
     * @return bank balance
     */
    long getBankBalance(@Nonnull UUID playerId);

    /**
     * Checks if the player can afford a transaction from their bank balance.
     *
     * @param playerId the player's UUID
     * @param amount   required amount
     * @return {@code true} if bank balance is sufficient
     */
    boolean canAffordFromBank(@Nonnull UUID playerId, long amount);

    /**
     * Deposits physical coins from inventory into the player's bank account.
     *
     * @param player  the player whose inventory to deposit from
     * @param playerId the player's UUID for bank account
     * @param amount  amount of coins to deposit
     * @return operation result indicating success or failure reason
     */
    CoinOperationResult bankDeposit(@Nonnull Player player, @Nonnull UUID playerId, long amount);

    /**
     * Withdraws coins from the player's bank balance into their inventory as physical items.
     *
     * @param player   the player to receive coins
     * @param playerId the player's UUID for bank account
     * @param amount   amount to withdraw
     * @return operation result indicating success or failure reason
     */
    CoinOperationResult bankWithdraw(@Nonnull Player player, @Nonnull UUID playerId, long amount);

    // ========== Wealth Queries ==========

    /**
     * Gets the player's total wealth (physical coins + bank balance).
     *
     * @param player   the player to query
     * @param playerId the player's UUID for bank lookup
     * @return combined total of inventory coins and bank balance
     */
    long getTotalWealth(@Nonnull Player player, @Nonnull UUID playerId);
}
