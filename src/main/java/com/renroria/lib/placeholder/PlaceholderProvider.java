package com.renroria.lib.placeholder;

/**
 * Interface for external placeholder expansion providers.
 *
 * Implement this to bridge Renroria placeholders to external
 * placeholder systems (e.g. PlaceholderAPI) without bundling
 * their API as a dependency.
 */
public interface PlaceholderProvider {

    /**
     * Get the name of the external system this provider bridges to.
     *
     * @return e.g. "PlaceholderAPI"
     */
    String name();

    /**
     * Register all Renroria placeholders with the external system.
     *
     * @return true if registration was successful
     */
    boolean registerExpansion();

    /**
     * Unregister from the external system.
     */
    void unregisterExpansion();

    /**
     * Check if the external system is currently available and expansion is registered.
     *
     * @return true if the expansion is active and functional
     */
    boolean isExpansionRegistered();
}
