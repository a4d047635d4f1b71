/*
 * Drives each tab of the /ecotest panel by feeding the host chat and ui lines as Alice, then reads
 * the printed transcript to check labels, statuses and history lines. Most tests start their host
 * through open(), which turns on DebugMode in the config and makes Alice an operator; the refusal
 * test starts one without that config. Long actions are awaited with until(), which polls the
 * transcript. Every test must end with the host's error count at zero.
 */
package com.renroria;

import com.renroria.storage.JsonStorageProvider;
import com.renroria.test.EcoTestScenarios;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /ecotest panel, one test per tab, driven through the stand-in host. */
class EcoTestPanelTest {

    /**
     * Kept in a field so the AfterEach method can stop whichever host the test started.
     */
    private HostHarness host;

    /** Starts the host with debug mode on and opens the panel for an operator. */
    private HostHarness open() throws Exception {
        host = HostHarness.start(false, "{\"DebugMode\":true}");
        host.run("join Alice", "op Alice", "Alice /ecotest");
        return host;
    }

    /** Runs the lines, then waits up to 60s until the output since they began contains the text. */
    private String until(String text, String... lines) {
        // Only output after this offset is searched, so text printed by earlier lines cannot end
        // the wait.
        int from = HostHarness.transcript().length();
        host.run(lines);
        // 120 half-second sleeps give the 60-second limit, and the loop ends as soon as the text
        // appears.
        for (int i = 0; i < 120 && !HostHarness.transcript().substring(from).contains(text); i++) {
            host.run("sleep 0.5");
        }
        String out = HostHarness.transcript().substring(from);
        assertTrue(out.contains(text), "never saw: " + text);
        return out;
    }

    @AfterEach
    void stop() {
        // The error count is checked after stop, so errors raised during shutdown also fail the
        // test.
        if (host != null) host.stop();
        assertEquals(0, StandInHost.errorCount());
    }

    @Test
    void refusedWithoutPermissionOrDebugMode() throws Exception {
        host = HostHarness.start(false, null);
        // The first attempt, before op, is refused for permission; after op it is refused because
        // DebugMode is not set, and the page never opens.
        String out = host.run("join Alice", "Alice /ecotest", "op Alice", "Alice /ecotest");
        assertTrue(out.contains("permission"));
        assertTrue(out.contains("debug mode is disabled"));
        assertFalse(out.contains("page opened"));
    }

    @Test
    void scenariosRunAllPassOrSkipOnH2AndRunSelectedRunsOnlyTheClickedOne() throws Exception {
        open();
        // The button text returning to RUN ALL marks the end of the run, and cutting at the last
        // RUNNING... keeps only that run's status lines, each of which must be PASS or SKIP.
        String out = until("#RunAllButton.Text = RUN ALL", "Alice ui Action=RunAll");
        out = out.substring(out.lastIndexOf("RUNNING..."));
        assertFalse(out.contains("[FAIL]"), out);
        assertEquals(EcoTestScenarios.ALL.size(), count(out, "#ScenarioStatus.Text = \\[(PASS|SKIP)\\]"));

        host.run("Alice ui Action=ClearResults", "Alice ui ScenarioId=S-02");
        // After clearing the results and picking S-02, the awaited text ends with a newline so RUN
        // ALL cannot match it; exactly one PASS may then appear, at list index 1.
        out = until("#RunSelectedButton.Text = RUN\n", "Alice ui Action=RunSelected");
        out = out.substring(out.lastIndexOf("RUNNING..."));
        assertTrue(out.contains("#ScenarioList[1] #ScenarioStatus.Text = [PASS]"));
        assertEquals(1, count(out, "#ScenarioStatus.Text = \\[PASS\\]"));
    }

    @Test
    void stressRunStoppedEarlyLeavesAPassingHistoryLine() throws Exception {
        open();
        host.run("Alice ui Tab=STRESS", "Alice ui Duration=10", "Alice ui Action=StartStress", "sleep 2");
        // The run is stopped about two seconds into its ten, with trader and raider at four
        // workers, so the history line must show 0 to 3 seconds, at least one operation and no
        // failures.
        String out = until("#HistoryLine.Text", "Alice ui Action=StopStress");
        assertTrue(out.matches("(?s).*trader\\+raider 4w [0-3]s \\| [1-9]\\d* ops 0 fail \\| \\[PASS\\].*"), out);
        assertTrue(out.contains("Status: STOPPED"));
        // A launderer's three hops never include a transfer to itself, so a sound economy passes;
        // the stopped run's timer does not cut the next run short.
        out = until("launderer 1w", "Alice ui Profile=trader", "Alice ui Profile=raider",
                "Alice ui Profile=launderer", "Alice ui Workers=1", "Alice ui Action=StartStress");
        // 1\d s requires 10 to 19 seconds, so the new ten-second run went its full length.
        assertTrue(out.matches("(?s).*launderer 1w 1\\ds \\| \\d+ ops 0 fail \\| \\[PASS\\].*"), out);
    }

    @Test
    void ledgerVerifySumThenOrphanShowsInInvariantAndSecurityLog() throws Exception {
        open();
        // For the sandbox account the ledger sum and the balance must agree and be marked OK.
        String out = host.run("Alice ui Tab=LEDGER",
                "Alice ui @LedgerFilterValue=" + EcoTestScenarios.SANDBOX_A, "Alice ui Action=VerifySum");
        assertTrue(out.matches("(?s).*#LedgerMessageLabel.Text = SUM\\(delta\\)=\\S+  Balance=\\S+  \\[OK\\]\n.*"), out);
        // Balances above the ledger are as wrong as balances below it.
        UUID stray = UUID.randomUUID();
        // An orphan delta of -50 for an unknown UUID must show as an anomaly of -50.0000 with
        // FAIL; it is removed before the panel's own InjectOrphan action is tried.
        Main.getInstance().getActiveStorage().injectOrphanDeltaForTest(stray, -50.0);
        out = host.run("Alice ui Tab=INVARIANT", "Alice ui Action=CheckNow", "Alice ui Tab=LEDGER");
        assertTrue(out.contains("#AnomalyValueLabel.Text = -50.0000\n[Alice] ui #AnomalyStatusLabel.Text = [FAIL]"), out);
        Main.getInstance().getActiveStorage().removeOrphanDeltaForTest(stray);
        assertTrue(host.run("Alice ui Action=InjectOrphan").contains("Orphan injected"));
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        // After the panel's injection these deposits must lead to the violation being written to
        // the security alerts log, and the next check must show FAIL and a history line.
        for (int i = 0; i < 5; i++) {
            Main.getInstance().getBalanceOperations().deposit(alice, 1, "test");
        }
        assertTrue(Files.readString(Path.of("mods", "Renroria", "security_alerts.log"))
                .contains("Conservation invariant violated"));
        out = host.run("Alice ui Tab=INVARIANT", "Alice ui Action=CheckNow");
        assertTrue(out.contains("#AnomalyStatusLabel.Text = [FAIL]"));
        assertTrue(out.contains("#InvariantHistoryList[0] #InvariantLine.Text"));
    }

    @Test
    void dbSwitchToJsonKeepsTheEconomyWorking() throws Exception {
        open();
        // Waits until the switch reports rows loaded; the result message is compared in lower
        // case.
        String out = until("rows loaded", "Alice ui Tab=DB_SWITCH", "Alice ui DbTarget=json",
                "Alice ui Action=ConfirmSwitch");
        assertTrue(out.toLowerCase().contains("#dbswitchmessagelabel.text = ok: h2 >> json"), out);
        assertTrue(Main.getInstance().getActiveStorage() instanceof JsonStorageProvider);
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        // The new store starts empty, so Alice's account opens there at the starting balance.
        assertTrue(Main.getInstance().getBalanceOperations().deposit(alice, 5, "test"));
        // Both the query service and the JSON store read back 100 + 5 = 105.
        assertEquals(105.0, Main.getInstance().getEconomyQueries().getBalance(alice));
        assertEquals(105.0, Main.getInstance().getActiveStorage().loadPlayer(alice).join().getBalance());
        // Without a ledger the JSON store still applies one idempotency key once.
        assertTrue(Main.getInstance().getEconomyRuntime().deposit(alice, 5, "keyed", "ecotest-key"));
        // The second deposit reuses ecotest-key and is refused, so the balance only goes from 105
        // to 110.
        assertFalse(Main.getInstance().getEconomyRuntime().deposit(alice, 5, "again", "ecotest-key"));
        assertEquals(110.0, Main.getInstance().getEconomyQueries().getBalance(alice));
    }

    @Test
    void reportWritesEverySectionAndShowsItsSummary() throws Exception {
        open();
        String out = until("Saved to: ", "Alice ui Tab=REPORT", "Alice ui Action=GenerateReport");
        // The file path after Saved to: is taken from the output, and the file must hold every
        // listed section.
        Matcher file = Pattern.compile("Saved to: (\\S+)").matcher(out);
        assertTrue(file.find());
        String report = Files.readString(Path.of(file.group(1)));
        for (String section : new String[] {"[CONFIG]", "Cached Players", "Conservation Anomaly",
                "[COIN TRANSACTIONS]", "PlaceholderManager .......... ACTIVE", "Security Logger ............. ACTIVE"}) {
            assertTrue(report.contains(section), section);
        }
        assertTrue(out.contains("#ReportSummaryLabel.Text = Players: "));
    }

    private static int count(String text, String regex) {
        return (int) Pattern.compile(regex).matcher(text).results().count();
    }
}
