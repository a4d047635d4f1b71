/*
 * Stand-in for the VaultUnlocked services manager (not the real one): holds the economies that
 * providers register, and hands the first one still registered to consuming plug-ins.
 */
package net.cfh.vault;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault2.economy.Economy;

public final class VaultUnlockedServicesManager {
    private static final VaultUnlockedServicesManager INSTANCE = new VaultUnlockedServicesManager();
    private final List<Economy> economies = new CopyOnWriteArrayList<>();

    public static VaultUnlockedServicesManager get() {
        return INSTANCE;
    }

    public void economy(Economy economy) {
        economies.add(economy);
    }

    public void unregister(Economy economy) {
        economies.remove(economy);
    }

    /** What a consuming plug-in calls to reach the registered economy. */
    public Optional<Economy> findEconomy() {
        return economies.stream().findFirst();
    }
}
