/*
 * Describes one page of a filtered ledger search: optional player, operation types, source, time
 * range and amount bounds, plus a cursor and page size. The compact constructor fills in and
 * checks the time window so every query spans at most 90 days. withCursor copies all filters
 * unchanged with a new cursor, giving the request for the next page.
 */
package com.renroria.audit;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

public record LedgerQuery(UUID playerUuid, Set<EconomyOperationType> operationTypes,
                          EconomyOperationSource source, Instant fromInclusive,
                          Instant toExclusive, Double minimumAmount, Double maximumAmount,
                          LedgerCursor cursor, int pageSize) {
    public static final int DEFAULT_PAGE_SIZE = 25;
    public static final int MAX_PAGE_SIZE = 100;
    public static final Duration MAX_TIME_WINDOW = Duration.ofDays(90);

    public LedgerQuery {
        // Null becomes an empty set; the immutable copy means later changes to the caller's set
        // cannot alter the query.
        operationTypes = operationTypes == null ? Set.of() : Set.copyOf(operationTypes);
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("pageSize must be between 1 and " + MAX_PAGE_SIZE);
        }
        // With neither end given, the window is the 90 days ending now; with only one end, the
        // other is placed exactly 90 days away, so a filled window is always the maximum.
        if (fromInclusive == null && toExclusive == null) {
            toExclusive = Instant.now();
            fromInclusive = toExclusive.minus(MAX_TIME_WINDOW);
        } else if (fromInclusive == null) {
            fromInclusive = toExclusive.minus(MAX_TIME_WINDOW);
        } else if (toExclusive == null) {
            toExclusive = fromInclusive.plus(MAX_TIME_WINDOW);
        }
        if (!fromInclusive.isBefore(toExclusive)) {
            throw new IllegalArgumentException("fromInclusive must be before toExclusive");
        }
        // A span of exactly 90 days compares equal and passes; one nanosecond more is rejected.
        if (Duration.between(fromInclusive, toExclusive).compareTo(MAX_TIME_WINDOW) > 0) {
            throw new IllegalArgumentException("ledger query window cannot exceed " + MAX_TIME_WINDOW.toDays() + " days");
        }
        // NaN, infinities and negative bounds are rejected; zero is allowed, and null means no
        // bound.
        if (minimumAmount != null && (!Double.isFinite(minimumAmount) || minimumAmount < 0)
                || maximumAmount != null && (!Double.isFinite(maximumAmount) || maximumAmount < 0)) {
            throw new IllegalArgumentException("amount filters cannot be negative");
        }
        if (minimumAmount != null && maximumAmount != null && minimumAmount > maximumAmount) {
            throw new IllegalArgumentException("minimumAmount cannot exceed maximumAmount");
        }
    }

    /**
     * Leaves every filter unset, so the constructor fills in the last 90 days up to now; pageSize
     * must still be 1 to 100.
     */
    public static LedgerQuery recent(int pageSize) {
        return new LedgerQuery(null, Set.of(), null, null, null, null, null, null, pageSize);
    }

    public LedgerQuery withCursor(LedgerCursor nextCursor) {
        return new LedgerQuery(playerUuid, operationTypes, source, fromInclusive,
            toExclusive, minimumAmount, maximumAmount, nextCursor, pageSize);
    }
}
