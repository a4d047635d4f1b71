/*
 * Runs audit rules in the background after an operation is committed, when an operation id is
 * reused with a conflicting request, and during reconciliation. Each job is a pipeline that reads
 * on the storage executor, evaluates on the analysis executor and writes findings back on the
 * storage executor. Volatile fields and atomic counters hold the latest difference, success time,
 * error, and pending and dropped counts that health() reports. When storage is not an
 * EconomyAuditStore every entry point returns at once, so the null auditStore is never used.
 */
package com.renroria.audit;

import com.renroria.storage.spi.EconomyStorage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class DefaultEconomyAuditService implements EconomyAuditService {
    private final EconomyStorage storage;
    private final EconomyAuditStore auditStore;
    private final AuditAvailability availability;
    private final Executor storageExecutor;
    private final Executor analysisExecutor;
    private final Logger logger;
    private final List<AuditRule> rules;
    /**
     * Incremented before a job is submitted and decremented exactly once when it finishes or is
     * rejected, so it counts jobs in flight.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicLong dropped = new AtomicLong();
    /**
     * Null until the first analysis or reconciliation persists its findings successfully.
     */
    private volatile Instant lastSuccessfulCheck;
    /**
     * The last difference seen by analysis or reconciliation; it is 0.0 before any run.
     */
    private volatile double conservationDifference;
    /**
     * Set by any failed pipeline and cleared by the next successful analysis or reconciliation
     * write; conflict reports can set it but never clear it.
     */
    private volatile String lastPersistenceError;

    public DefaultEconomyAuditService(EconomyStorage storage, Executor storageExecutor,
                                      Executor analysisExecutor, Logger logger) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.storageExecutor = Objects.requireNonNull(storageExecutor, "storageExecutor");
        this.analysisExecutor = Objects.requireNonNull(analysisExecutor, "analysisExecutor");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.rules = List.of(new BalanceChainRule(), new TransferPairRule(),
            new ConservationMismatchRule(), new UnexpectedMintSourceRule());
        if (storage instanceof EconomyAuditStore ledgerStore) {
            this.auditStore = ledgerStore;
            this.availability = ledgerStore.auditAvailability();
        } else {
            this.auditStore = null;
            this.availability = AuditAvailability.unsupported(storage.name(),
                "The active provider has no transactional audit ledger");
        }
    }

    @Override
    public void analyze(String operationId) {
        // A null or blank id, or an unsupported provider, makes this a silent no-op that leaves
        // the counters unchanged.
        if (!availability.supported() || operationId == null || operationId.isBlank()) return;
        // Counting before submission keeps the counter from dipping below zero when a fast job
        // completes first.
        pending.incrementAndGet();
        try {
            CompletableFuture.supplyAsync(() -> {
                // The operation lookup and the store-wide difference are read in one storage task;
                // a missing operation yields a null context.
                OperationTrace trace = auditStore.findOperation(operationId)
                    .map(OperationTrace::new).orElse(null);
                double difference = auditStore.conservationDifference();
                return trace == null ? null : new AuditContext(trace, availability, difference);
            }, storageExecutor)
            .thenApplyAsync(context -> {
                // An unknown operation id ends with no findings, yet the next stage still records
                // it as a successful check.
                if (context == null) return List.<AuditFinding>of();
                conservationDifference = context.conservationDifference();
                // Every rule sees the same context and all findings are flattened into one list;
                // for example, two broken entries plus a supply mismatch give three findings.
                return rules.stream().flatMap(rule -> rule.evaluate(context).stream()).toList();
            }, analysisExecutor)
            .thenAcceptAsync(findings -> {
                // Findings are written one at a time, so a failure stops the loop, keeps the
                // findings already stored and skips the success updates.
                for (AuditFinding finding : findings) auditStore.persistFinding(finding);
                lastPersistenceError = null;
                lastSuccessfulCheck = Instant.now();
            }, storageExecutor)
            .whenComplete((ignored, error) -> {
                pending.decrementAndGet();
                if (error != null) {
                    lastPersistenceError = rootMessage(error);
                    logger.log(Level.WARNING, "Economy integrity analysis failed for operation " + operationId, error);
                }
            });
        } catch (RejectedExecutionException exception) {
            pending.decrementAndGet();
            dropped.incrementAndGet();
            logger.log(Level.WARNING, "Economy integrity analysis queue rejected operation " + operationId, exception);
        }
    }

    @Override
    public void reportConflict(OperationConflict conflict) {
        // Same pipeline shape as analyze, but it always builds exactly one finding, even when no
        // stored operation is found.
        if (!availability.supported() || conflict == null) return;
        pending.incrementAndGet();
        try {
            // A missing stored operation becomes null, and conflictFinding then leaves out the
            // stored side of the evidence.
            CompletableFuture.supplyAsync(() -> auditStore.findOperation(conflict.operationId()).orElse(null),
                    storageExecutor)
                .thenApplyAsync(stored -> conflictFinding(conflict, stored), analysisExecutor)
                .thenAcceptAsync(auditStore::persistFinding, storageExecutor)
                .whenComplete((ignored, error) -> {
                    pending.decrementAndGet();
                    if (error != null) {
                        lastPersistenceError = rootMessage(error);
                        logger.log(Level.WARNING, "Operation conflict audit failed for " + conflict.operationId(), error);
                    }
                });
        } catch (RejectedExecutionException exception) {
            pending.decrementAndGet();
            dropped.incrementAndGet();
            logger.log(Level.WARNING, "Economy audit queue rejected operation conflict " + conflict.operationId(), exception);
        }
    }

    @Override
    public void reconcile() {
        if (!availability.supported()) return;
        pending.incrementAndGet();
        try {
            // Reads at most 1,000 recent operations and the current difference in one storage
            // task.
            CompletableFuture.supplyAsync(() -> new ReconciliationBatch(
                    auditStore.recentOperationsForReconciliation(1_000),
                    auditStore.conservationDifference()), storageExecutor)
                .thenApplyAsync(this::evaluateReconciliation, analysisExecutor)
                .thenAcceptAsync(findings -> {
                    for (AuditFinding finding : findings) auditStore.persistFinding(finding);
                    lastPersistenceError = null;
                    lastSuccessfulCheck = Instant.now();
                }, storageExecutor)
                .whenComplete((ignored, error) -> {
                    pending.decrementAndGet();
                    if (error != null) {
                        lastPersistenceError = rootMessage(error);
                        logger.log(Level.WARNING, "Economy audit reconciliation failed", error);
                    }
                });
        } catch (RejectedExecutionException exception) {
            pending.decrementAndGet();
            dropped.incrementAndGet();
            logger.log(Level.WARNING, "Economy audit reconciliation was rejected", exception);
        }
    }

    /**
     * Each field is read separately, so one snapshot can mix values from jobs finishing at the
     * same time.
     */
    @Override
    public AuditHealth health() {
        return new AuditHealth(availability, lastSuccessfulCheck, conservationDifference,
            pending.get(), dropped.get(), lastPersistenceError);
    }

    /**
     * Walks to the deepest cause, unwrapping CompletionException layers from the pipeline, and
     * falls back to the simple class name when that cause has no message.
     */
    private String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }


    /**
     * The evidence always holds the attempted type, source, principal and fee; the stored
     * counterparts are added only when the stored operation was found.
     */
    private AuditFinding conflictFinding(OperationConflict attempted, EconomicOperation stored) {
        Map<String, String> evidence = new LinkedHashMap<>();
        evidence.put("operationId", attempted.operationId());
        evidence.put("attemptedType", attempted.attemptedType().name());
        evidence.put("attemptedSource", attempted.attemptedSource().id());
        evidence.put("attemptedPrincipal", Double.toString(attempted.principal()));
        evidence.put("attemptedFee", Double.toString(attempted.fee()));
        if (stored != null) {
            evidence.put("storedType", stored.type().name());
            evidence.put("storedSource", stored.source().id());
            evidence.put("storedPrincipal", Double.toString(stored.principal()));
            evidence.put("storedFee", Double.toString(stored.fee()));
        }
        // Null and repeated ids are dropped, so a request naming the same player on both sides
        // lists one UUID.
        List<UUID> players = Stream.of(attempted.playerUuid(), attempted.counterpartyUuid())
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        return new AuditFinding(
            AuditFingerprints.forScope("DUPLICATE_OPERATION_CONFLICT", 1, attempted.operationId()),
            "DUPLICATE_OPERATION_CONFLICT", 1, AuditRuleKind.INTEGRITY, AuditSeverity.CRITICAL, 100,
            "Operation ID was reused with a conflicting economic request",
            AuditEvidence.of(evidence), attempted.operationId(), attempted.playerUuid(),
            List.of(attempted.operationId()), players);
    }

    private List<AuditFinding> evaluateReconciliation(ReconciliationBatch batch) {
        conservationDifference = batch.conservationDifference();
        List<AuditFinding> findings = new ArrayList<>();
        // With no sampled operations only the conservation check runs, using a null trace so its
        // finding is marked as scheduled.
        if (batch.operations().isEmpty()) {
            findings.addAll(new ConservationMismatchRule().evaluate(
                new AuditContext(null, availability, batch.conservationDifference())));
            return List.copyOf(findings);
        }
        // The conservation rule depends only on the store-wide difference, so it runs for the
        // first operation alone; three operations and a mismatch still give one mismatch finding.
        boolean first = true;
        for (EconomicOperation operation : batch.operations()) {
            AuditContext context = new AuditContext(new OperationTrace(operation), availability,
                batch.conservationDifference());
            for (AuditRule rule : rules) {
                if (!first && rule instanceof ConservationMismatchRule) continue; // avoid one finding per sampled operation
                findings.addAll(rule.evaluate(context));
            }
            first = false;
        }
        return List.copyOf(findings);
    }

    private record ReconciliationBatch(List<EconomicOperation> operations, double conservationDifference) {}
}
