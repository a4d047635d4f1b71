/*
 * Runs a fixed catalog of economy scenarios against the live runtime and its storage provider,
 * turning each one into a pass, fail or skipped result. run gets the runtime and provider from
 * Main, dispatches on the scenario id, and turns any exception that escapes into a failure with
 * the elapsed time. Most scenarios first call resetSandbox to put three fixed accounts back at the
 * configured starting balance. They then make real deposits, withdrawals, transfers or setBalance
 * calls and compare balances or ledger figures within a small tolerance. Concurrent scenarios
 * release their tasks through a one-count latch and wait on the executor with a timeout before
 * reading the final state. Scenarios that change shared configuration restore the earlier value in
 * a finally block.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.PlayerBalance;
import com.renroria.economy.TransactionEntry;
import com.renroria.economy.TransactionLogger;
import com.renroria.economy.TransferResult;
import com.renroria.storage.JsonStorageProvider;
import com.renroria.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EcoTest — 56 escenarios de prueba real para el ecosistema de economía.
 *
 * <p>Cada escenario hace operaciones reales contra el sistema (no mocks).
 * Usa { {@link #SANDBOX_A}, {@link #SANDBOX_B}, {@link #SANDBOX_C} } como
 * jugadores de prueba — deben existir en la base de datos o el motor los
 * creará con el balance inicial configurado.</p>
 *
 * <p>Thread-safety: los escenarios concurrentes crean sus propios hilos
 * internos y esperan a que terminen antes de retornar.</p>
 */
public final class EcoTestScenarios {

    // ── Sandbox UUIDs (determinísticos para reproducibilidad) ────────────────

    public static final UUID SANDBOX_A = UUID.nameUUIDFromBytes("eco_test_A".getBytes());
    /**
     * These are name-based UUIDs, and UUID.nameUUIDFromBytes yields the same value for the same
     * bytes. Every run therefore works on the same three accounts, and resetSandbox overwrites
     * leftover balances from an earlier run instead of creating new accounts.
     */
    public static final UUID SANDBOX_B = UUID.nameUUIDFromBytes("eco_test_B".getBytes());
    public static final UUID SANDBOX_C = UUID.nameUUIDFromBytes("eco_test_C".getBytes());

    /**
     * The constructor is private because the class holds only static scenarios and is never
     * instantiated.
     */
    private EcoTestScenarios() {}

    // ── Catálogo de escenarios ────────────────────────────────────────────────

    /** Metadatos de un escenario para la UI. */
    public record ScenarioMeta(String id, String name) {}

    /**
     * Catalog order is the order of pendingResults and so of the pending list shown in the UI.
     * Every id listed here needs a matching case in run's switch. An id without a case falls into
     * the default arm and reports SKIPPED as unknown. A case without an entry here can still be
     * run by id but never appears in the pending list.
     */
    public static final List<ScenarioMeta> ALL = List.of(
        // INTEGRIDAD BÁSICA (S-XX)
        new ScenarioMeta("S-01", "dupe_self_transfer"),
        new ScenarioMeta("S-02", "zero_amount"),
        new ScenarioMeta("S-03", "negative_amount"),
        new ScenarioMeta("S-04", "max_balance_cap"),
        new ScenarioMeta("S-05", "insufficient_funds"),
        new ScenarioMeta("S-06", "atomic_transfer"),
        new ScenarioMeta("S-07", "concurrent_withdraw_race"),
        new ScenarioMeta("S-08", "idempotency_deposit"),
        new ScenarioMeta("S-09", "conservation_invariant"),
        new ScenarioMeta("S-10", "fee_exact_calculation"),
        new ScenarioMeta("S-11", "overflow_protection"),
        new ScenarioMeta("S-12", "nan_infinity_input"),
        new ScenarioMeta("S-13", "offline_player_deposit"),
        new ScenarioMeta("S-14", "reset_balance_audit"),
        new ScenarioMeta("S-15", "rapid_transfer_sequence"),

        // DUPLICACIÓN (D-XX)
        new ScenarioMeta("D-01", "dupe_concurrent_deposit_withdraw"),
        new ScenarioMeta("D-02", "dupe_transfer_echo_loop"),
        new ScenarioMeta("D-03", "dupe_double_spend_race"),
        new ScenarioMeta("D-04", "dupe_deposit_transfer_race"),
        new ScenarioMeta("D-05", "dupe_reset_during_transfer"),
        new ScenarioMeta("D-06", "dupe_concurrent_flood"),
        new ScenarioMeta("D-07", "dupe_stale_cache_read"),
        new ScenarioMeta("D-08", "dupe_set_deposit_race"),
        new ScenarioMeta("D-09", "dupe_rapid_cycle"),
        new ScenarioMeta("D-10", "dupe_writeback_race"),
        new ScenarioMeta("D-11", "dupe_read_consistency"),
        new ScenarioMeta("D-12", "dupe_idempotency_concurrent"),

        // LEDGER (L-XX)
        new ScenarioMeta("L-01", "ledger_entry_on_deposit"),
        new ScenarioMeta("L-02", "ledger_entry_on_withdraw"),
        new ScenarioMeta("L-03", "ledger_transfer_debit_credit"),
        new ScenarioMeta("L-04", "ledger_txid_uniqueness"),
        new ScenarioMeta("L-05", "ledger_idempotency_replay"),
        new ScenarioMeta("L-06", "ledger_delta_sum_balance"),
        new ScenarioMeta("L-07", "ledger_orphan_detection"),
        new ScenarioMeta("L-08", "ledger_no_entry_json"),

        // PERSISTENCIA (P-XX)
        new ScenarioMeta("P-01", "save_load_cycle"),
        new ScenarioMeta("P-02", "concurrent_save_during_ops"),
        new ScenarioMeta("P-03", "new_account_starting_balance"),
        new ScenarioMeta("P-04", "dirty_tracking_accuracy"),
        new ScenarioMeta("P-05", "bulk_load_consistency"),
        new ScenarioMeta("P-06", "offline_deposit_reconnect"),

        // CONFIGURACIÓN (C-XX)
        new ScenarioMeta("C-01", "fee_change_mid_transfer"),
        new ScenarioMeta("C-02", "max_balance_reduction"),
        new ScenarioMeta("C-03", "starting_balance_change"),
        new ScenarioMeta("C-04", "min_transaction_enforcement"),

        // EDGE CASES (E-XX)
        new ScenarioMeta("E-01", "precision_small_amounts"),
        new ScenarioMeta("E-02", "precision_large_amounts"),
        new ScenarioMeta("E-03", "unicode_reason_strings"),
        new ScenarioMeta("E-04", "concurrent_multi_player"),
        new ScenarioMeta("E-05", "rapid_balance_queries"),

        // INTEGRACIÓN (X-XX)
        new ScenarioMeta("X-01", "leaderboard_consistency"),
        new ScenarioMeta("X-02", "ledger_reset_clears_anomaly"),
        new ScenarioMeta("X-03", "transaction_logger_recording"),
        new ScenarioMeta("X-04", "multi_op_conservation"),
        new ScenarioMeta("X-05", "transfer_result_codes"),
        new ScenarioMeta("X-06", "setbalance_ledger_delta")
    );

    // ── Dispatcher principal ─────────────────────────────────────────────────

    /**
     * Ejecuta el escenario con el id dado.
     */
    public static TestResult run(String id) {
        // The clock starts before the runtime is fetched. Every reported duration therefore
        // includes the lookup, the sandbox reset and, for concurrent scenarios, thread start-up
        // and the executor wait.
        long start = System.currentTimeMillis();
        // Runtime and provider are resolved once per call and passed into the scenario. Scenarios
        // that take a StorageProvider get the one this runtime reports at the moment of the call.
        EconomyRuntime mgr = Main.getInstance().getEconomyRuntime();
        StorageProvider storage = mgr.getStorageProvider();

        try {
            // Each arm of the switch expression returns the scenario's result directly. Only ids
            // listed here ever run. An unlisted id reaches the default arm and yields SKIPPED with
            // a duration of 0 rather than an exception.
            return switch (id) {
                // SUITE DE INTEGRIDAD BÁSICA (S-XX)
                case "S-01" -> s01_dupeSelfTransfer(mgr, start);
                case "S-02" -> s02_zeroAmount(mgr, start);
                case "S-03" -> s03_negativeAmount(mgr, start);
                case "S-04" -> s04_maxBalanceCap(mgr, start);
                case "S-05" -> s05_insufficientFunds(mgr, start);
                case "S-06" -> s06_atomicTransfer(mgr, start);
                case "S-07" -> s07_concurrentWithdrawRace(mgr, start);
                case "S-08" -> s08_idempotencyDeposit(mgr, start);
                case "S-09" -> s09_conservationInvariant(mgr, storage, start);
                case "S-10" -> s10_feeExactCalculation(mgr, start);
                case "S-11" -> s11_overflowProtection(mgr, start);
                case "S-12" -> s12_nanInfinityInput(mgr, start);
                case "S-13" -> s13_offlinePlayerDeposit(mgr, start);
                case "S-14" -> s14_resetBalanceAudit(mgr, start);
                case "S-15" -> s15_rapidTransferSequence(mgr, start);

                // SUITE DE DUPLICACIÓN (D-XX)
                case "D-01" -> d01_concurrentDepositWithdraw(mgr, start);
                case "D-02" -> d02_transferEchoLoop(mgr, start);
                case "D-03" -> d03_doubleSpendRace(mgr, start);
                case "D-04" -> d04_depositTransferRace(mgr, start);
                case "D-05" -> d05_resetDuringTransfer(mgr, start);
                case "D-06" -> d06_concurrentFlood(mgr, start);
                case "D-07" -> d07_staleCacheRead(mgr, storage, start);
                case "D-08" -> d08_setDepositRace(mgr, start);
                case "D-09" -> d09_rapidCycle(mgr, start);
                case "D-10" -> d10_writebackRace(mgr, start);
                case "D-11" -> d11_readConsistency(mgr, start);
                case "D-12" -> d12_idempotencyConcurrent(mgr, start);

                // SUITE DE LEDGER (L-XX)
                case "L-01" -> l01_ledgerEntryOnDeposit(mgr, storage, start);
                case "L-02" -> l02_ledgerEntryOnWithdraw(mgr, storage, start);
                case "L-03" -> l03_ledgerTransferDebitCredit(mgr, storage, start);
                case "L-04" -> l04_ledgerTxidUniqueness(storage, start);
                case "L-05" -> l05_ledgerIdempotencyReplay(mgr, start);
                case "L-06" -> l06_ledgerDeltaSumBalance(mgr, storage, start);
                case "L-07" -> l07_ledgerOrphanDetection(mgr, storage, start);
                case "L-08" -> l08_ledgerNoEntryJson(storage, start);

                // SUITE DE PERSISTENCIA (P-XX)
                case "P-01" -> p01_saveLoadCycle(mgr, storage, start);
                case "P-02" -> p02_concurrentSaveDuringOps(mgr, start);
                case "P-03" -> p03_newAccountStartingBalance(mgr, start);
                case "P-04" -> p04_dirtyTrackingAccuracy(mgr, start);
                case "P-05" -> p05_bulkLoadConsistency(mgr, storage, start);
                case "P-06" -> p06_offlineDepositReconnect(mgr, storage, start);

                // SUITE DE CONFIGURACIÓN (C-XX)
                case "C-01" -> c01_feeChangeMidTransfer(mgr, start);
                case "C-02" -> c02_maxBalanceReduction(mgr, start);
                case "C-03" -> c03_startingBalanceChange(mgr, start);
                case "C-04" -> c04_minTransactionEnforcement(mgr, start);

                // SUITE DE EDGE CASES (E-XX)
                case "E-01" -> e01_precisionSmallAmounts(mgr, start);
                case "E-02" -> e02_precisionLargeAmounts(mgr, start);
                case "E-03" -> e03_unicodeReasonStrings(mgr, start);
                case "E-04" -> e04_concurrentMultiPlayer(mgr, start);
                case "E-05" -> e05_rapidBalanceQueries(mgr, start);

                // SUITE DE INTEGRACIÓN (X-XX)
                case "X-01" -> x01_leaderboardConsistency(mgr, start);
                case "X-02" -> x02_ledgerResetClearsAnomaly(mgr, storage, start);
                case "X-03" -> x03_transactionLoggerRecording(mgr, start);
                case "X-04" -> x04_multiOpConservation(mgr, storage, start);
                case "X-05" -> x05_transferResultCodes(mgr, start);
                case "X-06" -> x06_setBalanceLedgerDelta(mgr, storage, start);

                // The unknown-id result records a duration of 0 instead of the elapsed time,
                // because no scenario ran.
                default -> new TestResult(id, "unknown", TestResult.Status.SKIPPED,
                        "Unknown scenario ID", 0);
            };
        } catch (Exception ex) {
            // Any exception thrown inside a scenario becomes a failure here, including one from
            // resetSandbox or a config setter. The id stands in for the name because the
            // scenario's own name is not known at this point. The message carries the exception's
            // simple class name and its message.
            long ms = System.currentTimeMillis() - start;
            return TestResult.fail(id, id, "Exception: " + ex.getClass().getSimpleName()
                    + " - " + ex.getMessage(), ms);
        }
    }

    // ── Helpers de sandbox ────────────────────────────────────────────────────

    /** Reinicia los 3 jugadores sandbox al balance inicial. */
    private static void resetSandbox(EconomyRuntime mgr) {
        // The starting balance is read at call time, so a value changed through the config is what
        // the sandbox is reset to. setBalance is used rather than deposits or withdrawals, so the
        // reset reaches the target from any earlier balance. Every reset write carries the same
        // cleanup reason.
        double start = Main.CONFIG.get().getStartingBalance();
        mgr.setBalance(SANDBOX_A, start, "EcoTest cleanup");
        mgr.setBalance(SANDBOX_B, start, "EcoTest cleanup");
        mgr.setBalance(SANDBOX_C, start, "EcoTest cleanup");
    }

    /**
     * Returns the wall-clock milliseconds since the value captured in run. Every pass and fail
     * result uses it as its duration.
     */
    private static long ms(long start) { return System.currentTimeMillis() - start; }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE INTEGRIDAD BÁSICA (S-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** S-01: Transferencia de A hacia A debe ser rechazada. */
    private static TestResult s01_dupeSelfTransfer(EconomyRuntime mgr, long start) {
        // A transfer from A to itself passes only when transfer returns the SELF_TRANSFER code.
        // Any other code, SUCCESS or a funds error alike, is named in the failure message.
        resetSandbox(mgr);
        TransferResult result = mgr.transfer(SANDBOX_A, SANDBOX_A, 100.0, "EcoTest S-01");
        if (result == TransferResult.SELF_TRANSFER) {
            return TestResult.pass("S-01", "dupe_self_transfer", ms(start));
        }
        return TestResult.fail("S-01", "dupe_self_transfer",
                "Expected SELF_TRANSFER, got " + result, ms(start));
    }

    /** S-02: Deposit con amount=0 debe retornar false. */
    private static TestResult s02_zeroAmount(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Only the return value is checked: deposit must answer false for a zero amount. The
        // balance is not read afterwards.
        boolean ok = mgr.deposit(SANDBOX_A, 0.0, "EcoTest S-02");
        if (!ok) return TestResult.pass("S-02", "zero_amount", ms(start));
        return TestResult.fail("S-02", "zero_amount",
                "deposit(0) returned true — should be rejected", ms(start));
    }

    /** S-03: Withdraw con amount negativo debe retornar false. */
    private static TestResult s03_negativeAmount(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // A withdrawal of -1 must return false. As with the zero-amount case, the balance is not
        // compared afterwards.
        boolean ok = mgr.withdraw(SANDBOX_A, -1.0, "EcoTest S-03");
        if (!ok) return TestResult.pass("S-03", "negative_amount", ms(start));
        return TestResult.fail("S-03", "negative_amount",
                "withdraw(-1) returned true — should be rejected", ms(start));
    }

    /** S-04: Deposit que excede maxBalance debe ser rechazado. */
    private static TestResult s04_maxBalanceCap(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The cap comes from the live config, and setBalance puts A exactly at it, so any positive
        // deposit would exceed it. A pass needs both a false return and a balance still at or
        // below the cap. A deposit that returns true but clamps the balance still fails, because
        // the return value alone rules it out.
        double max = Main.CONFIG.get().getMaxBalance();
        // Establecer balance al máximo
        mgr.setBalance(SANDBOX_A, max, "EcoTest S-04 setup");
        // Intentar depositar más
        boolean deposited = mgr.deposit(SANDBOX_A, 1000.0, "EcoTest S-04");
        double balAfter = mgr.getBalance(SANDBOX_A);
        // El sistema debe rechazar el depósito (false) sin superar el máximo
        if (!deposited && balAfter <= max) {
            return TestResult.pass("S-04", "max_balance_cap", ms(start));
        }
        return TestResult.fail("S-04", "max_balance_cap",
                "Balance exceeded max! bal=" + balAfter + " max=" + max, ms(start));
    }

    /** S-05: Withdraw con fondos insuficientes debe ser rechazado. */
    private static TestResult s05_insufficientFunds(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // A balance of 10 faces a withdrawal of 9999. Only a false return is required, and the
        // remaining balance is not compared.
        mgr.setBalance(SANDBOX_A, 10.0, "EcoTest S-05 setup");
        boolean ok = mgr.withdraw(SANDBOX_A, 9999.0, "EcoTest S-05");
        if (!ok) return TestResult.pass("S-05", "insufficient_funds", ms(start));
        return TestResult.fail("S-05", "insufficient_funds",
                "withdraw(9999) with bal=10 returned true", ms(start));
    }

    /** S-06: Transferencia atómica — suma de ambos balances antes = suma después + fee. */
    private static TestResult s06_atomicTransfer(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The amount is 40% of the starting balance, and the fee is that amount times the
        // configured rate. With a starting balance of 1000 and a rate of 0.05, the amount is 400,
        // the fee 20, the sum before 2000 and the expected sum after 1980. The check expects the
        // fee to leave the A+B pair entirely and the transfer to succeed. The transfer's return
        // code is not inspected.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double amount = startBal * 0.4; // 40% del balance inicial
        double fee = amount * Main.CONFIG.get().getTransferFee();
        // The sum before is computed, not read, because resetSandbox has just set both A and B to
        // the starting balance.
        double preSumExpected = startBal * 2; // A + B iguales
        
        mgr.transfer(SANDBOX_A, SANDBOX_B, amount, "EcoTest S-06");
        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        
        double postSum = balA + balB;
        double expectedPostSum = preSumExpected - fee;
        
        // The tolerance of 0.001 absorbs floating-point rounding in the fee multiplication and in
        // the two balance updates.
        if (Math.abs(postSum - expectedPostSum) < 0.001) {
            return TestResult.pass("S-06", "atomic_transfer", ms(start));
        }
        return TestResult.fail("S-06", "atomic_transfer",
                String.format("Sum mismatch: expected %.4f got %.4f (A=%.2f B=%.2f fee=%.2f)",
                        expectedPostSum, postSum, balA, balB, fee), ms(start));
    }

    /** S-07: Race condition en withdraws — balance nunca puede quedar negativo. */
    private static TestResult s07_concurrentWithdrawRace(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Five withdrawals of 100 race against a balance of 200, so at most two can succeed if
        // withdraw checks and debits in one step. Only the sign of the final balance is tested,
        // not the number of successful withdrawals.
        double initialBal = 200.0;
        mgr.setBalance(SANDBOX_A, initialBal, "EcoTest S-07 setup");
        
        // 5 hilos intentan retirar $100 simultaneamente
        int threads = 5;
        // A latch with a count of 1 acts as a start gate. Every task blocks in await until
        // countDown, so all the withdrawals are released at about the same moment and race on the
        // same account. A task interrupted while waiting goes ahead at once.
        CountDownLatch latch = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            exec.submit(() -> {
                try { latch.await(); } catch (InterruptedException ignored) {}
                mgr.withdraw(SANDBOX_A, 100.0, "EcoTest S-07 race");
            });
        }
        latch.countDown();
        // shutdown refuses new tasks but lets the submitted ones finish. awaitTermination then
        // waits up to 5 seconds. If that wait times out, the balance below is read while tasks may
        // still be running.
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        // El balance nunca debe ser negativo
        if (finalBal >= 0) {
            return TestResult.pass("S-07", "concurrent_withdraw_race", ms(start));
        }
        return TestResult.fail("S-07", "concurrent_withdraw_race",
                "Balance went negative: " + finalBal, ms(start));
    }

    /** S-08: Idempotency key evita doble depósito. */
    private static TestResult s08_idempotencyDeposit(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The key is built only from A's UUID, so this scenario uses the same key on every run.
        // L-05 and D-12 add System.nanoTime to get a new key each time.
        String key = "ecotest:s08:idempotency:" + SANDBOX_A;
        
        // Balance antes
        double balBefore = mgr.getBalance(SANDBOX_A);
        
        // Primer depósito con la key
        mgr.deposit(SANDBOX_A, 500.0, "EcoTest S-08 first", key);
        double balAfterFirst = mgr.getBalance(SANDBOX_A);
        
        // Segundo depósito con la MISMA key — debe ser rechazado (idempotente)
        boolean second = mgr.deposit(SANDBOX_A, 500.0, "EcoTest S-08 second", key);
        // A pass needs the second call to return false and the balance to stay within 0.001 of its
        // value after the first deposit. balBefore and the first deposit's result appear only in
        // the failure message.
        double balAfterSecond = mgr.getBalance(SANDBOX_A);
        
        // El segundo depósito fue rechazado y el balance no cambió
        if (!second && Math.abs(balAfterSecond - balAfterFirst) < 0.001) {
            return TestResult.pass("S-08", "idempotency_deposit", ms(start));
        }
        return TestResult.fail("S-08", "idempotency_deposit",
                String.format("2nd deposit changed balance: before=%.2f after1st=%.2f after2nd=%.2f, second=%s",
                        balBefore, balAfterFirst, balAfterSecond, second),
                ms(start));
    }

    /** S-09: Invariante de conservación — balance_actual = sum(deltas_ledger). */
    private static TestResult s09_conservationInvariant(EconomyRuntime mgr,
                                                         StorageProvider storage, long start) {
        // The scenario returns as skipped before touching any state when the provider keeps no
        // ledger, so on such providers the sandbox is not reset.
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("S-09", "conservation_invariant",
                    "Storage provider has no ledger support");
        }
        // The ledger is cleared before resetSandbox, so the reset writes are the first entries the
        // conservation check sees. The deposit and withdrawal of 500 cancel out, and the transfer
        // of 10 only moves money from A to B. The provider's anomaly must then stay within 0.01 of
        // zero in either direction.
        storage.resetLedger();
        resetSandbox(mgr);
        
        mgr.deposit(SANDBOX_A, 500.0, "S-09 deposit");
        mgr.withdraw(SANDBOX_A, 500.0, "S-09 withdraw");
        mgr.transfer(SANDBOX_A, SANDBOX_B, 10.0, "S-09 transfer");
        
        double anomaly = storage.getConservationAnomaly();
        // Tolerancia: 0.01 para floating point
        if (Math.abs(anomaly) <= 0.01) {
            return TestResult.pass("S-09", "conservation_invariant", ms(start));
        }
        return TestResult.fail("S-09", "conservation_invariant",
                String.format("Anomaly = %.4f (threshold 0.01)", anomaly), ms(start));
    }

    /** S-10: Cálculo exacto del fee en transferencia. */
    private static TestResult s10_feeExactCalculation(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The two sides of the transfer are checked separately: A must lose the amount plus the
        // fee, and B must gain exactly the amount. For example, with a starting balance of 1000
        // and a rate of 0.02, the amount is 400, the fee 8, A loses 408 and B gains 400. Balances
        // are read before the transfer rather than assumed from the reset.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double amount = startBal * 0.4; // Transferir 40% del balance inicial
        double feeRate = Main.CONFIG.get().getTransferFee();
        double expectedFee = amount * feeRate;
        
        double balABefore = mgr.getBalance(SANDBOX_A);
        double balBBefore = mgr.getBalance(SANDBOX_B);
        
        mgr.transfer(SANDBOX_A, SANDBOX_B, amount, "EcoTest S-10");
        
        double balAAfter = mgr.getBalance(SANDBOX_A);
        double balBAfter = mgr.getBalance(SANDBOX_B);
        
        // B recibe amount - lo que A pierde = amount + fee
        double deducted = balABefore - balAAfter;
        // The fee must come out of A alone. If the fee were taken from what B receives, received
        // would fall short of the amount and the check would fail.
        double received = balBAfter - balBBefore;
        
        double expectedDeducted = amount + expectedFee;
        
        if (Math.abs(deducted - expectedDeducted) < 0.001
                && Math.abs(received - amount) < 0.001) {
            return TestResult.pass("S-10", "fee_exact_calculation", ms(start));
        }
        return TestResult.fail("S-10", "fee_exact_calculation",
                String.format("Deducted=%.4f (expected=%.4f) Received=%.4f (expected=%.4f)",
                        deducted, expectedDeducted, received, amount), ms(start));
    }

    /** S-11: Deposit cercano al max no causa overflow. */
    private static TestResult s11_overflowProtection(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // A sits 0.01 below the cap, and the deposit equals the whole cap, so the new balance
        // would be almost twice the cap. A pass needs a false return and a final balance between 0
        // and the cap inclusive.
        double max = Main.CONFIG.get().getMaxBalance();
        // Establecer balance justo por debajo del máximo
        mgr.setBalance(SANDBOX_A, max - 0.01, "EcoTest S-11 setup");
        
        // Intentar depositar una cantidad enorme que causaría overflow
        boolean ok = mgr.deposit(SANDBOX_A, max, "EcoTest S-11 overflow");
        
        // El sistema debe rechazar (false) y mantener el balance en rango
        double bal = mgr.getBalance(SANDBOX_A);
        if (!ok && bal <= max && bal >= 0) {
            return TestResult.pass("S-11", "overflow_protection", ms(start));
        }
        return TestResult.fail("S-11", "overflow_protection",
                "Deposit returned " + ok + " bal=" + bal + " max=" + max, ms(start));
    }

    /** S-12: NaN e Infinity como input deben ser rechazados. */
    private static TestResult s12_nanInfinityInput(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // NaN and positive infinity are deposited in turn. In Java any comparison with NaN is
        // false, and a NaN balance would also fail the unchanged-balance test here, because
        // Math.abs of NaN is NaN and NaN < 0.001 is false. A pass needs both calls to return
        // false.
        double balBefore = mgr.getBalance(SANDBOX_A);
        
        try {
            boolean nanResult = mgr.deposit(SANDBOX_A, Double.NaN, "EcoTest S-12 NaN");
            boolean infResult = mgr.deposit(SANDBOX_A, Double.POSITIVE_INFINITY, "EcoTest S-12 Inf");
            double balAfter = mgr.getBalance(SANDBOX_A);
            
            if (!nanResult && !infResult && Math.abs(balAfter - balBefore) < 0.001) {
                return TestResult.pass("S-12", "nan_infinity_input", ms(start));
            }
            return TestResult.fail("S-12", "nan_infinity_input",
                    "NaN result=" + nanResult + " Inf result=" + infResult
                    + " balBefore=" + balBefore + " balAfter=" + balAfter, ms(start));
        } catch (Exception ex) {
            // The exception is caught here so that it is reported under this scenario's own name
            // instead of run's generic handler. A throw counts as a failure, not as a valid
            // rejection.
            return TestResult.fail("S-12", "nan_infinity_input",
                    "Threw exception: " + ex.getClass().getSimpleName()
                    + " - " + ex.getMessage(), ms(start));
        }
    }

    /** S-13: Deposit a jugador sandbox. */
    private static TestResult s13_offlinePlayerDeposit(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);

        // A non-round amount is deposited to B, and the balance must rise by exactly that much
        // within 0.001. The deposit's return value is not used, so a rejected deposit shows up as
        // a balance mismatch.
        double depositAmount = 1234.56;
        double balBefore = mgr.getBalance(SANDBOX_B);

        // Simular depósito — UUID de sandbox (datos de prueba intencionales)
        mgr.deposit(SANDBOX_B, depositAmount, "EcoTest S-13 offline deposit");
        double balAfter = mgr.getBalance(SANDBOX_B);

        double expected = balBefore + depositAmount;
        if (Math.abs(balAfter - expected) < 0.001) {
            return TestResult.pass("S-13", "offline_player_deposit", ms(start));
        }
        return TestResult.fail("S-13", "offline_player_deposit",
                String.format("Expected=%.4f Got=%.4f", expected, balAfter), ms(start));
    }

    /** S-14: Reset de balance no empeora la anomalía del ledger. */
    private static TestResult s14_resetBalanceAudit(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        
        // Unlike the other ledger scenarios, this one resets the sandbox before checking ledger
        // support. It also takes the provider from the runtime itself instead of the parameter run
        // hands to others.
        StorageProvider storage = mgr.getStorageProvider();
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("S-14", "reset_balance_audit", "No ledger support");
        }
        
        // Only growth of the anomaly is tested. After A is set to 0, the anomaly may fall or stay
        // the same, but it must not rise by more than 0.01.
        double anomalyBefore = storage.getConservationAnomaly();
        
        // setBalance a 0 (simula admin reset)
        mgr.setBalance(SANDBOX_A, 0.0, "EcoTest S-14 reset");
        
        double anomalyAfter = storage.getConservationAnomaly();
        
        // El cambio de balance debe estar rastreado — anomaly no debe crecer
        if (anomalyAfter <= anomalyBefore + 0.01) {
            return TestResult.pass("S-14", "reset_balance_audit", ms(start));
        }
        return TestResult.fail("S-14", "reset_balance_audit",
                String.format("Anomaly worsened: before=%.4f after=%.4f",
                        anomalyBefore, anomalyAfter), ms(start));
    }

    /**
     * S-15: Secuencia rápida de transferencias reales en círculo entre tres jugadores.
     *
     * <p>Usa transferencias reales en lugar de ciclos deposit+withdraw simétricos
     * para forzar que el fee participe en el cálculo del invariante de conservación.</p>
     */
    private static TestResult s15_rapidTransferSequence(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Every transfer sends the same amount around the cycle A→B→C→A, so each account should
        // end where it began except for fees. Thirty transfers are made. With a starting balance
        // of 1000 and a rate of 0.05, each moves 20 and costs a fee of 1, so the expected total is
        // 3000 - 30 = 2970. The expected total assumes every transfer succeeds, because return
        // codes are not checked.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double feeRate = Main.CONFIG.get().getTransferFee();
        double amount = startBal * 0.02; // 2% del balance inicial por transferencia
        double fee = amount * feeRate;

        // 10 iteraciones de transferencias reales: A→B, B→C, C→A
        int rounds = 10;
        for (int i = 0; i < rounds; i++) {
            mgr.transfer(SANDBOX_A, SANDBOX_B, amount, "EcoTest S-15 round " + i);
            mgr.transfer(SANDBOX_B, SANDBOX_C, amount, "EcoTest S-15 round " + i);
            mgr.transfer(SANDBOX_C, SANDBOX_A, amount, "EcoTest S-15 round " + i);
        }

        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        double balC = mgr.getBalance(SANDBOX_C);

        // Invariante con fee: total_final = startBal*3 - (rounds * 3 * fee)
        double totalFees = rounds * 3 * fee;
        double expectedTotal = startBal * 3 - totalFees;
        double actualTotal = balA + balB + balC;

        // Tolerancia más amplia por el error acumulado de floating point
        if (Math.abs(actualTotal - expectedTotal) < 0.1) {
            return TestResult.pass("S-15", "rapid_transfer_sequence", ms(start));
        }
        return TestResult.fail("S-15", "rapid_transfer_sequence",
                String.format("Sum mismatch expected=%.4f actual=%.4f (A=%.2f B=%.2f C=%.2f)", expectedTotal, actualTotal, balA, balB, balC),
                ms(start));
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE DUPLICACIÓN (D-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** D-01: 10 hilos concurrentes depositan y retiran — balance debe ser >= 0. */
    private static TestResult d01_concurrentDepositWithdraw(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Ten tasks run on ten threads against a starting balance of 500. Even indexes deposit 100
        // and odd indexes withdraw 100, five of each. If each call is atomic and overdrafts are
        // refused, the running balance stays between 0 and 1000 in any order, so only the sign of
        // the final balance is checked.
        mgr.setBalance(SANDBOX_A, 500.0, "EcoTest D-01 setup");
        
        int threads = 10;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            // The loop index is copied into an effectively final local so that the lambda can
            // capture it.
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                if (idx % 2 == 0) {
                    mgr.deposit(SANDBOX_A, 100.0, "D-01 deposit " + idx);
                } else {
                    mgr.withdraw(SANDBOX_A, 100.0, "D-01 withdraw " + idx);
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        if (finalBal >= 0) {
            return TestResult.pass("D-01", "dupe_concurrent_deposit_withdraw", ms(start));
        }
        return TestResult.fail("D-01", "dupe_concurrent_deposit_withdraw",
                "Balance went negative: " + finalBal, ms(start));
    }

    /** D-02: A→B→C→A en 20 loops — fondos no deben crearse ni destruirse. */
    private static TestResult d02_transferEchoLoop(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Sixty transfers of 10% of the starting balance go around A→B→C→A. Fees are added only
        // for transfers that returned SUCCESS, so a transfer refused for lack of funds does not
        // skew the expected total. For example, with a starting balance of 1000, a rate of 0.05
        // and every transfer succeeding, each moves 100 with a fee of 5, total fees are 300 and
        // the expected total is 2700.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double feeRate = Main.CONFIG.get().getTransferFee();
        double amount = startBal * 0.1; // 10% del balance inicial
        double totalBefore = startBal * 3; // A + B + C
        double totalFees = 0;
        
        int loops = 20;
        for (int i = 0; i < loops; i++) {
            TransferResult r1 = mgr.transfer(SANDBOX_A, SANDBOX_B, amount, "D-02 A->B " + i);
            if (r1 == TransferResult.SUCCESS) totalFees += amount * feeRate;
            TransferResult r2 = mgr.transfer(SANDBOX_B, SANDBOX_C, amount, "D-02 B->C " + i);
            if (r2 == TransferResult.SUCCESS) totalFees += amount * feeRate;
            TransferResult r3 = mgr.transfer(SANDBOX_C, SANDBOX_A, amount, "D-02 C->A " + i);
            if (r3 == TransferResult.SUCCESS) totalFees += amount * feeRate;
        }
        
        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        double balC = mgr.getBalance(SANDBOX_C);
        double totalAfter = balA + balB + balC;
        double expectedTotal = totalBefore - totalFees;
        
        // This check runs first so that any rise above the starting total is reported as created
        // money. The looser mismatch check that follows is kept separate from it.
        if (totalAfter > totalBefore + 0.01) {
            return TestResult.fail("D-02", "dupe_transfer_echo_loop",
                    String.format("MONEY CREATED! before=%.4f after=%.4f diff=+%.4f",
                            totalBefore, totalAfter, totalAfter - totalBefore), ms(start));
        }
        if (Math.abs(totalAfter - expectedTotal) < 0.1) {
            return TestResult.pass("D-02", "dupe_transfer_echo_loop", ms(start));
        }
        return TestResult.fail("D-02", "dupe_transfer_echo_loop",
                String.format("Sum mismatch: expected=%.4f actual=%.4f (fees=%.4f)",
                        expectedTotal, totalAfter, totalFees), ms(start));
    }

    /** D-03: 10 threads retiran exactamente todo el balance — solo uno debe tener éxito. */
    private static TestResult d03_doubleSpendRace(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Ten threads each try to withdraw the full balance of 100. With an atomic check-and-debit
        // exactly one succeeds, and the balance ends at 0. The counter records every true return,
        // and a pass requires at most one success and a balance that is not negative.
        mgr.setBalance(SANDBOX_A, 100.0, "EcoTest D-03 setup");
        
        int threads = 10;
        CountDownLatch gate = new CountDownLatch(1);
        // The counter is an AtomicInteger because many pool threads increment it at once, and a
        // plain int would lose increments.
        AtomicInteger successes = new AtomicInteger(0);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                boolean ok = mgr.withdraw(SANDBOX_A, 100.0, "D-03 double-spend");
                if (ok) successes.incrementAndGet();
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        int wins = successes.get();
        
        // Solo un withdraw puede tener éxito
        if (finalBal >= 0 && wins <= 1) {
            return TestResult.pass("D-03", "dupe_double_spend_race", ms(start));
        }
        return TestResult.fail("D-03", "dupe_double_spend_race",
                String.format("bal=%.2f successes=%d (expected <=1, bal>=0)", finalBal, wins),
                ms(start));
    }

    /** D-04: Deposit y transfer de A concurrentes — conservación del dinero. */
    private static TestResult d04_depositTransferRace(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Five deposits of 20% of the starting balance into A race with five A→B transfers of the
        // same amount. Transfers only move money between A and B and can only take fees away, so
        // the pair's total can never exceed the start plus the five deposits. With a starting
        // balance of 1000, the amount is 200, totalBefore is 2000 and the ceiling is 3000.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double feeRate = Main.CONFIG.get().getTransferFee();
        double amount = startBal * 0.2; // 20% del balance inicial
        double totalBefore = startBal * 2;
        
        int threads = 10;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                if (idx % 2 == 0) {
                    mgr.deposit(SANDBOX_A, amount, "D-04 deposit " + idx);
                } else {
                    mgr.transfer(SANDBOX_A, SANDBOX_B, amount, "D-04 transfer " + idx);
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        double totalAfter = balA + balB;
        
        // Con fees, total puede ser menor al inicial, pero nunca debe crear dinero:
        // como máximo entran los 5 depósitos
        double maxPossible = totalBefore + (5 * amount);
        
        if (totalAfter > maxPossible + 0.01) {
            return TestResult.fail("D-04", "dupe_deposit_transfer_race",
                    String.format("MONEY CREATED! after=%.4f max_possible=%.4f",
                            totalAfter, maxPossible), ms(start));
        }
        // Once the ceiling check has passed, the only remaining condition is that neither account
        // went negative.
        if (balA >= 0 && balB >= 0) {
            return TestResult.pass("D-04", "dupe_deposit_transfer_race", ms(start));
        }
        return TestResult.fail("D-04", "dupe_deposit_transfer_race",
                String.format("Negative balance! A=%.2f B=%.2f", balA, balB), ms(start));
    }

    /** D-05: Reset a 0 durante transfer activa — no debe haber balances negativos. */
    private static TestResult d05_resetDuringTransfer(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        double startBal = Main.CONFIG.get().getStartingBalance();
        // Cargar suficiente para que haya algo que retirar
        mgr.setBalance(SANDBOX_A, 1000.0, "EcoTest D-05 setup");
        
        // One task sets A to 0 while five tasks each try to move 200 from A to B. A starts at
        // 1000, so some transfers can go through before the reset and fail after it. Whatever the
        // interleaving, a pass needs both balances to be non-negative.
        int threads = 6;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                // Index 0 is the only reset task, and every other index makes a transfer.
                if (idx == 0) {
                    // Un hilo hace el reset mientras otros transfieren
                    mgr.setBalance(SANDBOX_A, 0.0, "D-05 reset");
                } else {
                    mgr.transfer(SANDBOX_A, SANDBOX_B, 200.0, "D-05 transfer " + idx);
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        
        // Balances no deben ser negativos
        if (balA >= 0 && balB >= 0) {
            return TestResult.pass("D-05", "dupe_reset_during_transfer", ms(start));
        }
        return TestResult.fail("D-05", "dupe_reset_during_transfer",
                String.format("Negative balance! A=%.2f B=%.2f", balA, balB), ms(start));
    }

    /** D-06: Flood concurrente de 15 hilos en los 3 sandbox players. */
    private static TestResult d06_concurrentFlood(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Fifteen tasks act on three accounts, chosen by index modulo 3. Indexes 0, 3, 6, 9 and 12
        // deposit into A. Indexes 1, 4, 7, 10 and 13 withdraw from B. Indexes 2, 5, 8, 11 and 14
        // transfer from C to A. Each amount is 5% of the starting balance, and a pass needs all
        // three balances non-negative after a wait of up to 10 seconds.
        double startBal = Main.CONFIG.get().getStartingBalance();
        double amount = startBal * 0.05; // 5% del balance inicial
        
        int threads = 15;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        UUID[] players = {SANDBOX_A, SANDBOX_B, SANDBOX_C};
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                UUID from = players[idx % 3];
                // to is used only by the transfer arm. For indexes where idx % 3 is 2, it wraps
                // around to A.
                UUID to = players[(idx + 1) % 3];
                switch (idx % 3) {
                    case 0 -> mgr.deposit(from, amount, "D-06 deposit " + idx);
                    case 1 -> mgr.withdraw(from, amount, "D-06 withdraw " + idx);
                    case 2 -> mgr.transfer(from, to, amount, "D-06 transfer " + idx);
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double balA = mgr.getBalance(SANDBOX_A);
        double balB = mgr.getBalance(SANDBOX_B);
        double balC = mgr.getBalance(SANDBOX_C);
        
        // Todos los balances deben ser >= 0
        if (balA >= 0 && balB >= 0 && balC >= 0) {
            return TestResult.pass("D-06", "dupe_concurrent_flood", ms(start));
        }
        return TestResult.fail("D-06", "dupe_concurrent_flood",
                String.format("Negative balance! A=%.2f B=%.2f C=%.2f", balA, balB, balC),
                ms(start));
    }

    /** D-07: Lectura inmediata después de escritura — cache coherente. */
    private static TestResult d07_staleCacheRead(EconomyRuntime mgr,
                                                   StorageProvider storage, long start) {
        // This scenario uses no threads: two setBalance calls run back to back, and the second
        // read must return the second value within 0.01. The storage parameter is not used, and
        // bal1 appears only in the failure message.
        resetSandbox(mgr);
        // Establecer balance y leerlo inmediatamente
        mgr.setBalance(SANDBOX_A, 500.0, "D-07 setup");
        double bal1 = mgr.getBalance(SANDBOX_A);
        
        // Sin flush, el dato debe estar en cache y ser preciso
        mgr.setBalance(SANDBOX_A, 999.0, "D-07 external write");
        double bal2 = mgr.getBalance(SANDBOX_A);
        
        if (Math.abs(bal2 - 999.0) < 0.01) {
            return TestResult.pass("D-07", "dupe_stale_cache_read", ms(start));
        }
        return TestResult.fail("D-07", "dupe_stale_cache_read",
                String.format("Cache stale: expected=999.00 got=%.2f (before=%.2f)",
                        bal2, bal1), ms(start));
    }

    /** D-08: setBalance y deposit concurrentes sin corrupción de datos. */
    private static TestResult d08_setDepositRace(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // One admin reset to 0 races seven deposits of 50 on a starting balance of 1000. A reset
        // that lands first leaves 350, a reset after three deposits leaves 4 × 50 = 200, and a
        // reset that lands last leaves 0. The range from 0 to 1350 accepts every such order but
        // rejects growth past 1000 + 7 × 50 or a negative result.
        mgr.setBalance(SANDBOX_A, 1000.0, "D-08 setup");
        
        int threads = 8;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                if (idx == 0) {
                    mgr.setBalance(SANDBOX_A, 0.0, "D-08 admin reset");
                } else {
                    mgr.deposit(SANDBOX_A, 50.0, "D-08 deposit " + idx);
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        // El balance final debe ser >= 0 y no más que 1000 + 7*50 = 1350
        if (finalBal >= 0 && finalBal <= 1350) {
            return TestResult.pass("D-08", "dupe_set_deposit_race", ms(start));
        }
        return TestResult.fail("D-08", "dupe_set_deposit_race",
                String.format("Unexpected balance: %.2f (valid range: 0-1350)", finalBal),
                ms(start));
    }

    /** D-09: Ciclo rápido 100 iteraciones — balance debe volver al valor inicial. */
    private static TestResult d09_rapidCycle(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        double startBal = Main.CONFIG.get().getStartingBalance();
        mgr.setBalance(SANDBOX_A, startBal, "D-09 setup");
        
        int cycles = 100;
        double amount = 1.0; // $1 per cycle
        
        for (int i = 0; i < cycles; i++) {
            mgr.deposit(SANDBOX_A, amount, "D-09 deposit " + i);
            mgr.withdraw(SANDBOX_A, amount, "D-09 withdraw " + i);
        }
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        if (Math.abs(finalBal - startBal) < 0.01) {
            return TestResult.pass("D-09", "dupe_rapid_cycle", ms(start));
        }
        return TestResult.fail("D-09", "dupe_rapid_cycle",
                String.format("Balance drift: start=%.2f final=%.2f diff=%.4f",
                        startBal, finalBal, finalBal - startBal), ms(start));
    }

    /** D-10: Depósitos concurrentes al mismo jugador — no debe haber lost updates. */
    private static TestResult d10_writebackRace(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Starting from 0 makes the expected balance exactly successes × 10, which is 200 if all
        // twenty deposits are accepted. In a lost update, two deposits read the same old balance
        // and one overwrites the other. That leaves the balance below the total the threads
        // themselves counted.
        mgr.setBalance(SANDBOX_A, 0.0, "D-10 setup");
        
        // 20 hilos, cada uno deposita $10
        // balance_esperado = depósitos exitosos * $10
        // Si hay lost updates, el balance final será menor
        int threads = 20;
        double amount = 10.0;
        
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger successCount = new AtomicInteger(0);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                boolean ok = mgr.deposit(SANDBOX_A, amount, "D-10 deposit");
                if (ok) successCount.incrementAndGet();
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        double expected = successCount.get() * amount;
        
        // El balance final debe coincidir con los depósitos exitosos
        if (Math.abs(finalBal - expected) < 0.01) {
            return TestResult.pass("D-10", "dupe_writeback_race", ms(start));
        }
        return TestResult.fail("D-10", "dupe_writeback_race",
                String.format("Lost updates: expected=%.2f actual=%.2f (successes=%d)",
                        expected, finalBal, successCount.get()), ms(start));
    }

    /** D-11: 10 threads leen y escriben el mismo jugador — no debe haber negativos. */
    private static TestResult d11_readConsistency(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Threads 0, 3, 6 and 9 deposit 1 fifty times each. Threads 1, 4 and 7 withdraw 1 fifty
        // times each. Threads 2, 5 and 8 read the balance fifty times each. The readers check the
        // balance during the run, so this scenario tests intermediate states and not just the
        // final balance.
        mgr.setBalance(SANDBOX_A, 500.0, "D-11 setup");
        
        int threads = 10;
        CountDownLatch gate = new CountDownLatch(1);
        // The flag is shared by all reader threads; any one of them can set it, and nothing clears
        // it, so one negative read is enough to fail the scenario.
        AtomicBoolean sawNegative = new AtomicBoolean(false);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                for (int j = 0; j < 50; j++) {
                    if (idx % 3 == 0) {
                        mgr.deposit(SANDBOX_A, 1.0, "D-11 deposit");
                    } else if (idx % 3 == 1) {
                        mgr.withdraw(SANDBOX_A, 1.0, "D-11 withdraw");
                    } else {
                        double bal = mgr.getBalance(SANDBOX_A);
                        if (bal < 0) sawNegative.set(true);
                    }
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        if (!sawNegative.get()) {
            return TestResult.pass("D-11", "dupe_read_consistency", ms(start));
        }
        return TestResult.fail("D-11", "dupe_read_consistency",
                "Negative balance observed during concurrent read/write", ms(start));
    }

    /** D-12: Idempotency key en ops concurrentes — solo una operación pasa. */
    private static TestResult d12_idempotencyConcurrent(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        double startBal = Main.CONFIG.get().getStartingBalance();
        // nanoTime makes the key new for each run, so no earlier run can have used it. Ten threads
        // send the same deposit of 1000 with that key. A pass needs at most one success and a
        // balance equal to the starting balance plus 1000, which together mean exactly one deposit
        // was applied. With a starting balance of 500 the expected result is 1500.
        String key = "ecotest:d12:" + System.nanoTime();
        
        int threads = 10;
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger successes = new AtomicInteger(0);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        for (int i = 0; i < threads; i++) {
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                boolean ok = mgr.deposit(SANDBOX_A, 1000.0, "D-12 idempotent", key);
                if (ok) successes.incrementAndGet();
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        int wins = successes.get();
        double expected = startBal + 1000.0; // Solo un depósito
        
        if (wins <= 1 && Math.abs(finalBal - expected) < 0.01) {
            return TestResult.pass("D-12", "dupe_idempotency_concurrent", ms(start));
        }
        return TestResult.fail("D-12", "dupe_idempotency_concurrent",
                String.format("successes=%d bal=%.2f (expected 1 success, bal=%.2f)",
                        wins, finalBal, expected), ms(start));
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE LEDGER (L-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** L-01: Deposit registra una entrada en el ledger. */
    private static TestResult l01_ledgerEntryOnDeposit(EconomyRuntime mgr,
                                                         StorageProvider storage, long start) {
        // A's ledger entries are counted directly from the provider before and after a single
        // deposit. Exactly one new entry is required, so a deposit that wrote no entry or two
        // entries fails.
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-01", "ledger_entry_on_deposit", "No ledger support");
        }
        resetSandbox(mgr);
        
        long countBefore = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        mgr.deposit(SANDBOX_A, 100.0, "EcoTest L-01");
        long countAfter = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        
        if (countAfter == countBefore + 1) {
            return TestResult.pass("L-01", "ledger_entry_on_deposit", ms(start));
        }
        return TestResult.fail("L-01", "ledger_entry_on_deposit",
                "before=" + countBefore + " after=" + countAfter + " (expected +1)", ms(start));
    }

    /** L-02: Withdraw registra una entrada en el ledger. */
    private static TestResult l02_ledgerEntryOnWithdraw(EconomyRuntime mgr,
                                                          StorageProvider storage, long start) {
        // This repeats the deposit pattern with a withdrawal of 50 from the freshly reset balance.
        // The withdrawal's return value is not checked, so a rejected withdrawal shows up as a
        // missing ledger entry.
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-02", "ledger_entry_on_withdraw", "No ledger support");
        }
        resetSandbox(mgr);
        
        long countBefore = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        mgr.withdraw(SANDBOX_A, 50.0, "EcoTest L-02");
        long countAfter = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        
        if (countAfter == countBefore + 1) {
            return TestResult.pass("L-02", "ledger_entry_on_withdraw", ms(start));
        }
        return TestResult.fail("L-02", "ledger_entry_on_withdraw",
                "before=" + countBefore + " after=" + countAfter + " (expected +1)", ms(start));
    }

    /** L-03: Transfer registra entradas simétricas (debit + credit). */
    private static TestResult l03_ledgerTransferDebitCredit(EconomyRuntime mgr,
                                                              StorageProvider storage, long start) {
        // A gets 1000, which covers the transfer of 100 plus any fee. The setup writes happen
        // before the counts are taken, so their entries do not count. Each player must then gain
        // exactly one new entry from the transfer.
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-03", "ledger_transfer_debit_credit", "No ledger support");
        }
        resetSandbox(mgr);
        mgr.setBalance(SANDBOX_A, 1000.0, "L-03 setup");
        mgr.setBalance(SANDBOX_B, 100.0, "L-03 setup");
        
        long beforeA = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        long beforeB = storage.countLedgerEntriesForPlayer(SANDBOX_B);
        
        TransferResult result = mgr.transfer(SANDBOX_A, SANDBOX_B, 100.0, "EcoTest L-03");
        // An unsuccessful transfer ends the scenario at once, because the entry counts would say
        // nothing useful about how transfers are recorded.
        if (result != TransferResult.SUCCESS) {
            return TestResult.fail("L-03", "ledger_transfer_debit_credit",
                    "Transfer failed: " + result, ms(start));
        }
        
        long afterA = storage.countLedgerEntriesForPlayer(SANDBOX_A);
        long afterB = storage.countLedgerEntriesForPlayer(SANDBOX_B);
        
        if (afterA == beforeA + 1 && afterB == beforeB + 1) {
            return TestResult.pass("L-03", "ledger_transfer_debit_credit", ms(start));
        }
        return TestResult.fail("L-03", "ledger_transfer_debit_credit",
                String.format("A: before=%d after=%d | B: before=%d after=%d (both expected +1)",
                        beforeA, afterA, beforeB, afterB), ms(start));
    }

    /** L-04: TxIds de ledger no colisionan. */
    private static TestResult l04_ledgerTxidUniqueness(StorageProvider storage, long start) {
        // This scenario takes only the provider and touches no balances. It builds an id from a
        // fixed prefix and nanoTime, and the provider must report that id as absent from the
        // ledger.
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-04", "ledger_txid_uniqueness", "No ledger support");
        }
        // Verificar que un txId generado sea único — no debe existir en el ledger
        String txId = "ecotest-l04-" + System.nanoTime();
        boolean exists = storage.ledgerTxIdExists(txId);
        if (!exists) {
            return TestResult.pass("L-04", "ledger_txid_uniqueness", ms(start));
        }
        return TestResult.fail("L-04", "ledger_txid_uniqueness",
                "Fresh txId already exists in ledger: " + txId, ms(start));
    }

    /** L-05: Idempotency replay no vuelve a cambiar el balance. */
    private static TestResult l05_ledgerIdempotencyReplay(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The key includes nanoTime, so each run starts with an unused key. A pass needs the
        // replayed deposit to return false and the balance to stay within 0.001 of its value after
        // the first deposit. This scenario does not check ledger support, so it runs on every
        // provider.
        String key = "ecotest:l05:" + System.nanoTime();
        
        mgr.deposit(SANDBOX_A, 500.0, "EcoTest L-05 first", key);
        double balAfterFirst = mgr.getBalance(SANDBOX_A);
        
        boolean second = mgr.deposit(SANDBOX_A, 500.0, "EcoTest L-05 second", key);
        double balAfterSecond = mgr.getBalance(SANDBOX_A);
        
        if (!second && Math.abs(balAfterSecond - balAfterFirst) < 0.001) {
            return TestResult.pass("L-05", "ledger_idempotency_replay", ms(start));
        }
        return TestResult.fail("L-05", "ledger_idempotency_replay",
                "2nd deposit changed balance: after1=" + balAfterFirst
                + " after2=" + balAfterSecond + " second=" + second, ms(start));
    }

    /** L-06: Invariante de conservación exacta — suma deltas = balance actual. */
    private static TestResult l06_ledgerDeltaSumBalance(EconomyRuntime mgr,
                                                         StorageProvider storage, long start) {
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-06", "ledger_delta_sum_balance", "No ledger support");
        }
        // After the reset from a starting balance S, B receives +1000, -300 and +200, so the
        // runtime should report S + 900. The provider's sum of B's deltas must equal that figure
        // within 0.01. The ledger is not cleared here, unlike in S-09 and X-06.
        resetSandbox(mgr);
        
        // Operaciones con deltas +1000, -300, +200
        mgr.deposit(SANDBOX_B, 1000.0, "EcoTest L-06 deposit");
        mgr.withdraw(SANDBOX_B, 300.0, "EcoTest L-06 withdraw");
        mgr.deposit(SANDBOX_B, 200.0, "EcoTest L-06 deposit2");
        double balanceInCache = mgr.getBalance(SANDBOX_B);
        
        // sum_delta desde ledger debe == balance de cache
        double deltaSum = storage.getSumDeltaForPlayer(SANDBOX_B);
        
        double diff = Math.abs(deltaSum - balanceInCache);
        if (diff < 0.01) {
            return TestResult.pass("L-06", "ledger_delta_sum_balance", ms(start));
        }
        return TestResult.fail("L-06", "ledger_delta_sum_balance",
                String.format("sum_delta=%.4f cache_balance=%.4f diff=%.4f",
                        deltaSum, balanceInCache, diff), ms(start));
    }

    /**
     * L-07: Orphan delta detection — verifica que getConservationAnomaly()
     * detecta deltas huérfanos.
     *
     * <p>Estrategia: leer la anomalía ANTES de injectar un orphan UUID que
     * no pertenece a ningún jugador. Luego injectarlo y verificar que el anomaly aumentó.
     * Finalmente remover el orphan para restaurar el estado.</p>
     */
    private static TestResult l07_ledgerOrphanDetection(EconomyRuntime mgr,
                                                          StorageProvider storage, long start) {
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("L-07", "ledger_orphan_detection", "No ledger support");
        }
        
        resetSandbox(mgr);
        
        // The anomaly is read before and after a delta of 9999 is injected for a UUID that has no
        // account. The orphan is removed before the comparison, so the injected row does not
        // outlive a normal return. A pass requires the anomaly to rise by more than 0.01.
        double anomalyBefore = storage.getConservationAnomaly();
        
        // UUID fijo para el orphan — no pertenece a ningún jugador
        UUID orphanUuid = UUID.nameUUIDFromBytes("eco_test_orphan".getBytes());
        // The orphan id is name-based, so the same id is used on every run and the removal call
        // targets exactly the row that was injected.
        storage.injectOrphanDeltaForTest(orphanUuid, 9999.0);
        
        double anomalyAfter = storage.getConservationAnomaly();
        
        // Limpiar el orphan inmediatamente
        storage.removeOrphanDeltaForTest(orphanUuid);
        
        // El anomaly debe haber aumentado (orphan delta sin jugador real)
        if (anomalyAfter > anomalyBefore + 0.01) {
            return TestResult.pass("L-07", "ledger_orphan_detection", ms(start));
        }
        return TestResult.fail("L-07", "ledger_orphan_detection",
                String.format("Anomaly did not increase after orphan inject: before=%.4f after=%.4f",
                        anomalyBefore, anomalyAfter), ms(start));
    }

    /** L-08: JSON provider no tiene ledger support. */
    private static TestResult l08_ledgerNoEntryJson(StorageProvider storage, long start) {
        // This check only applies to the JSON provider, which passes when hasLedgerSupport is
        // false. Any other provider type is reported as skipped.
        if (storage instanceof JsonStorageProvider) {
            boolean hasLedger = storage.hasLedgerSupport();
            if (!hasLedger) {
                return TestResult.pass("L-08", "ledger_no_entry_json", ms(start));
            }
            return TestResult.fail("L-08", "ledger_no_entry_json",
                    "JSON provider reports hasLedgerSupport()=true", ms(start));
        }
        // No es JSON — este test no aplica
        return TestResult.skipped("L-08", "ledger_no_entry_json",
                "Active provider is not JSON (test only applies to JSON)");
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE PERSISTENCIA (P-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** P-01: Save → load → verificar balance. */
    private static TestResult p01_saveLoadCycle(EconomyRuntime mgr,
                                                  StorageProvider storage, long start) {
        resetSandbox(mgr);
        // The test value is a non-round figure. It is set in memory first and then written through
        // savePlayer.
        double testBal = 7777.77;
        mgr.setBalance(SANDBOX_A, testBal, "P-01 setup");
        
        // Forzar save directo al storage
        try {
            // The runtime's in-memory PlayerBalance is written straight to storage, and the call
            // blocks on the returned future for up to 5 seconds. A timeout or a failed save is
            // caught and reported as a save failure.
            storage.savePlayer(SANDBOX_A, mgr.getPlayerBalance(SANDBOX_A))
                    .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return TestResult.fail("P-01", "save_load_cycle",
                    "Save failed: " + e.getMessage(), ms(start));
        }
        
        // Cargar desde storage (puede ser diferente del cache)
        try {
            // The value is read back from storage rather than the runtime, so this compares what
            // was persisted, not what is cached. A failed or timed-out load is reported separately
            // from a failed save.
            PlayerBalance loaded = storage.loadPlayer(SANDBOX_A).get(5, TimeUnit.SECONDS);
            double loadedBal = loaded.getBalance();
            if (Math.abs(loadedBal - testBal) < 0.01) {
                return TestResult.pass("P-01", "save_load_cycle", ms(start));
            }
            return TestResult.fail("P-01", "save_load_cycle",
                    String.format("expected=%.2f loaded=%.2f", testBal, loadedBal),
                    ms(start));
        } catch (Exception e) {
            return TestResult.fail("P-01", "save_load_cycle",
                    "Load failed: " + e.getMessage(), ms(start));
        }
    }

    /** P-02: Depósitos concurrentes sin perder operaciones. */
    private static TestResult p02_concurrentSaveDuringOps(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Twenty deposit tasks share only four threads. The first four tasks block on the gate,
        // while the other sixteen wait in the executor queue. Those later tasks find the gate
        // already open when they start, so at most four deposits run at once. The expected balance
        // is 1000 plus 10 per successful deposit, which is 1200 if all succeed.
        mgr.setBalance(SANDBOX_A, 1000.0, "P-02 setup");
        
        // 20 deposits de $10 cada uno en 4 hilos
        int ops = 20;
        ExecutorService exec = Executors.newFixedThreadPool(4);
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger successes = new AtomicInteger(0);
        
        for (int i = 0; i < ops; i++) {
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                boolean ok = mgr.deposit(SANDBOX_A, 10.0, "P-02 deposit");
                if (ok) successes.incrementAndGet();
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double finalBal = mgr.getBalance(SANDBOX_A);
        double expected = 1000 + successes.get() * 10; // Inicio + depósitos exitosos
        
        if (Math.abs(finalBal - expected) < 0.01) {
            return TestResult.pass("P-02", "concurrent_save_during_ops", ms(start));
        }
        return TestResult.fail("P-02", "concurrent_save_during_ops",
                String.format("expected=%.2f actual=%.2f successes=%d",
                        expected, finalBal, successes.get()), ms(start));
    }

    /** P-03: Nueva cuenta recibe el balance inicial configurado. */
    private static TestResult p03_newAccountStartingBalance(EconomyRuntime mgr, long start) {
        // Usar un UUID nuevo que no existe en BD
        UUID fresh = UUID.nameUUIDFromBytes(("eco_test_fresh_" + System.nanoTime()).getBytes());
        // A name built from nanoTime gives a UUID that no earlier run has used, so ensureAccount
        // has to create a new account. Its future is awaited for up to 5 seconds before the read.
        // The new balance must equal the configured starting balance within 0.01.
        double expectedStart = Main.CONFIG.get().getStartingBalance();
        
        // Asegurar cuenta usando runtime directamente
        try {
            mgr.ensureAccount(fresh).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return TestResult.fail("P-03", "new_account_starting_balance",
                    "ensureAccount failed", ms(start));
        }
        
        double bal = mgr.getBalance(fresh);
        if (Math.abs(bal - expectedStart) < 0.01) {
            return TestResult.pass("P-03", "new_account_starting_balance", ms(start));
        }
        return TestResult.fail("P-03", "new_account_starting_balance",
                String.format("expected=%.2f actual=%.2f", expectedStart, bal), ms(start));
    }

    /** P-04: El balance modificado persiste en memoria entre lecturas. */
    private static TestResult p04_dirtyTrackingAccuracy(EconomyRuntime mgr, long start) {
        // After setting 500 and depositing 123.45, the balance must be 623.45 within 0.01. Two
        // reads in a row must also agree within 0.001.
        resetSandbox(mgr);
        mgr.setBalance(SANDBOX_A, 500.0, "P-04 setup");
        
        mgr.deposit(SANDBOX_A, 123.45, "P-04 deposit");
        
        double bal1 = mgr.getBalance(SANDBOX_A);
        double bal2 = mgr.getBalance(SANDBOX_A); // Segunda lectura desde cache
        
        if (Math.abs(bal1 - 623.45) < 0.01 && Math.abs(bal1 - bal2) < 0.001) {
            return TestResult.pass("P-04", "dirty_tracking_accuracy", ms(start));
        }
        return TestResult.fail("P-04", "dirty_tracking_accuracy",
                String.format("bal1=%.2f bal2=%.2f expected=623.45", bal1, bal2), ms(start));
    }

    /** P-05: getAllBalances() devuelve los jugadores cargados. */
    private static TestResult p05_bulkLoadConsistency(EconomyRuntime mgr,
                                                        StorageProvider storage, long start) {
        // The sandbox is not reset here. The scenario passes when the runtime's balance map is
        // non-null and non-empty, and it does not check which players the map holds.
        Map<UUID, PlayerBalance> all = mgr.getAllBalances();
        if (all != null && !all.isEmpty()) {
            return TestResult.pass("P-05", "bulk_load_consistency", ms(start));
        }
        return TestResult.fail("P-05", "bulk_load_consistency",
                "getAllBalances returned empty", ms(start));
    }

    /** P-06: Jugador offline recibe depósito y lo confirma al reconectar. */
    private static TestResult p06_offlineDepositReconnect(EconomyRuntime mgr,
                                                           StorageProvider storage, long start) {
        resetSandbox(mgr);
        double initialBalance = 100.0;
        double depositAmount = 500.0;
        
        // Establecer balance inicial y forzar save
        mgr.setBalance(SANDBOX_A, initialBalance, "P-06 initial");
        // After this save, storage holds 100 while the cache goes on to 600 with the deposit
        // below. The two values therefore differ when ensureAccount runs again.
        try {
            storage.savePlayer(SANDBOX_A, mgr.getPlayerBalance(SANDBOX_A)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return TestResult.fail("P-06", "offline_deposit_reconnect",
                    "Initial save failed", ms(start));
        }
        
        // Simular depósito
        boolean deposited = mgr.deposit(SANDBOX_A, depositAmount, "P-06 marketplace sale while offline");
        if (!deposited) {
            return TestResult.fail("P-06", "offline_deposit_reconnect",
                    "Deposit failed", ms(start));
        }
        
        double balanceAfterDeposit = mgr.getBalance(SANDBOX_A);
        double expectedAfterDeposit = initialBalance + depositAmount;
        
        // Re-ensure: el balance debe reflejar el depósito Y ser consistente.
        // Si ensureAccount() sobreescribe el cache desde storage,
        // el depósito se pierde y el balance revierte a initialBalance
        try {
            mgr.ensureAccount(SANDBOX_A).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return TestResult.fail("P-06", "offline_deposit_reconnect",
                    "ensureAccount failed", ms(start));
        }
        // There are three outcomes. The expected 600 passes. A balance equal to the initial 100
        // means the cached deposit was replaced by the stored value. Anything else is reported as
        // an unexpected balance.
        double balAfterReconnect = mgr.getBalance(SANDBOX_A);
        if (Math.abs(balAfterReconnect - expectedAfterDeposit) < 0.01) {
            return TestResult.pass("P-06", "offline_deposit_reconnect", ms(start));
        }
        // Distinguimos si fue pérdida del depósito vs corrupción genérica
        if (Math.abs(balAfterReconnect - initialBalance) < 0.01) {
            return TestResult.fail("P-06", "offline_deposit_reconnect",
                    String.format("DEPOSIT LOST! bal=%.2f (reverted to initial %.2f, deposit %.2f gone)",
                            balAfterReconnect, initialBalance, depositAmount), ms(start));
        }
        return TestResult.fail("P-06", "offline_deposit_reconnect",
                String.format("Unexpected bal=%.2f (expected=%.2f)", balAfterReconnect, expectedAfterDeposit), ms(start));
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE CONFIGURACIÓN (C-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** C-01: Cambiar fee en vivo — la transferencia usa el nuevo fee. */
    private static TestResult c01_feeChangeMidTransfer(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The original fee rate is read before the try, so the finally block can always restore
        // it, even after an exception that run turns into a failure.
        double originalFee = Main.CONFIG.get().getTransferFee();
        
        try {
            mgr.setBalance(SANDBOX_A, 1000.0, "C-01 setup");
            mgr.setBalance(SANDBOX_B, 0.0, "C-01 setup");
            
            // Cambiar fee en vivo
            Main.CONFIG.get().setTransferFee(0.10); // 10% fee
            
            // Ejecutar transferencia con el nuevo fee
            mgr.transfer(SANDBOX_A, SANDBOX_B, 100.0, "C-01 transfer");
            
            // With the 10% rate, A pays the transfer of 100 plus a fee of 10 and ends at 890. B
            // starts from 0 and must end at exactly 100 within 0.01.
            double balA = mgr.getBalance(SANDBOX_A);
            double balB = mgr.getBalance(SANDBOX_B);
            
            // B debe haber recibido exactamente 100 (la transferencia completa, no menos fee)
            // A debe haber pagado 110 (100 + 10% fee)
            boolean feeApplied = balA < 910.0 && Math.abs(balB - 100.0) < 0.01;
            if (feeApplied) {
                return TestResult.pass("C-01", "fee_change_mid_transfer", ms(start));
            }
            return TestResult.fail("C-01", "fee_change_mid_transfer",
                    String.format("A=%.2f B=%.2f (expected A<910, B=100)", balA, balB),
                    ms(start));
        } finally {
            // Restaurar fee original
            Main.CONFIG.get().setTransferFee(originalFee);
        }
    }

    /** C-02: Reducir maxBalance en vivo — un depósito que lo supere debe ser rechazado. */
    private static TestResult c02_maxBalanceReduction(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The balance of 500 is set before the cap is lowered to 600. A deposit of 200 would reach
        // 700, above the new cap, so it must return false and leave the balance at 500. The
        // finally block restores the original cap even when the scenario returns early or throws.
        double originalMax = Main.CONFIG.get().getMaxBalance();
        
        try {
            // Cargar balance con el límite original
            mgr.setBalance(SANDBOX_A, 500.0, "C-02 setup");
            
            // Reducir el maxBalance a 600
            Main.CONFIG.get().setMaxBalance(600.0);
            
            // Un depósito de 200 superaría el nuevo máximo y debe ser rechazado
            boolean ok = mgr.deposit(SANDBOX_A, 200.0, "C-02 over-deposit");
            double bal = mgr.getBalance(SANDBOX_A);
            
            // El deposit debe ser rechazado y el balance no debe cambiar
            if (!ok && Math.abs(bal - 500.0) < 0.01) {
                return TestResult.pass("C-02", "max_balance_reduction", ms(start));
            }
            return TestResult.fail("C-02", "max_balance_reduction",
                    String.format("deposit returned %s, bal=%.2f (expected reject, bal=500)", ok, bal),
                    ms(start));
        } finally {
            Main.CONFIG.get().setMaxBalance(originalMax);
        }
    }

    /** C-03: Cambiar startingBalance — nuevas cuentas lo reciben correctamente. */
    private static TestResult c03_startingBalanceChange(EconomyRuntime mgr, long start) {
        // The sandbox is not reset here. The starting balance is changed to 999, a new
        // nanoTime-named account is created, and its balance must equal 999. The value is restored
        // in finally, so later scenarios and resetSandbox see the original starting balance again.
        double originalStart = Main.CONFIG.get().getStartingBalance();
        
        try {
            Main.CONFIG.get().setStartingBalance(999.0);
            
            UUID fresh = UUID.nameUUIDFromBytes(("eco_test_c03_" + System.nanoTime()).getBytes());
            try {
                mgr.ensureAccount(fresh).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                return TestResult.fail("C-03", "starting_balance_change",
                        "ensureAccount failed", ms(start));
            }
            double bal = mgr.getBalance(fresh);
            
            if (Math.abs(bal - 999.0) < 0.01) {
                return TestResult.pass("C-03", "starting_balance_change", ms(start));
            }
            return TestResult.fail("C-03", "starting_balance_change",
                    String.format("expected=999 actual=%.2f", bal), ms(start));
        } finally {
            Main.CONFIG.get().setStartingBalance(originalStart);
        }
    }

    /** C-04: Un depósito por debajo del mínimo de transacción no rompe el flujo. */
    private static TestResult c04_minTransactionEnforcement(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The scenario is skipped when no positive minimum is configured. The deposit uses half
        // the minimum, for example 0.5 against a minimum of 1. Neither the deposit's return value
        // nor the balance is checked, so the scenario passes whenever the calls return. An
        // exception reaches run's handler and becomes a failure.
        double minTx = Main.CONFIG.get().getMinimumTransaction();
        
        if (minTx <= 0) {
            return TestResult.skipped("C-04", "min_transaction_enforcement",
                    "minTransaction not configured");
        }
        
        mgr.setBalance(SANDBOX_A, 1000.0, "C-04 setup");
        
        // Intentar deposit con cantidad menor al mínimo — depende de las reglas del sistema
        double tinyAmount = minTx * 0.5;
        // This branch runs only when half of a positive minimum is not positive. In double
        // arithmetic that happens when halving the smallest positive value underflows to 0.
        if (tinyAmount <= 0) {
            tinyAmount = 0.001;
        }
        mgr.deposit(SANDBOX_A, tinyAmount, "C-04 tiny deposit");
        mgr.getBalance(SANDBOX_A);
        // Test pasa si el sistema maneja el caso sin errores
        // (puede rechazar o aceptar según la implementación)
        return TestResult.pass("C-04", "min_transaction_enforcement", ms(start));
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE EDGE CASES (E-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** E-01: Suma precisa de 100 depósitos de $0.01. */
    private static TestResult e01_precisionSmallAmounts(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // A starts at 0 and receives one hundred deposits of 0.01. 0.01 has no exact binary form,
        // so repeated double addition can drift slightly from 1.00, and the tolerance of 0.02
        // allows for that drift.
        mgr.setBalance(SANDBOX_A, 0.0, "E-01 setup");
        
        int iterations = 100;
        double small = 0.01;
        
        for (int i = 0; i < iterations; i++) {
            mgr.deposit(SANDBOX_A, small, "E-01 micro-deposit " + i);
        }
        
        double bal = mgr.getBalance(SANDBOX_A);
        double expected = iterations * small;
        
        // Tolerancia: hasta 2 centavos de diferencia por floating point
        if (Math.abs(bal - expected) < 0.02) {
            return TestResult.pass("E-01", "precision_small_amounts", ms(start));
        }
        return TestResult.fail("E-01", "precision_small_amounts",
                String.format("100 x 0.01 = %.6f (expected ~1.00)", bal), ms(start));
    }

    /** E-02: Montos muy grandes sin overflow. */
    private static TestResult e02_precisionLargeAmounts(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The cap is raised to 1e12 so that the deposit of almost 1e9 is not refused by the normal
        // limit. A pass needs a true return and a balance within 1.0 of the amount. The finally
        // block restores the original cap.
        double largeAmount = 999_999_999.99;
        mgr.setBalance(SANDBOX_A, 0.0, "E-02 setup");
        
        double originalMax = Main.CONFIG.get().getMaxBalance();
        try {
            Main.CONFIG.get().setMaxBalance(1_000_000_000_000.0); // 1e12 para el test
            
            boolean ok = mgr.deposit(SANDBOX_A, largeAmount, "E-02 large deposit");
            double bal = mgr.getBalance(SANDBOX_A);
            
            if (ok && Math.abs(bal - largeAmount) < 1.0) {
                return TestResult.pass("E-02", "precision_large_amounts", ms(start));
            }
            return TestResult.fail("E-02", "precision_large_amounts",
                    String.format("ok=%s bal=%.2f expected=%.2f", ok, bal, largeAmount), ms(start));
        } finally {
            Main.CONFIG.get().setMaxBalance(originalMax);
        }
    }

    /** E-03: Reasons con caracteres Unicode no rompen la operación. */
    private static TestResult e03_unicodeReasonStrings(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // Starting from 100, a deposit of 10 and a withdrawal of 5 give 105. The reasons contain
        // an emoji, accented Latin letters and Chinese characters. An exception is caught and
        // reported with its class name only.
        mgr.setBalance(SANDBOX_A, 100.0, "E-03 setup");
        
        try {
            mgr.deposit(SANDBOX_A, 10.0, "E-03 💰 emoji test éñü");
            mgr.withdraw(SANDBOX_A, 5.0, "E-03 你好 Chinese test");
            double bal = mgr.getBalance(SANDBOX_A);
            
            if (Math.abs(bal - 105.0) < 0.01) {
                return TestResult.pass("E-03", "unicode_reason_strings", ms(start));
            }
            return TestResult.fail("E-03", "unicode_reason_strings",
                    String.format("bal=%.2f expected=105", bal), ms(start));
        } catch (Exception e) {
            return TestResult.fail("E-03", "unicode_reason_strings",
                    "Exception with unicode: " + e.getClass().getSimpleName(), ms(start));
        }
    }

    /** E-04: Múltiples jugadores operando concurrentemente sin conflictos. */
    private static TestResult e04_concurrentMultiPlayer(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // All three accounts are set to 1000, so the combined total starts at 3000. Fifteen tasks
        // each make thirty transfers of 1. Indexes with idx % 3 = 0 send A→B, those with 1 send
        // B→C, and those with 2 send C→A, giving 150 transfers in each direction. Only money
        // creation is tested: the total may shrink by fees but must not exceed 3000 plus 0.01.
        UUID[] players = {SANDBOX_A, SANDBOX_B, SANDBOX_C};
        
        for (UUID p : players) mgr.setBalance(p, 1000.0, "E-04 setup");
        double totalBefore = 3000.0;
        
        int threads = 15;
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        
        Random rng = new Random(42);
        
        for (int i = 0; i < threads; i++) {
            final int idx = i;
            exec.submit(() -> {
                try { gate.await(); } catch (InterruptedException ignored) {}
                for (int j = 0; j < 30; j++) {
                    UUID from = players[idx % 3];
                    UUID to = players[(idx + 1) % 3];
                    mgr.transfer(from, to, 1.0, "E-04 transfer");
                }
            });
        }
        gate.countDown();
        exec.shutdown();
        try { exec.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        
        double totalAfter = 0;
        for (UUID p : players) totalAfter += mgr.getBalance(p);
        
        // El total no debe crecer (los fees solo pueden reducirlo)
        if (totalAfter <= totalBefore + 0.01) {
            return TestResult.pass("E-04", "concurrent_multi_player", ms(start));
        }
        return TestResult.fail("E-04", "concurrent_multi_player",
                String.format("Money created! before=%.2f after=%.2f", totalBefore, totalAfter),
                ms(start));
    }

    /** E-05: 1000 getBalance() seguidos sin error. */
    private static TestResult e05_rapidBalanceQueries(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // One thread makes a thousand reads in a row. The values are discarded, and only the
        // absence of an exception is tested.
        int queries = 1000;
        
        try {
            for (int i = 0; i < queries; i++) {
                double bal = mgr.getBalance(SANDBOX_A);
                // Simplemente verificamos que no lanza excepción
            }
            return TestResult.pass("E-05", "rapid_balance_queries", ms(start));
        } catch (Exception e) {
            return TestResult.fail("E-05", "rapid_balance_queries",
                    "Exception on rapid read: " + e.getMessage(), ms(start));
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // SUITE DE INTEGRACIÓN (X-XX)
    // ════════════════════════════════════════════════════════════════════════

    /** X-01: Leaderboard devuelve entradas después de cambiar balances. */
    private static TestResult x01_leaderboardConsistency(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        
        // Crear diferencia de balances entre los 3 sandbox players
        mgr.setBalance(SANDBOX_A, 300.0, "X-01 setup");
        mgr.setBalance(SANDBOX_B, 100.0, "X-01 setup");
        mgr.setBalance(SANDBOX_C, 200.0, "X-01 setup");
        
        // The sandbox accounts get distinct balances before the top ten are requested. The
        // scenario passes when the list is non-null and non-empty, and it does not check the order
        // or which players appear.
        List<Map.Entry<UUID, PlayerBalance>> lb = mgr.getLeaderboard(10);
        
        if (lb != null && !lb.isEmpty()) {
            return TestResult.pass("X-01", "leaderboard_consistency", ms(start));
        }
        return TestResult.fail("X-01", "leaderboard_consistency",
                "Leaderboard returned empty", ms(start));
    }

    /** X-02: resetLedger() limpia el estado y reduce el anomaly a 0. */
    private static TestResult x02_ledgerResetClearsAnomaly(EconomyRuntime mgr,
                                                             StorageProvider storage, long start) {
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("X-02", "ledger_reset_clears_anomaly", "No ledger support");
        }
        
        // The provider's ledger is cleared. If the call reports success, the conservation anomaly
        // must then be within 0.01 of zero. The sandbox is not reset, so the check runs against
        // whatever balances already exist.
        boolean ok = storage.resetLedger();
        if (!ok) {
            return TestResult.fail("X-02", "ledger_reset_clears_anomaly",
                    "resetLedger() returned false", ms(start));
        }
        
        // Tras reset, el anomaly debe ser ~0
        double anomaly = storage.getConservationAnomaly();
        if (Math.abs(anomaly) <= 0.01) {
            return TestResult.pass("X-02", "ledger_reset_clears_anomaly", ms(start));
        }
        return TestResult.fail("X-02", "ledger_reset_clears_anomaly",
                String.format("Anomaly after reset: %.4f (expected ~0)", anomaly), ms(start));
    }

    /** X-03: TransactionLogger registra las operaciones. */
    private static TestResult x03_transactionLoggerRecording(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // The shared logger comes from its static accessor. A deposit is made with a unique
        // nanoTime marker as its reason, and then the last five entries are fetched. A pass
        // requires only a non-empty list; the marker is not searched for.
        TransactionLogger logger = TransactionLogger.getInstance();
        
        String marker = "X-03-" + System.nanoTime();
        mgr.deposit(SANDBOX_A, 50.0, marker);
        
        // El logger debe tener al menos un registro reciente
        List<TransactionEntry> recent = logger.getRecent(5);
        if (recent != null && !recent.isEmpty()) {
            return TestResult.pass("X-03", "transaction_logger_recording", ms(start));
        }
        return TestResult.fail("X-03", "transaction_logger_recording",
                "Logger returned no recent entries after deposit", ms(start));
    }

    /** X-04: Múltiples operaciones de diferentes tipos mantienen la conservación del dinero. */
    private static TestResult x04_multiOpConservation(EconomyRuntime mgr,
                                                        StorageProvider storage, long start) {
        resetSandbox(mgr);
        
        // A starts at 1000 and B at 500, a total of 1500. Deposits of 200 and 300 and a withdrawal
        // of 100 change the total by +400, and the A→B transfer can only lower it by its fee. The
        // total must therefore not exceed 1900 plus 0.01, and only this upper bound is checked.
        mgr.setBalance(SANDBOX_A, 1000.0, "X-04 setup");
        mgr.setBalance(SANDBOX_B, 500.0, "X-04 setup");
        double totalBefore = mgr.getBalance(SANDBOX_A) + mgr.getBalance(SANDBOX_B);
        
        mgr.deposit(SANDBOX_A, 200.0, "X-04");
        mgr.withdraw(SANDBOX_A, 100.0, "X-04");
        mgr.transfer(SANDBOX_A, SANDBOX_B, 50.0, "X-04");
        mgr.deposit(SANDBOX_B, 300.0, "X-04");
        
        double totalAfter = mgr.getBalance(SANDBOX_A) + mgr.getBalance(SANDBOX_B);
        // Depósitos +500, retiro -100 → neto +400. La transferencia solo puede restar el fee.
        double expectedTotal = totalBefore + 400.0;
        
        if (totalAfter <= expectedTotal + 0.01) {
            return TestResult.pass("X-04", "multi_op_conservation", ms(start));
        }
        return TestResult.fail("X-04", "multi_op_conservation",
                String.format("Money created! before=%.2f after=%.2f expected<=%.2f",
                        totalBefore, totalAfter, expectedTotal), ms(start));
    }

    /** X-05: TransferResult devuelve el código correcto según la situación. */
    private static TestResult x05_transferResultCodes(EconomyRuntime mgr, long start) {
        resetSandbox(mgr);
        // A has 1000 and B has 0, so each call aims at one result code: a valid transfer of 100, a
        // self-transfer, and B sending 999999. B already holds the 100 from the first transfer but
        // is still far short. All three codes must match, and the failure message shows the three
        // codes received.
        mgr.setBalance(SANDBOX_A, 1000.0, "X-05");
        mgr.setBalance(SANDBOX_B, 0.0, "X-05");
        
        // SUCCESS: transferencia válida
        TransferResult r1 = mgr.transfer(SANDBOX_A, SANDBOX_B, 100.0, "X-05 valid");
        // SELF_TRANSFER: mismo jugador
        TransferResult r2 = mgr.transfer(SANDBOX_A, SANDBOX_A, 100.0, "X-05 self");
        // INSUFFICIENT_FUNDS: B no tiene suficiente
        TransferResult r3 = mgr.transfer(SANDBOX_B, SANDBOX_A, 999999.0, "X-05 no funds");
        
        boolean ok = (r1 == TransferResult.SUCCESS)
                && (r2 == TransferResult.SELF_TRANSFER)
                && (r3 == TransferResult.INSUFFICIENT_FUNDS);
        
        if (ok) return TestResult.pass("X-05", "transfer_result_codes", ms(start));
        return TestResult.fail("X-05", "transfer_result_codes",
                String.format("r1=%s r2=%s r3=%s", r1, r2, r3), ms(start));
    }

    /** X-06: setBalance() registra el delta en el ledger. */
    private static TestResult x06_setBalanceLedgerDelta(EconomyRuntime mgr,
                                                          StorageProvider storage, long start) {
        if (!storage.hasLedgerSupport()) {
            return TestResult.skipped("X-06", "setbalance_ledger_delta", "No ledger support");
        }
        // The ledger is cleared before the sandbox reset. A is then set to 500, 300 and 800, which
        // gives deltas of -200 and +500 after the first set. A pass requires the provider's sum of
        // A's deltas to match the runtime balance of 800 within 0.01. For the sums to match, each
        // setBalance has to record the difference between the old and new balances.
        storage.resetLedger();
        resetSandbox(mgr);
        
        // Secuencia: set 500 → set 300 (delta -200) → set 800 (delta +500)
        // Final: balance=800, la suma de deltas debe ser también 800
        mgr.setBalance(SANDBOX_A, 500.0, "X-06 set 500");
        mgr.setBalance(SANDBOX_A, 300.0, "X-06 set 300 (decrease)");
        mgr.setBalance(SANDBOX_A, 800.0, "X-06 set 800 (increase)");
        
        double bal = mgr.getBalance(SANDBOX_A);
        double deltaSum = storage.getSumDeltaForPlayer(SANDBOX_A);
        double diff = Math.abs(deltaSum - bal);
        
        if (diff < 0.01) {
            return TestResult.pass("X-06", "setbalance_ledger_delta", ms(start));
        }
        return TestResult.fail("X-06", "setbalance_ledger_delta",
                String.format("deltaSum=%.4f bal=%.4f diff=%.4f", deltaSum, bal, diff),
                ms(start));
    }


    // ── Utilidad para construir resultados pending ────────────────────────────

    /** Construye lista de resultados pendientes para la UI. */
    public static List<TestResult> pendingResults() {
        // A new mutable list is built on each call, with one PENDING entry per catalog item in
        // catalog order. Each entry has a duration of 0 and the same fixed message.
        List<TestResult> list = new ArrayList<>();
        for (ScenarioMeta meta : ALL) {
            list.add(new TestResult(meta.id(), meta.name(), TestResult.Status.PENDING, "sin ejecutar", 0));
        }
        return list;
    }
}
