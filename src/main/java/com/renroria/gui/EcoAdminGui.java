/*
 * The economy admin page that /eco opens for a player: the known players with their formatted
 * balances, an amount field and Give, Take and Set buttons that apply the amount to the selected
 * player through Main's balance operations, and Close. Give and Take carry the idempotency key of a
 * PaymentSubmission: the same form (action, player, amount) sent again uses the same key and, once
 * completed, is not applied again; the next different form, or a new selection, resets the
 * submission and so gets a new key. Errors (no selection, bad amount, refused operation) are shown
 * on the page and change nothing. A storage panel copies every balance to another provider through
 * one EcoMigrationEngine shared by all admin pages (Copy, or Copy and switch to make the copy the
 * active storage), showing the engine's state as it moves and the last migration's result line.
 */
package com.renroria.gui;

import com.renroria.Main;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.EcoMigrationEngine;
import com.renroria.storage.StorageProvider;
import com.renroria.util.PlayerNameService;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoAdminGui extends InteractiveCustomUIPage<EcoAdminGui.AdminGuiData> {

    private static final String K_ACTION = "Action";
    private static final String K_PLAYER = "Player";
    /** Bound to the amount field's value, so the field's current text arrives under this key. */
    private static final String K_AMOUNT = "@Amount";
    private static final String K_TARGET = "Target";

    /** One engine for the server, so only one migration runs whichever admin starts it. */
    private static final EcoMigrationEngine MIGRATION = new EcoMigrationEngine();

    private final PaymentSubmission submission = new PaymentSubmission();
    /** The form the submission's key belongs to; null until a Give or Take is sent. */
    private String submittedForm;

    /** Names by UUID, in the order of the list drawn last; rows are indexed by this order. */
    private final List<Map.Entry<UUID, String>> players = new ArrayList<>();
    private UUID selected;
    private String amountText = "";
    private String message = "";
    private String error = "";
    private String target;
    private EcoMigrationEngine.State migrationState = EcoMigrationEngine.State.IDLE;
    /** The result line of the migration this page started last, refused ones included. */
    private String migrationLine;

    public static class AdminGuiData {
        public String action, player, amount, target;

        public static final BuilderCodec<AdminGuiData> CODEC = BuilderCodec.builder(AdminGuiData.class, AdminGuiData::new)
                .append(new KeyedCodec<>(K_ACTION, Codec.STRING), (d, v, e) -> d.action = v, (d, e) -> d.action).add()
                .append(new KeyedCodec<>(K_PLAYER, Codec.STRING), (d, v, e) -> d.player = v, (d, e) -> d.player).add()
                .append(new KeyedCodec<>(K_AMOUNT, Codec.STRING), (d, v, e) -> d.amount = v, (d, e) -> d.amount).add()
                .append(new KeyedCodec<>(K_TARGET, Codec.STRING), (d, v, e) -> d.target = v, (d, e) -> d.target).add()
                .build();
    }

    public EcoAdminGui(@NonNullDecl PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AdminGuiData.CODEC);
    }

    @Override
    public void build(@NonNullDecl Ref<EntityStore> ref,
                      @NonNullDecl UICommandBuilder cmd,
                      @NonNullDecl UIEventBuilder events,
                      @NonNullDecl Store<EntityStore> store) {
        cmd.append("Pages/Renroria_EcoAdminPage.ui");
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of(K_ACTION, "Close"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#AmountInput",
                EventData.of(K_AMOUNT, "#AmountInput.Value"), false);
        // Each button also sends the field's current text, so a click never uses a stale amount.
        for (String action : List.of("Give", "Take", "Set")) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#" + action + "Button",
                    EventData.of(K_ACTION, action).append(K_AMOUNT, "#AmountInput.Value"), false);
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CopyButton", EventData.of(K_ACTION, "Copy"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CopySwitchButton",
                EventData.of(K_ACTION, "CopySwitch"), false);
        cmd.set("#AmountInput.Value", amountText);
        render(cmd, events);
    }

    @Override
    public void handleDataEvent(@NonNullDecl Ref<EntityStore> ref,
                                @NonNullDecl Store<EntityStore> store,
                                @NonNullDecl AdminGuiData data) {
        super.handleDataEvent(ref, store, data);
        if (data.amount != null) {
            amountText = data.amount.trim();
        }
        if (data.action == null) {
            return;
        }
        message = "";
        error = "";
        switch (data.action) {
            case "Close" -> {
                close();
                return;
            }
            case "Select" -> select(data.player);
            case "Give", "Take", "Set" -> apply(data.action);
            case "Target" -> target = data.target;
            case "Copy", "CopySwitch" -> migrate(data.action.equals("CopySwitch"), store.getExternalData().getWorld());
            default -> error = "Unknown action: " + data.action;
        }
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(cmd, events);
        sendUpdate(cmd, events, false);
    }

    private void select(String name) {
        UUID match = null;
        for (Map.Entry<UUID, String> entry : knownPlayers().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name == null ? "" : name)) {
                match = entry.getKey();
            }
        }
        if (match == null) {
            error = "Unknown player: " + name;
            return;
        }
        selected = match;
        // A new selection starts a new form.
        submittedForm = null;
    }

    private void apply(String action) {
        if (selected == null) {
            error = "Select a player first.";
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            error = amountText.isEmpty() ? "Enter an amount." : "Invalid amount: " + amountText;
            return;
        }
        boolean allowZero = action.equals("Set");
        if (!Double.isFinite(amount) || amount < 0 || (amount == 0 && !allowZero)) {
            error = "The amount must be " + (allowZero ? "zero or more." : "positive.");
            return;
        }
        RenroriaConfig config = Main.CONFIG.get();
        String name = PlayerNameService.getInstance().resolve(selected);
        var operations = Main.getInstance().getBalanceOperations();
        if (action.equals("Set")) {
            if (operations.setBalance(selected, amount, "Admin set")) {
                message = name + "'s balance set to " + config.format(amount) + ".";
            } else {
                error = "Failed to set " + name + "'s balance.";
            }
            return;
        }

        String form = action + ":" + selected + ":" + amount;
        if (!form.equals(submittedForm)) {
            submission.reset();
            submittedForm = form;
        }
        if (submission.isCompleted()) {
            message = action + " " + config.format(amount) + " to " + name + " was already applied.";
            return;
        }
        boolean done = action.equals("Give")
                ? operations.deposit(selected, amount, "Admin give", submission.idempotencyKey())
                : operations.withdraw(selected, amount, "Admin take", submission.idempotencyKey());
        if (done) {
            submission.markCompleted();
            message = (action.equals("Give") ? "Gave " : "Took ") + config.format(amount)
                    + (action.equals("Give") ? " to " : " from ") + name + ".";
        } else {
            error = "Could not " + action.toLowerCase() + " " + config.format(amount) + (action.equals("Give") ? " to " : " from ")
                    + name + " (balance " + config.format(balanceOf(selected)) + ").";
        }
    }

    /** Starts a migration to the chosen target; progress and the result are drawn on the world's thread. */
    private void migrate(boolean switchAfter, World world) {
        if (target == null) {
            error = "Select a storage target first.";
            return;
        }
        MIGRATION.migrate(target, switchAfter, state -> world.execute(() -> {
            migrationState = state;
            UICommandBuilder cmd = new UICommandBuilder();
            cmd.set("#MigrationStateLabel.Text", "State: " + state);
            sendUpdate(cmd, new UIEventBuilder(), false);
        })).thenAccept(result -> world.execute(() -> {
            migrationState = result.success() ? EcoMigrationEngine.State.DONE : EcoMigrationEngine.State.FAILED;
            migrationLine = result.toDisplayLine();
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder events = new UIEventBuilder();
            render(cmd, events);
            sendUpdate(cmd, events, false);
        }));
    }

    /** Redraws the storage panel: the active provider, the targets, the state and the last result. */
    private void renderStorage(UICommandBuilder cmd, UIEventBuilder events) {
        List<String> targets = EcoMigrationEngine.getAvailableTargets();
        if (!targets.contains(target)) {
            target = null;
        }
        cmd.set("#StorageLabel.Text", "Storage: " + Main.getInstance().getActiveStorage().getName());
        cmd.clear("#TargetList");
        for (int i = 0; i < targets.size(); i++) {
            String row = "#TargetList[" + i + "]";
            cmd.append("#TargetList", "Pages/Renroria_EcoAdminStorageTarget.ui");
            events.addEventBinding(CustomUIEventBindingType.Activating, row,
                    EventData.of(K_ACTION, "Target").append(K_TARGET, targets.get(i)), false);
            cmd.set(row + " #TargetName.Text", targets.get(i));
            cmd.set(row + " #TargetIndicator.Visible", targets.get(i).equals(target));
        }
        cmd.set("#MigrationStateLabel.Text", "State: " + migrationState);
        EcoMigrationEngine.MigrationResult last = MIGRATION.getLastResult();
        cmd.set("#MigrationResultLabel.Text", migrationLine != null ? migrationLine : last != null ? last.toDisplayLine() : "");
    }

    /** Redraws the player list, the selection, the amount and the messages. */
    private void render(UICommandBuilder cmd, UIEventBuilder events) {
        RenroriaConfig config = Main.CONFIG.get();
        players.clear();
        players.addAll(knownPlayers().entrySet());
        players.sort(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER));
        cmd.clear("#PlayerList");
        for (int i = 0; i < players.size(); i++) {
            Map.Entry<UUID, String> player = players.get(i);
            String row = "#PlayerList[" + i + "]";
            cmd.append("#PlayerList", "Pages/Renroria_EcoAdminPlayerRow.ui");
            events.addEventBinding(CustomUIEventBindingType.Activating, row,
                    EventData.of(K_ACTION, "Select").append(K_PLAYER, player.getValue()), false);
            cmd.set(row + " #PlayerName.Text", player.getValue());
            cmd.set(row + " #PlayerBalance.Text", config.format(balanceOf(player.getKey())));
            cmd.set(row + " #SelectionIndicator.Visible", player.getKey().equals(selected));
        }
        cmd.set("#SelectedLabel.Text", selected == null ? "Selected: none"
                : "Selected: " + PlayerNameService.getInstance().resolve(selected) + " (" + config.format(balanceOf(selected)) + ")");
        cmd.set("#MessageLabel.Text", message);
        cmd.set("#ErrorLabel.Text", error);
        cmd.set("#ErrorLabel.Visible", !error.isEmpty());
        renderStorage(cmd, events);
    }

    /** Players the storage knows by name, plus those in the balance cache, by UUID. */
    private static Map<UUID, String> knownPlayers() {
        Map<UUID, String> known = new HashMap<>(Main.getInstance().getActiveStorage().getAllPlayerNamesSync());
        for (UUID uuid : Main.getInstance().getEconomyQueries().getAllBalances().keySet()) {
            known.computeIfAbsent(uuid, PlayerNameService.getInstance()::resolve);
        }
        return known;
    }

    /** The balance the economy queries answer with, or the stored one for a player not in the cache. */
    private static double balanceOf(UUID uuid) {
        PlayerBalance cached = Main.getInstance().getEconomyQueries().getPlayerBalance(uuid);
        if (cached != null) {
            return cached.getBalance();
        }
        StorageProvider storage = Main.getInstance().getActiveStorage();
        PlayerBalance stored = storage.loadPlayer(uuid).join();
        return stored != null ? stored.getBalance() : 0;
    }
}
