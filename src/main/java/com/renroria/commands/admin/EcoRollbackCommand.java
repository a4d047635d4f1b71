/*
 * Rolls balances back to what the ledger held at a past moment, in two steps. A first call parses
 * the target and time, reads historic balances from the active storage, stores them in PENDING
 * under the sender's key and prints a preview. A later "confirm" call from the same sender removes
 * that map and writes each balance. Nothing changes until confirm. A new preview from the same
 * sender replaces the one still pending. Storage must report ledger support before any preview
 * runs.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.platform.hytale.HytaleCommandSupport;
import com.renroria.storage.StorageProvider;
import com.renroria.util.PlayerNameService;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Admin rollback command.
 * Usage: /eco rollback <player|*> <time>
 * Then:  /eco rollback confirm
 *
 * Time formats: 2026-03-14T18:00 | -2h | -30m | -1d | yesterday
 * Requires MySQL storage (for ledger support).
 */
public class EcoRollbackCommand extends AbstractAsyncCommand {

    /** senderKey → pending rollback balances by player UUID */
    private static final ConcurrentHashMap<String, Map<UUID, Double>> PENDING = new ConcurrentHashMap<>();

    public EcoRollbackCommand() {
        super("rollback", "Preview or execute a balance rollback to a past timestamp");
        // Extra arguments are allowed because the player, time and confirm tokens are read by hand
        // from the raw input string rather than from declared arguments.
        setAllowsExtraArguments(true);
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Parse raw args manually
        String rawArgsStr = CommandUtil.stripCommandName(ctx.getInputString());
        // Blank input gives an empty array instead of one empty string, so the size checks below
        // see zero arguments.
        String[] rawArgs = rawArgsStr.trim().isEmpty() ? new String[0] : rawArgsStr.trim().split("\\s+");
        List<String> args = Arrays.asList(rawArgs);
        // Skip leading "rollback" if Hytale included it
        int offset = 0;
        // Skips every leading "rollback" token, ignoring case, so the arguments from offset on
        // begin at the player, "*" or "confirm".
        while (offset < args.size() && args.get(offset).equalsIgnoreCase("rollback")) {
            offset++;
        }

        if (args.size() <= offset) {
            sendUsage(ctx);
            return CompletableFuture.completedFuture(null);
        }

        String firstArg = args.get(offset);

        // /eco rollback confirm
        if (firstArg.equalsIgnoreCase("confirm")) {
            // "confirm" is matched before the argument-count check, so it needs no further
            // arguments, and any tokens after it are ignored.
            return executeConfirm(ctx);
        }

        // Need at least: <player|*> <time>  → offset+2 args
        if (args.size() < offset + 2) {
            sendUsage(ctx);
            return CompletableFuture.completedFuture(null);
        }

        String playerArg = firstArg;
        String timeArg = args.get(offset + 1);

        // The time is parsed before storage is checked, so a bad time string is reported even when
        // storage has no ledger support.
        Optional<Instant> parsedTime = parseTime(timeArg);
        if (parsedTime.isEmpty()) {
            ctx.sendMessage(Message.raw("Invalid time format. Use: 2026-03-14T18:00 | -2h | -30m | -1d | yesterday").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Verify storage supports ledger
        StorageProvider storage = Main.getInstance().getActiveStorage();
        if (!storage.hasLedgerSupport()) {
            ctx.sendMessage(Message.raw("Rollback requires MySQL storage with ledger support.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Preview mode
        if (playerArg.equals("*")) {
            // "*" previews every player in the ledger snapshot, and any other value is treated as
            // a username.
            return executePreviewAll(ctx, parsedTime.get());
        } else {
            return executePreviewPlayer(ctx, playerArg, parsedTime.get());
        }
    }

    // =========================================
    // PREVIEW — All Players
    // =========================================

    private CompletableFuture<Void> executePreviewAll(CommandContext ctx, Instant at) {
        return CompletableFuture.runAsync(() -> {
            StorageProvider storage = Main.getInstance().getActiveStorage();
            // The ledger snapshot decides who is rolled back. A player with a current balance but
            // no ledger entry at this time does not appear here and is not touched by confirm.
            Map<UUID, Double> historicBalances = storage.getAllBalancesAtTime(at);

            if (historicBalances.isEmpty()) {
                ctx.sendMessage(Message.raw("No ledger data found for timestamp: " + at).color(Color.RED));
                return;
            }

            // Get current balances
            Map<UUID, Double> currentBalances = new HashMap<>();
            // Current balances are used only for the displayed difference, and a player missing
            // from them shows 0.0 as current.
            Main.getInstance().getEconomyQueries().getAllBalances().forEach((uuid, pb) ->
                    currentBalances.put(uuid, pb.getBalance()));

            // Store pending rollback
            PENDING.put(HytaleCommandSupport.senderKey(ctx), historicBalances);

            // Show preview (up to 10 lines)
            Color gold = new Color(0xFFD700);
            // The whole historic map is already pending before this header is sent, so confirm
            // applies every entry, not just the ones listed.
            ctx.sendMessage(Message.raw("=== Rollback Preview [" + at + "] ===").color(gold));

            int shown = 0;
            PlayerNameService nameService = PlayerNameService.getInstance();
            for (Map.Entry<UUID, Double> entry : historicBalances.entrySet()) {
                // shown is tested before it is incremented, so entries one to ten are printed and
                // the eleventh triggers the summary. With 25 entries, ten lines print and then
                // "... and 15 more".
                if (shown++ >= 10) {
                    ctx.sendMessage(Message.raw("... and " + (historicBalances.size() - 10) + " more").color(Color.GRAY));
                    break;
                }
                double current = currentBalances.getOrDefault(entry.getKey(), 0.0);
                // Each name lookup is joined inside this async task, one entry at a time. Without
                // a name service, the first eight characters of the UUID are shown instead.
                String name = nameService != null
                        ? nameService.resolveAsync(entry.getKey()).join()
                        : entry.getKey().toString().substring(0, 8);
                // diff is historic minus current, shown green when zero or positive and red
                // otherwise. For example, current 150 and historic 100 give diff -50 in red, and a
                // "+" is added only for non-negative values.
                double diff = entry.getValue() - current;
                Color diffColor = diff >= 0 ? new Color(0x32CD32) : new Color(0xFF6347);

                ctx.sendMessage(Message.join(
                        Message.raw(name + ": ").color(Color.WHITE),
                        Message.raw(Main.CONFIG.get().format(current)).color(Color.GRAY),
                        Message.raw(" -> ").color(Color.WHITE),
                        Message.raw(Main.CONFIG.get().format(entry.getValue())).color(Color.WHITE),
                        Message.raw(" (" + (diff >= 0 ? "+" : "") + Main.CONFIG.get().format(diff) + ")").color(diffColor)
                ));
            }
            // The count is the full map size, including entries past the ten shown.
            ctx.sendMessage(Message.raw("Run /eco rollback confirm to apply to all " + historicBalances.size() + " players.").color(gold));
        });
    }

    // =========================================
    // PREVIEW — Single Player
    // =========================================

    private CompletableFuture<Void> executePreviewPlayer(CommandContext ctx, String playerName, Instant at) {
        // Usernames must be 3 to 16 letters, digits or underscores, and anything else is rejected
        // before any lookup.
        if (!playerName.matches("^[a-zA-Z0-9_]{3,16}$")) {
            ctx.sendMessage(Message.raw("Invalid username format").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The chained future is returned, so the command completes only after the lookup and the
        // preview messages.
        return PlayerNameService.getInstance().resolveUuid(playerName)
                .thenAccept(uuid -> {
                    if (uuid == null) {
                        ctx.sendMessage(Message.raw("Player not found: " + playerName).color(Color.RED));
                        return;
                    }

                    StorageProvider storage = Main.getInstance().getActiveStorage();
                    double historic = storage.getBalanceAtTime(uuid, at);

                    // A negative result from getBalanceAtTime is read as no ledger data, and
                    // nothing is stored as pending.
                    if (historic < 0) {
                        ctx.sendMessage(Message.raw("No ledger data for " + playerName + " at " + at).color(Color.RED));
                        return;
                    }

                    double current = Main.getInstance().getEconomyQueries().getBalance(uuid);
                    double diff = historic - current;
                    Color diffColor = diff >= 0 ? new Color(0x32CD32) : new Color(0xFF6347);

                    // Replaces any earlier pending rollback from this sender, including an
                    // all-players one, with this single entry.
                    PENDING.put(HytaleCommandSupport.senderKey(ctx), Map.of(uuid, historic));

                    ctx.sendMessage(Message.raw("=== Rollback Preview [" + at + "] ===").color(new Color(0xFFD700)));
                    ctx.sendMessage(Message.join(
                            Message.raw(playerName + ": ").color(Color.WHITE),
                            Message.raw(Main.CONFIG.get().format(current)).color(Color.GRAY),
                            Message.raw(" -> ").color(Color.WHITE),
                            Message.raw(Main.CONFIG.get().format(historic)).color(Color.WHITE),
                            Message.raw(" (" + (diff >= 0 ? "+" : "") + Main.CONFIG.get().format(diff) + ")").color(diffColor)
                    ));
                    ctx.sendMessage(Message.raw("Run /eco rollback confirm to apply.").color(new Color(0xFFD700)));
                });
    }

    // =========================================
    // CONFIRM — Apply pending rollback
    // =========================================

    private CompletableFuture<Void> executeConfirm(CommandContext ctx) {
        return CompletableFuture.runAsync(() -> {
            // Taking the entry out with remove, instead of reading it, lets each preview be
            // confirmed only once, because a second confirm finds nothing. The atomic remove on
            // the concurrent map also keeps two simultaneous confirms from both applying it.
            Map<UUID, Double> pending = PENDING.remove(HytaleCommandSupport.senderKey(ctx));
            if (pending == null || pending.isEmpty()) {
                ctx.sendMessage(Message.raw("No pending rollback. Run /eco rollback <player|*> <time> first.").color(Color.RED));
                return;
            }

            // The reason text carries the local time when confirm runs, not the target time of the
            // rollback.
            String ts = LocalDateTime.now().toString();
            int applied = 0;
            // Balances are written one player at a time. A failed write is left out of the count
            // but does not stop the others. The pending map is already removed, so a retry needs a
            // fresh preview.
            for (Map.Entry<UUID, Double> entry : pending.entrySet()) {
                if (Main.getInstance().getEconomyRuntime().setBalance(entry.getKey(), entry.getValue(), "Admin rollback to " + ts)) {
                    applied++;
                }
            }

            // Success is reported only when every entry was written. Otherwise the applied and
            // total counts are shown in red.
            if (applied == pending.size()) {
                ctx.sendMessage(Message.raw("Rollback applied to " + applied + " player(s).").color(new Color(0x32CD32)));
            } else {
                ctx.sendMessage(Message.raw("Rollback partially applied: " + applied + "/" + pending.size() + " player(s).").color(Color.RED));
            }
        });
    }

    // =========================================
    // HELPERS
    // =========================================

    /**
     * Parse a time argument string into an Instant.
     * Supports: {@code 2026-03-14T18:00}, {@code -2h}, {@code -30m}, {@code -1d}, {@code yesterday}
     *
     * @return {@link Optional#empty()} if the format is unrecognized
     */
    public static Optional<Instant> parseTime(String timeArg) {
        // Try ISO format first: 2026-03-14T18:00
        try {
            // && binds tighter than ||, so an ISO parse is tried for any argument containing "T",
            // or containing "-" and longer than five characters. "-30m" skips straight to the
            // relative branch. "-1000m" is six characters, so it first fails the ISO parse, the
            // exception is swallowed, and it falls through to the relative branch.
            if (timeArg.contains("T") || timeArg.contains("-") && timeArg.length() > 5) {
                return Optional.of(LocalDateTime.parse(timeArg, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            }
        } catch (Exception ignored) {}

        // Relative format: -2h, -30m, -1d
        try {
            if (timeArg.startsWith("-")) {
                // Everything between the leading "-" and the last character is the number. "-30m"
                // gives "30" and unit 'm', which means minutes. A bare "-" or "-h" throws here or
                // in parseLong, and the catch below turns that into empty.
                String num = timeArg.substring(1, timeArg.length() - 1);
                char unit = timeArg.charAt(timeArg.length() - 1);
                long val = Long.parseLong(num);
                Instant instant = switch (unit) {
                    case 'h' -> Instant.now().minus(val, ChronoUnit.HOURS);
                    case 'm' -> Instant.now().minus(val, ChronoUnit.MINUTES);
                    case 'd' -> Instant.now().minus(val, ChronoUnit.DAYS);
                    // An unknown unit yields null, which ofNullable turns into an empty result.
                    default -> null;
                };
                return Optional.ofNullable(instant);
            }
            if (timeArg.equalsIgnoreCase("yesterday")) {
                // "yesterday" means exactly one day before now, not the start of the previous
                // calendar day.
                return Optional.of(Instant.now().minus(1, ChronoUnit.DAYS));
            }
        } catch (Exception ignored) {}

        return Optional.empty();
    }

    private static void sendUsage(CommandContext ctx) {
        ctx.sendMessage(Message.raw("Usage: /eco rollback <player|*> <time>").color(Color.RED));
        ctx.sendMessage(Message.raw("  time: 2026-03-14T18:00 | -2h | -30m | -1d | yesterday").color(Color.GRAY));
        ctx.sendMessage(Message.raw("Then: /eco rollback confirm").color(Color.GRAY));
    }
}
