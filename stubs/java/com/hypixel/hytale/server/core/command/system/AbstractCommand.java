/*
 * Stand-in for the Hytale server API (not the real one): a command with its name, aliases,
 * permission, permission groups and subcommands. The stand-in host resolves subcommands and checks
 * permissions before it calls acceptCall.
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {
    private final String name;
    private List<String> aliases = List.of();
    private String permission;
    private Set<String> permissionGroups = Set.of();
    private boolean allowsExtraArguments;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public void addAliases(String... aliases) {
        this.aliases = List.of(aliases);
    }

    public void requirePermission(String permission) {
        this.permission = permission;
    }

    public void setPermissionGroups(String... groups) {
        this.permissionGroups = Set.of(groups);
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName(), command);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public Set<String> getPermissionGroups() {
        return permissionGroups;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    public Map<String, AbstractCommand> getSubCommands() {
        return subCommands;
    }

    public abstract CompletableFuture<Void> acceptCall(CommandContext context);
}
