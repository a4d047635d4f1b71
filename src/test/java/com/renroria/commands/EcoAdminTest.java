/*
 * Exercises /eco and its subcommands, the balance HUD and the admin page by feeding player,
 * console and ui lines to the host and searching the printed output. Most tests go through run(),
 * which starts a host on an empty data folder with Alice as operator and Bob without rights, both
 * at 100. Tests that need their own config or a restart start the host themselves. Balances are
 * read back through the economy queries.
 */
package com.renroria.commands;

import com.renroria.HostHarness;
import com.renroria.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /eco, its subcommands, the balance HUD and the admin page, through the stand-in host on H2. */
class EcoAdminTest {

    /**
     * Set by each test so the AfterEach method can stop it.
     */
    private HostHarness host;

    /** Starts a fresh host, joins Alice (op) and Bob, runs the lines and returns their output. */
    private String run(String... lines) throws Exception {
        host = HostHarness.start(false, null);
        host.run("join Alice", "op Alice", "join Bob");
        return host.run(lines);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private static double balance(String name) {
        // The same name-based offline UUID that the join lines use for the player.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return Main.getInstance().getEconomyQueries().getBalance(uuid);
    }

    @Test
    void giveAddsAndABadAmountChangesNothing() throws Exception {
        // 250 is added to the starting 100 for 350; abc cannot be parsed and 0 is not positive, so
        // both change nothing, and the HUD shows the final 350.
        String out = run("Alice /eco give 250", "Alice /eco give abc", "Alice /eco give 0");
        assertTrue(out.contains("[Alice] Added $250.00. New balance: $350.00"), out);
        assertTrue(out.contains("[Alice] Invalid amount: abc"), out);
        assertTrue(out.contains("[Alice] Amount must be positive."), out);
        assertTrue(out.contains("[Alice] hud #BalanceText.Text = $350.00"), out);
        assertEquals(350.0, balance("Alice"));
    }

    @Test
    void takeRemovesAndMoreThanTheBalanceChangesNothing() throws Exception {
        // 100 - 40 = 60; taking 999999 is refused and the balance stays 60.
        String out = run("Alice /eco take 40", "Alice /eco take 999999");
        assertTrue(out.contains("[Alice] Removed $40.00. New balance: $60.00"), out);
        assertTrue(out.contains("[Alice] Cannot take $999,999.00: the balance is $60.00"), out);
        assertEquals(60.0, balance("Alice"));
    }

    @Test
    void setAndResetAnswerWithTheBalance() throws Exception {
        assertTrue(run("Alice /eco set 42.5").contains("[Alice] Balance set to $42.50"));
        assertEquals(42.5, balance("Alice"));
        // A zero balance is allowed, and reset restores the starting 100.
        assertTrue(host.run("Alice /eco set 0").contains("[Alice] Balance set to $0.00"));
        assertEquals(0.0, balance("Alice"));
        assertTrue(host.run("Alice /eco reset").contains("[Alice] Balance reset to $100.00"));
        assertEquals(100.0, balance("Alice"));
    }

    @Test
    void consoleGetsHelpTopAndMetricsAndAPlayerWithoutPermissionIsRefused() throws Exception {
        // Alice reaches 150 and leaves, yet top still lists her and metrics counts two cached
        // players and one balance change; Bob is refused for both give and top, and his balance
        // stays 100.
        String out = run("Alice /eco give 50", "leave Alice", "console /eco", "console /eco top",
                "console /eco metrics", "Bob /eco give 5", "Bob /eco top");
        assertTrue(out.contains("[console]   /eco rollback confirm - Execute last previewed rollback"), out);
        assertTrue(out.contains("[console] #1 Alice: $150.00\n[console] #2 Bob: $100.00"), out);
        assertTrue(out.contains("[console]   Cached players: 2"), out);
        assertTrue(out.contains("[console]   Balance changes since start: 1"), out);
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of refusals.
        assertEquals(2, out.split("\\[Bob] You do not have permission", -1).length - 1, out);
        assertEquals(100.0, balance("Bob"));
    }

    @Test
    void topShowsTheTrendSinceTheDailySnapshot() throws Exception {
        // The snapshot time is two seconds ahead in UTC with nanoseconds dropped, so its text
        // matches what top prints; the three-second sleep lets it pass, then top shows +0 and,
        // after the give of 50, +50.
        String at = LocalTime.now(ZoneOffset.UTC).plusSeconds(2).withNano(0).toString();
        host = HostHarness.start(false, "{\"TopBalanceSnapshotTime\":\"" + at + "\"}");
        String out = host.run("join Alice", "sleep 3", "console /eco top", "op Alice", "Alice /eco give 50",
                "console /eco top");
        assertTrue(out.contains("[console] #1 Alice: $100.00 (+$0.00 since " + at + ")"), out);
        assertTrue(out.contains("[console] #1 Alice: $150.00 (+$50.00 since " + at + ")"), out);
    }

    @Test
    void hudToggleSurvivesARestart() throws Exception {
        String out = run("Alice /eco hud");
        assertTrue(out.contains("[Alice] hud hidden") && out.contains("[Alice] Balance HUD hidden."), out);
        host.stop();
        // Restarted with the data kept, the hidden setting must hold, so the give prints no HUD
        // update until /eco hud shows 101.
        host = HostHarness.start(true, null);
        out = host.run("join Alice", "op Alice", "Alice /eco give 1");
        assertFalse(out.contains("[Alice] hud"), out);
        out = host.run("Alice /eco hud");
        assertTrue(out.contains("[Alice] hud #BalanceText.Text = $101.00"), out);
    }

    @Test
    void rollbackPreviewThenConfirmRestoresTheEarlierBalance() throws Exception {
        // "-0m" is the ledger balance now; the preview keeps it until confirm.
        String out = run("Alice /eco rollback Bob -0m", "op Bob", "Bob /eco give 50", "Alice /eco rollback confirm");
        // The preview is taken while Bob has 100; Bob then gives himself 50, and confirm restores
        // the previewed 100 for one player and clears the pending rollback.
        assertTrue(out.contains("[Alice] Bob: $100.00 -> $100.00"), out);
        assertTrue(out.contains("[Alice] Rollback applied to 1 player(s)."), out);
        assertEquals(100.0, balance("Bob"));
        assertTrue(host.run("Alice /eco rollback confirm").contains("[Alice] No pending rollback."));
    }

    @Test
    void pageGivesToTheSelectedPlayerOnceAndShowsErrors() throws Exception {
        // Give with no player selected, and then with -5, each shows an error and leaves Bob at
        // 100.
        String out = run("Alice /eco", "Alice ui @Amount=50 Action=Give", "Alice ui Action=Select Player=Bob",
                "Alice ui @Amount=-5 Action=Give");
        assertTrue(out.contains("ui #ErrorLabel.Text = Select a player first."), out);
        assertTrue(out.contains("ui #ErrorLabel.Text = The amount must be positive."), out);
        assertEquals(100.0, balance("Bob"));
        // Two identical gives of 50 apply once, bringing Bob to 150 at list index 1, and the
        // second is reported as already applied.
        out = host.run("Alice ui @Amount=50 Action=Give", "Alice ui @Amount=50 Action=Give");
        assertEquals(150.0, balance("Bob"));
        assertTrue(out.contains("ui #PlayerList[1] #PlayerBalance.Text = $150.00"), out);
        assertTrue(out.contains("was already applied"), out);
        assertTrue(host.run("Alice ui Action=Close").contains("[Alice] page closed: EcoAdminGui"));
        assertEquals(0, StandInHost.errorCount());
    }
}
