/*
 * Runs an in-game test dashboard page with six tab panels: scenarios, stress, ledger, storage
 * switch, invariant and report. build binds every button to a one-key event payload and draws the
 * first state. handleDataEvent decodes each payload through TestGuiData.CODEC, changes the page's
 * fields and redraws through refreshUI, which rebuilds every panel and then sets which one is
 * visible. Scenario runs, storage switches and reports go to the economy runtime's ioExecutor.
 * Those tasks write their results into the same fields and push an update for only their own
 * panel. Stress runs go through EcoTestStressEngine, whose callbacks push stress-panel updates.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.storage.StorageProvider;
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * EcoTest -- In-game test dashboard.
 * <p>
 * Provides 6 tabs:
 * - SCENARIOS: run predefined scenarios (single or all)
 * - STRESS: configure profiles + live metrics + history
 * - LEDGER: verify SUM(delta) invariant + inject orphan
 * - DB_SWITCH: switch storage provider
 * - INVARIANT: live conservation anomaly display + history
 * - REPORT: generate report
 */
public class EcoTestGui extends InteractiveCustomUIPage<EcoTestGui.TestGuiData> {

    // ========== TABS ==========

    private enum Tab { SCENARIOS, STRESS, LEDGER, DB_SWITCH, INVARIANT, REPORT }
    /**
     * Read only by updateTabVisibility; set from Tab.valueOf on tab events, so it always names one
     * of the six panels.
     */
    private Tab currentTab = Tab.SCENARIOS;

    // ========== SCENARIOS STATE ==========

    private volatile List<TestResult> testResults = new ArrayList<>();
    /**
     * The scenarioId of the last clicked row; while null, RunSelected does nothing and the detail
     * panel shows "none".
     */
    private String selectedId = null;
    /**
     * Set before a scenario task is submitted and cleared by that task when it ends; while true,
     * RunAll and RunSelected are ignored and both buttons read "RUNNING...". Both fields are
     * volatile, because the task's thread writes them and the event thread reads them.
     */
    private volatile boolean scenarioRunning = false;

    // ========== STRESS STATE ==========

    private Set<EcoTestStressEngine.Profile> activeProfiles = EnumSet.of(
            EcoTestStressEngine.Profile.TRADER, EcoTestStressEngine.Profile.RAIDER
    );
    /**
     * The defaults 2 and 30 match the "[2]" and "[30s]" highlights drawn by buildStressTab, so the
     * first render already shows a selected worker count and duration.
     */
    private int workersPerProfile = 2;
    private int durationSec = 30;
    /**
     * Flipped by ToggleBypass and copied into the StressConfig when a run starts; changing it
     * mid-run does not affect that run.
     */
    private boolean bypassRateLimit = false;

    // ========== LEDGER STATE ==========

    private String ledgerFilter = "";
    /**
     * Status text for the ledger panel; set by VerifySum and InjectOrphan, and emptied by
     * LedgerSearch.
     */
    private String ledgerMessage = "";

    // ========== DB SWITCH STATE ==========

    private String pendingSwitch = null;
    private String dbSwitchMessage = "";

    // ========== ENGINES ==========

    private final EcoTestStressEngine stressEngine       = new EcoTestStressEngine();
    private final EcoTestDbSwitcher   dbSwitcher         = new EcoTestDbSwitcher();
    private final EcoTestConservationChecker conservation = new EcoTestConservationChecker();

    // ========== REPORT STATE ==========

    private boolean reportGenerating = false;
    private String reportStatus = "No report generated yet";
    private String reportIssues = "";
    private String reportFilePath = "";
    private String reportSummary = "Press GENERATE to create a report.";

    // ========== DATA CLASS ==========

    public static class TestGuiData {
        /**
         * Each event binding sends exactly one key, so the other fields keep their default null;
         * handleDataEvent relies on this to pick the handler from the first non-null field.
         */
        public String tab, action, scenarioId, profile, workers, duration, dbTarget, ledgerFilter;

        /**
         * The key strings must equal the K_ constants used by the bindings. The ledger filter key
         * keeps its '@' prefix because its binding sends the selector "#LedgerSearch.Value" rather
         * than a literal, so the box's current text arrives here.
         */
        public static final BuilderCodec<TestGuiData> CODEC = BuilderCodec.builder(TestGuiData.class, TestGuiData::new)
                .append(new KeyedCodec<>("Tab",        Codec.STRING), (d, v, e) -> d.tab        = v, (d, e) -> d.tab).add()
                .append(new KeyedCodec<>("Action",     Codec.STRING), (d, v, e) -> d.action     = v, (d, e) -> d.action).add()
                .append(new KeyedCodec<>("ScenarioId", Codec.STRING), (d, v, e) -> d.scenarioId = v, (d, e) -> d.scenarioId).add()
                .append(new KeyedCodec<>("Profile",    Codec.STRING), (d, v, e) -> d.profile    = v, (d, e) -> d.profile).add()
                .append(new KeyedCodec<>("Workers",    Codec.STRING), (d, v, e) -> d.workers    = v, (d, e) -> d.workers).add()
                .append(new KeyedCodec<>("Duration",   Codec.STRING), (d, v, e) -> d.duration   = v, (d, e) -> d.duration).add()
                .append(new KeyedCodec<>("DbTarget",   Codec.STRING), (d, v, e) -> d.dbTarget   = v, (d, e) -> d.dbTarget).add()
                .append(new KeyedCodec<>("@LedgerFilterValue", Codec.STRING), (d, v, e) -> d.ledgerFilter = v, (d, e) -> d.ledgerFilter).add()
                .build();
    }

    // ========== CONSTRUCTOR ==========

    public EcoTestGui(@NonNullDecl PlayerRef playerRef) {
        // The page can be dismissed by the player, and incoming events are decoded with
        // TestGuiData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismiss, TestGuiData.CODEC);
        // Seeds the list with pending rows so the scenario list is filled before any scenario has
        // run.
        this.testResults = EcoTestScenarios.pendingResults();
    }

    // ========== BUILD ==========

    @Override
    public void build(@NonNullDecl Ref<EntityStore> ref,
                      @NonNullDecl UICommandBuilder cmd,
                      @NonNullDecl UIEventBuilder events,
                      @NonNullDecl Store<EntityStore> store) {
        // The layout is appended first; every selector bound or set below must exist in this .ui
        // file or its appended row templates.
        cmd.append("Pages/Renroria_TestPage.ui");

        // Close button
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of(K_ACTION, "Close"), false);

        // Tabs
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabScenarios",
                EventData.of(K_TAB, "SCENARIOS"), false);
        // Tab payloads must spell a Tab constant name exactly, because handleDataEvent converts
        // them with Tab.valueOf, which throws on any other string.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabStress",
                EventData.of(K_TAB, "STRESS"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabLedger",
                EventData.of(K_TAB, "LEDGER"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabDbSwitch",
                EventData.of(K_TAB, "DB_SWITCH"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabInvariant",
                EventData.of(K_TAB, "INVARIANT"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TabReport",
                EventData.of(K_TAB, "REPORT"), false);

        // Stress profile toggles
        for (var p : EcoTestStressEngine.Profile.values()) {
            // The selector is built from the capitalised uiId, for example uiId "abc" gives
            // "#ProfileBtnAbc", the same form buildStressTab sets text on. The payload carries
            // label(), which toggleProfile matches back to the enum.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ProfileBtn" + capitalize(p.uiId()),
                    EventData.of(K_PROFILE, p.label()), false);
        }

        // Stress config buttons
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Workers1Btn",  EventData.of(K_WORKERS, "1"), false);
        // Worker and duration buttons send fixed numeric strings that handleDataEvent parses; a
        // new button also needs a matching highlight line in buildStressTab, or its value never
        // shows as selected.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Workers2Btn",  EventData.of(K_WORKERS, "2"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Workers5Btn",  EventData.of(K_WORKERS, "5"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Dur10Btn",     EventData.of(K_DURATION, "10"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Dur30Btn",     EventData.of(K_DURATION, "30"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Dur60Btn",     EventData.of(K_DURATION, "60"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Dur120Btn",    EventData.of(K_DURATION, "120"), false);
        // Start, stop and bypass share the Action key, so they are told apart only by the switch
        // in handleDataEvent.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StartStressBtn", EventData.of(K_ACTION, "StartStress"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StopStressBtn",  EventData.of(K_ACTION, "StopStress"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BypassRateLimitBtn", EventData.of(K_ACTION, "ToggleBypass"), false);

        // Ledger search
        cmd.set("#LedgerSearch.Value", ledgerFilter);
        // Fires on every edit with the box's current value, which only updates ledgerFilter and
        // does not redraw.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#LedgerSearch",
                EventData.of(K_LEDGER_FILTER, "#LedgerSearch.Value"), false);
        // The search button only clears the ledger message and redraws; the filter itself is
        // already stored by the ValueChanged binding.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#LedgerSearchBtn",
                EventData.of(K_ACTION, "LedgerSearch"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#VerifySumBtn",
                EventData.of(K_ACTION, "VerifySum"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#InjectOrphanBtn",
                EventData.of(K_ACTION, "InjectOrphan"), false);

        // DB Switch provider buttons
        for (String provider : EcoTestDbSwitcher.availableProviders()) {
            // The selector uses the capitalised provider name, while the payload carries the name
            // unchanged, which is what pendingSwitch and dbSwitcher.switchTo receive.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#DbBtn" + capitalize(provider),
                    EventData.of(K_DB_TARGET, provider), false);
        }
        // Confirming is a separate event so a provider click only stages a switch.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmSwitchBtn",
                EventData.of(K_ACTION, "ConfirmSwitch"), false);

        // Invariant
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CheckNowBtn",
                EventData.of(K_ACTION, "CheckNow"), false);

        // Report
        events.addEventBinding(CustomUIEventBindingType.Activating, "#GenerateReportBtn",
                EventData.of(K_ACTION, "GenerateReport"), false);
        // Both report buttons go to handleGenerateReport; they differ only in the withTests flag.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#GenerateReportWithTestsBtn",
                EventData.of(K_ACTION, "GenerateReportWithTests"), false);

        // The first render uses the same builders as refreshUI. Only the scenarios builder takes
        // the event builder, because it registers the Run buttons and one click binding per row.
        buildScenariosTab(cmd, events);
        buildStressTab(cmd);
        buildLedgerTab(cmd);
        buildDbSwitchTab(cmd);
        buildInvariantTab(cmd);
        buildReportTab(cmd);
        // Visibility is set last, after every panel has its content.
        updateTabVisibility(cmd);
    }

    // ========== EVENT HANDLING ==========

    @Override
    public void handleDataEvent(@NonNullDecl Ref<EntityStore> ref,
                                @NonNullDecl Store<EntityStore> store,
                                @NonNullDecl TestGuiData data) {
        // The base handler runs first, then exactly one branch below handles the payload.
        super.handleDataEvent(ref, store, data);

        // Branches are tested in a fixed order: tab, scenario, filter, profile, workers, duration,
        // storage target, then action. The first non-null field wins and returns, and an unknown
        // tab name throws from Tab.valueOf.
        if (data.tab != null) {
            currentTab = Tab.valueOf(data.tab);
            refreshUI(ref, store);
            return;
        }

        if (data.scenarioId != null) {
            selectedId = data.scenarioId;
            refreshUI(ref, store);
            return;
        }

        // Stored without a redraw; the value is used only when VerifySum runs.
        if (data.ledgerFilter != null) {
            ledgerFilter = data.ledgerFilter;
            return;
        }

        if (data.profile != null) {
            toggleProfile(data.profile);
            refreshUI(ref, store);
            return;
        }

        if (data.workers != null) {
            // A non-numeric string keeps the previous value, but the panel is still redrawn.
            try { workersPerProfile = Integer.parseInt(data.workers); } catch (NumberFormatException ignored) {}
            refreshUI(ref, store);
            return;
        }

        if (data.duration != null) {
            try { durationSec = Integer.parseInt(data.duration); } catch (NumberFormatException ignored) {}
            refreshUI(ref, store);
            return;
        }

        // Only stages the choice and updates the prompt; nothing changes in storage until
        // ConfirmSwitch.
        if (data.dbTarget != null) {
            pendingSwitch = data.dbTarget;
            dbSwitchMessage = ">> Selected: " + data.dbTarget + " | Click CONFIRM to switch";
            refreshUI(ref, store);
            return;
        }

        // Payloads with no recognised key, and action names not listed below, end without any
        // change.
        if (data.action == null) return;

        switch (data.action) {
            case "Close" -> close();
            // Clicks while a scenario task is running are ignored, so two tasks never overwrite
            // testResults at once through this path.
            case "RunAll" -> {
                if (!scenarioRunning) runAllScenarios(ref, store);
            }
            // Resets every row to pending and clears the selection; it does not check
            // scenarioRunning, so a task already running still writes its results afterwards.
            case "ClearResults" -> {
                testResults = EcoTestScenarios.pendingResults();
                selectedId = null;
                refreshUI(ref, store);
            }
            case "RunSelected" -> {
                if (selectedId != null && !scenarioRunning) runSingleScenario(selectedId, ref, store);
            }
            case "StartStress" -> {
                // A run needs an idle engine and at least one profile. EnumSet.copyOf snapshots
                // the profiles, so toggles made during the run leave its config unchanged.
                if (!stressEngine.isRunning() && !activeProfiles.isEmpty()) {
                    var config = new EcoTestStressEngine.StressConfig(
                            EnumSet.copyOf(activeProfiles), workersPerProfile, durationSec, bypassRateLimit
                    );
                    // The engine calls this callback, which pushes only the stress panel and
                    // visibility with the current metrics and status.
                    stressEngine.startRun(config, () -> {
                        UICommandBuilder asyncCmd = new UICommandBuilder();
                        buildStressTab(asyncCmd);
                        updateTabVisibility(asyncCmd);
                        sendUpdate(asyncCmd, new UIEventBuilder(), false);
                    });
                    // Redraws at once so the status line shows RUNNING from isRunning.
                    refreshUI(ref, store);
                }
            }
            case "StopStress" -> {
                // The stop callback redraws only the stress panel, so the final status and history
                // appear once the engine reports back.
                stressEngine.stopRun(() -> {
                    UICommandBuilder asyncCmd = new UICommandBuilder();
                    buildStressTab(asyncCmd);
                    sendUpdate(asyncCmd, new UIEventBuilder(), false);
                });
            }
            case "ToggleBypass" -> {
                bypassRateLimit = !bypassRateLimit;
                refreshUI(ref, store);
            }
            case "LedgerSearch" -> {
                ledgerMessage = "";
                refreshUI(ref, store);
            }
            case "VerifySum" -> {
                handleVerifySum(ref, store);
            }
            case "InjectOrphan" -> {
                handleInjectOrphan(ref, store);
            }
            case "ConfirmSwitch" -> {
                handleConfirmSwitch(ref, store);
            }
            case "CheckNow" -> {
                // The check runs on the event thread itself; the redraw then shows the new last
                // anomaly and history.
                conservation.check();
                refreshUI(ref, store);
            }
            case "GenerateReport" -> {
                handleGenerateReport(false, ref, store);
            }
            case "GenerateReportWithTests" -> {
                handleGenerateReport(true, ref, store);
            }
        }
    }

    // ========== ACTION HANDLERS ==========

    private void runSingleScenario(String id, Ref<EntityStore> ref, Store<EntityStore> store) {
        // The flag and redraw come before the submit, so the buttons read "RUNNING..." before the
        // scenario starts.
        scenarioRunning = true;
        refreshUI(ref, store);
        // The scenario runs on the ioExecutor so the event handler returns at once.
        Main.getInstance().getEconomyRuntime().ioExecutor().submit(() -> {
            TestResult result = EcoTestScenarios.run(id);
            // Replaces the row whose scenarioId matches; if no row matches, the result is dropped
            // and the list is unchanged.
            for (int i = 0; i < testResults.size(); i++) {
                if (testResults.get(i).getScenarioId().equals(id)) {
                    testResults.set(i, result);
                    break;
                }
            }
            // The flag is cleared before the push, so the pushed buttons read RUN again. Passing a
            // fresh event builder re-registers the row bindings for the rebuilt list.
            scenarioRunning = false;
            UICommandBuilder asyncCmd = new UICommandBuilder();
            UIEventBuilder asyncEvents = new UIEventBuilder();
            buildScenariosTab(asyncCmd, asyncEvents);
            updateTabVisibility(asyncCmd);
            sendUpdate(asyncCmd, asyncEvents, false);
        });
    }

    private void runAllScenarios(Ref<EntityStore> ref, Store<EntityStore> store) {
        scenarioRunning = true;
        // Rows are reset to pending before the run, so stale statuses do not show while it runs.
        testResults = EcoTestScenarios.pendingResults();
        refreshUI(ref, store);
        Main.getInstance().getEconomyRuntime().ioExecutor().submit(() -> {
            List<TestResult> results = new ArrayList<>();
            // Runs every scenario in EcoTestScenarios.ALL in order on one task into a new list.
            // The list is swapped in only at the end, so the rows stay pending until all have
            // finished.
            for (var meta : EcoTestScenarios.ALL) {
                results.add(EcoTestScenarios.run(meta.id()));
            }
            testResults = results;
            scenarioRunning = false;
            UICommandBuilder asyncCmd = new UICommandBuilder();
            UIEventBuilder asyncEvents = new UIEventBuilder();
            buildScenariosTab(asyncCmd, asyncEvents);
            updateTabVisibility(asyncCmd);
            sendUpdate(asyncCmd, asyncEvents, false);
        });
    }

    private void handleVerifySum(Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed or empty text, which
            // the catch below turns into the invalid-UUID message.
            UUID uuid = UUID.fromString(ledgerFilter.trim());
            StorageProvider storage = Main.getInstance().getActiveStorage();
            if (!storage.hasLedgerSupport()) {
                ledgerMessage = "WARN: Current provider has no ledger support";
            } else {
                // Compares the sum of ledger deltas with the current balance, within 0.01 either
                // way. For example, sum 100.004 and balance 100.0 give diff 0.004, which is [OK];
                // sum 100.02 gives [FAIL] with a diff of about 0.02.
                double sum = storage.getSumDeltaForPlayer(uuid);
                double bal = Main.getInstance().getEconomyQueries().getBalance(uuid);
                double diff = Math.abs(sum - bal);
                ledgerMessage = String.format("SUM(delta)=%.4f  Balance=%.4f  %s",
                        sum, bal, diff <= 0.01 ? "[OK]" : "[FAIL] diff=" + diff);
            }
        } catch (IllegalArgumentException e) {
            ledgerMessage = "Invalid UUID. Enter a UUID to verify, or 'eco_test_A' shorthand.";
        }
        refreshUI(ref, store);
    }

    private void handleInjectOrphan(Ref<EntityStore> ref, Store<EntityStore> store) {
        StorageProvider storage = Main.getInstance().getActiveStorage();
        if (!storage.hasLedgerSupport()) {
            ledgerMessage = "Cannot inject orphan: no ledger support";
        } else {
            // nameUUIDFromBytes gives the same name-based UUID on every call, so repeated
            // injections all go to one id.
            UUID orphan = UUID.nameUUIDFromBytes("eco_test_orphan".getBytes());
            // Writes a +9999.0 delta for that UUID; the message sends the user to the invariant
            // panel, where CheckNow shows the resulting anomaly.
            storage.injectOrphanDeltaForTest(orphan, 9999.0);
            ledgerMessage = "Orphan injected UUID=" + orphan + " delta=+9999 | Check INVARIANT tab";
        }
        refreshUI(ref, store);
    }

    private void handleConfirmSwitch(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (pendingSwitch == null) {
            dbSwitchMessage = "No provider selected. Click a provider button first.";
            refreshUI(ref, store);
            return;
        }
        // The target is copied and pendingSwitch cleared before the async work. A second confirm
        // then gets the "No provider selected" reply, and a new selection made during the switch
        // does not change its target.
        String target = pendingSwitch;
        pendingSwitch = null;
        dbSwitchMessage = "Switching to " + target + "...";
        refreshUI(ref, store);

        // The switch runs on the ioExecutor; its result line replaces the "Switching..." message
        // and only the storage panel is pushed.
        Main.getInstance().getEconomyRuntime().ioExecutor().submit(() -> {
            var result = dbSwitcher.switchTo(target);
            dbSwitchMessage = result.toDisplayLine();
            UICommandBuilder asyncCmd = new UICommandBuilder();
            buildDbSwitchTab(asyncCmd);
            updateTabVisibility(asyncCmd);
            sendUpdate(asyncCmd, new UIEventBuilder(), false);
        });
    }

    private void toggleProfile(String profileLabel) {
        for (var p : EcoTestStressEngine.Profile.values()) {
            if (p.label().equals(profileLabel)) {
                // Set.remove returns false when the profile was absent, so this one line toggles
                // it either way. An unknown label matches nothing and changes nothing.
                if (!activeProfiles.remove(p)) activeProfiles.add(p);
                break;
            }
        }
    }

    /**
     * A full redraw with fresh builders: every list is cleared and refilled, and the scenario row
     * bindings are registered again in the new event builder.
     */
    private void refreshUI(Ref<EntityStore> ref, Store<EntityStore> store) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        buildScenariosTab(cmd, events);
        buildStressTab(cmd);
        buildLedgerTab(cmd);
        buildDbSwitchTab(cmd);
        buildInvariantTab(cmd);
        buildReportTab(cmd);
        updateTabVisibility(cmd);
        sendUpdate(cmd, events, false);
    }

    /**
     * Exactly one content panel is visible, the one matching currentTab.
     */
    private void updateTabVisibility(UICommandBuilder cmd) {
        cmd.set("#ScenariosContent.Visible", currentTab == Tab.SCENARIOS);
        cmd.set("#StressContent.Visible",    currentTab == Tab.STRESS);
        cmd.set("#LedgerContent.Visible",    currentTab == Tab.LEDGER);
        cmd.set("#DbSwitchContent.Visible",  currentTab == Tab.DB_SWITCH);
        cmd.set("#InvariantContent.Visible", currentTab == Tab.INVARIANT);
        cmd.set("#ReportContent.Visible",    currentTab == Tab.REPORT);
    }

    // ========== SCENARIOS TAB ==========

    private void buildScenariosTab(UICommandBuilder cmd, UIEventBuilder events) {
        // Clearing first keeps rows from piling up across redraws. Each row's index i equals its
        // position in testResults and is used in the "#ScenarioList[i]" selectors.
        cmd.clear("#ScenarioList");
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RunAllButton",
                EventData.of(K_ACTION, "RunAll"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ClearResultsButton",
                EventData.of(K_ACTION, "ClearResults"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RunSelectedButton",
                EventData.of(K_ACTION, "RunSelected"), false);

        for (int i = 0; i < testResults.size(); i++) {
            TestResult r = testResults.get(i);
            cmd.append("#ScenarioList", "Pages/Renroria_TestScenarioRow.ui");
            String scenarioId = r.getScenarioId();
            // Clicking a row sends its scenarioId, which becomes selectedId and moves the
            // selection indicator on the next redraw.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ScenarioList[" + i + "]",
                    EventData.of(K_SCENARIO_ID, scenarioId), false);
            cmd.set("#ScenarioList[" + i + "] #ScenarioId.Text",     scenarioId);
            cmd.set("#ScenarioList[" + i + "] #ScenarioName.Text",   r.getScenarioName());
            cmd.set("#ScenarioList[" + i + "] #ScenarioStatus.Text", r.getStatusLabel());
            cmd.set("#ScenarioList[" + i + "] #ScenarioDetail.Text", r.getDetail());
            cmd.set("#ScenarioList[" + i + "] #SelectionIndicator.Visible", scenarioId.equals(selectedId));
        }

        // The detail comes from the first row with the selected id, or is empty if no such row
        // exists.
        String selDetail = selectedId != null
                ? testResults.stream()
                .filter(r -> r.getScenarioId().equals(selectedId))
                .map(TestResult::getDetail)
                .findFirst().orElse("")
                : "";
        cmd.set("#SelectedScenarioId.Text",     selectedId != null ? selectedId : "none");
        cmd.set("#SelectedScenarioDetail.Text", selDetail);
        // Both labels follow scenarioRunning, so they change only on a redraw or push after the
        // flag changes.
        cmd.set("#RunSelectedButton.Text",  scenarioRunning ? "RUNNING..." : "RUN");
        cmd.set("#RunAllButton.Text",       scenarioRunning ? "RUNNING..." : "RUN ALL");
    }

    // ========== STRESS TAB ==========

    private void buildStressTab(UICommandBuilder cmd) {
        // Profile toggles
        for (var p : EcoTestStressEngine.Profile.values()) {
            // Active profiles are shown bracketed in upper case, for example label "Abc" active
            // gives "[ABC]" and inactive gives "ABC".
            String label = activeProfiles.contains(p)
                    ? "[" + p.label().toUpperCase() + "]"
                    : p.label().toUpperCase();
            cmd.set("#ProfileBtn" + capitalize(p.uiId()) + ".Text", label);
        }

        // Config highlights
        cmd.set("#Workers1Btn.Text", workersPerProfile == 1 ? "[1]" : "1");
        // Only an exact match is bracketed; a value no button offers leaves every worker or
        // duration button plain.
        cmd.set("#Workers2Btn.Text", workersPerProfile == 2 ? "[2]" : "2");
        cmd.set("#Workers5Btn.Text", workersPerProfile == 5 ? "[5]" : "5");
        cmd.set("#Dur10Btn.Text",    durationSec == 10  ? "[10s]" : "10s");
        cmd.set("#Dur30Btn.Text",    durationSec == 30  ? "[30s]" : "30s");
        cmd.set("#Dur60Btn.Text",    durationSec == 60  ? "[60s]" : "60s");
        cmd.set("#Dur120Btn.Text",   durationSec == 120 ? "[120s]" : "120s");
        cmd.set("#BypassRateLimitBtn.Text", bypassRateLimit ? "[BYPASS ON]" : "BYPASS OFF");

        // Live metrics (only when running)
        if (stressEngine.isRunning()) {
            // The live labels are set only while running, so after a stop they keep the last
            // values sent, and only the status line changes.
            var m = stressEngine.getLiveMetrics();
            cmd.set("#LiveOpsLabel.Text",    "Ops: "   + m.totalOps.get());
            cmd.set("#LiveFailsLabel.Text",  "Fails: " + m.totalFails.get());
            cmd.set("#LiveMinBalLabel.Text", String.format("Bal-: %.2f", m.getMinBalance()));
            cmd.set("#StressStatusLabel.Text", "Status: RUNNING");
        } else {
            cmd.set("#StressStatusLabel.Text", "Status: STOPPED");
        }

        // History list (newest first)
        cmd.clear("#StressHistoryList");
        // History is drawn newest first: with three records, index 2 goes to row 0, index 1 to row
        // 1 and index 0 to row 2.
        List<StressRunRecord> histList = stressEngine.getHistory();
        for (int i = histList.size() - 1; i >= 0; i--) {
            int row = histList.size() - 1 - i;
            cmd.append("#StressHistoryList", "Pages/Renroria_TestStressHistoryRow.ui");
            cmd.set("#StressHistoryList[" + row + "] #HistoryLine.Text", histList.get(i).toHistoryLine());
        }

    }

    // ========== LEDGER TAB ==========

    private void buildLedgerTab(UICommandBuilder cmd) {
        // The active storage is read on every build, so after a switch the label shows the new
        // provider at the next redraw.
        StorageProvider storage = Main.getInstance().getActiveStorage();
        cmd.set("#LedgerSupportLabel.Text",
                storage.hasLedgerSupport()
                        ? "Ledger: " + storage.getName()
                        : "WARN: " + storage.getName() + " has no ledger support");
        cmd.set("#LedgerMessageLabel.Text", ledgerMessage);
    }

    // ========== DB SWITCH TAB ==========

    private void buildDbSwitchTab(UICommandBuilder cmd) {
        // The current provider summary and last switch line come from dbSwitcher, so they change
        // only after switchTo has run.
        cmd.set("#DbCurrentLabel.Text",       "Current: " + dbSwitcher.currentProviderSummary());
        cmd.set("#DbSwitchMessageLabel.Text", dbSwitchMessage);
        cmd.set("#ConfirmSwitchBtn.Text",
                pendingSwitch != null ? "CONFIRM >> " + pendingSwitch.toUpperCase() : "CONFIRM SWITCH");

        // Highlight selected provider
        for (String p : EcoTestDbSwitcher.availableProviders()) {
            // Only the staged provider is bracketed; once a confirm clears pendingSwitch, all
            // buttons go back to plain names.
            boolean isSelected = pendingSwitch != null && pendingSwitch.equals(p);
            cmd.set("#DbBtn" + capitalize(p) + ".Text",
                    isSelected ? "[" + p.toUpperCase() + "]" : p.toUpperCase());
        }

        // Null until the first switch on this page's switcher.
        var last = dbSwitcher.getLastResult();
        cmd.set("#DbLastSwitchLabel.Text",
                last != null ? last.toDisplayLine() : "No switch performed yet");
    }

    // ========== INVARIANT TAB ==========

    private void buildInvariantTab(UICommandBuilder cmd) {
        // Uses the same 0.01 limit either way as VerifySum, for example 0.005 shows [OK] and
        // 9999.0 or -50.0 shows [FAIL].
        double anomaly = conservation.getLastAnomaly();
        cmd.set("#AnomalyValueLabel.Text",  String.format("%.4f", anomaly));
        cmd.set("#AnomalyStatusLabel.Text", Math.abs(anomaly) <= 0.01 ? "[OK]" : "[FAIL]");
        cmd.set("#LedgerSupportNote.Text",
                conservation.hasLedgerSupport()
                        ? "Provider: " + Main.getInstance().getActiveStorage().getName()
                        : "WARN: No ledger support -- check will return 0.0");

        // Snapshots are drawn newest first, using the same reversed index scheme as the stress
        // history.
        cmd.clear("#InvariantHistoryList");
        List<EcoTestConservationChecker.ConservationSnapshot> snapshots =
                conservation.getHistory();
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            int row = snapshots.size() - 1 - i;
            cmd.append("#InvariantHistoryList", "Pages/Renroria_TestInvariantHistoryRow.ui");
            cmd.set("#InvariantHistoryList[" + row + "] #InvariantLine.Text",
                    snapshots.get(i).toDisplayLine());
        }
    }

    /**
     * These keys must equal the KeyedCodec names in TestGuiData.CODEC, or the decoded field stays
     * null and the event is dropped.
     */
    private static final String K_TAB = "Tab";
    private static final String K_ACTION = "Action";
    private static final String K_SCENARIO_ID = "ScenarioId";
    private static final String K_PROFILE = "Profile";
    private static final String K_WORKERS = "Workers";
    private static final String K_DURATION = "Duration";
    private static final String K_DB_TARGET = "DbTarget";
    private static final String K_LEDGER_FILTER = "@LedgerFilterValue";

    // ========== REPORT TAB ==========

    private void handleGenerateReport(boolean withTests, Ref<EntityStore> ref, Store<EntityStore> store) {
        // A second click while a report is being generated returns here without doing anything.
        if (reportGenerating) return;

        // Old results are wiped and the page redrawn before the submit, so both buttons read
        // "GENERATING..." while the task runs.
        reportGenerating = true;
        reportStatus = withTests ? "Generating report (with tests)..." : "Generating report...";
        reportIssues = "";
        reportFilePath = "";
        reportSummary = "Please wait...";
        refreshUI(ref, store);

        // Generation runs on the ioExecutor. Any exception becomes the error text and
        // reportFilePath stays empty. finally clears the flag before the push, so the pushed
        // buttons become clickable again.
        Main.getInstance().getEconomyRuntime().ioExecutor().submit(() -> {
            try {
                var result = EcoReportGenerator.generate(withTests);
                reportStatus = "Report generated successfully!";
                // For example, 0 issues gives "No issues found" and 3 gives "3 issue(s) found!".
                reportIssues = result.issues() == 0 ? "No issues found" : result.issues() + " issue(s) found!";
                reportFilePath = "Saved to: " + result.filePath();
                reportSummary = result.summary();
            } catch (Exception e) {
                reportStatus = "ERROR: " + e.getMessage();
                reportIssues = "Generation failed";
                reportSummary = "An error occurred during report generation.";
            } finally {
                reportGenerating = false;
            }

            UICommandBuilder asyncCmd = new UICommandBuilder();
            buildReportTab(asyncCmd);
            updateTabVisibility(asyncCmd);
            sendUpdate(asyncCmd, new UIEventBuilder(), false);
        });
    }

    /**
     * Only sets text from the stored fields; it registers no events, so it can be called from the
     * background task.
     */
    private void buildReportTab(UICommandBuilder cmd) {
        cmd.set("#ReportStatusLabel.Text", reportStatus);
        cmd.set("#ReportIssuesLabel.Text", reportIssues);
        cmd.set("#ReportFileLabel.Text", reportFilePath);
        cmd.set("#ReportSummaryLabel.Text", reportSummary);
        cmd.set("#GenerateReportBtn.Text", reportGenerating ? "GENERATING..." : "GENERATE (without tests)");
        cmd.set("#GenerateReportWithTestsBtn.Text", reportGenerating ? "GENERATING..." : "GENERATE (with tests)");
    }

    // ========== UTIL ==========

    private static String capitalize(String s) {
        // Null or empty input is returned unchanged; only the first character is upper-cased, so
        // "abc" gives "Abc" and "aBC" gives "ABC".
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
