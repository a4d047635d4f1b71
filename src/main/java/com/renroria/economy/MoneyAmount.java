/*
 * Central rules for money values: an amount counts only if it is finite, and the validity checks
 * compare the amount after rounding half-up to two decimal places, so an amount that rounds to
 * zero is not positive.
 */
package com.renroria.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Canonical finite money-amount rules. */
public final class MoneyAmount {
    private MoneyAmount() {}

    public static boolean isFinite(double amount) {
        return Double.isFinite(amount);
    }

    public static boolean isValidPositive(double amount) {
        // For example, 0.004 rounds to 0.00 and fails, while 0.005 rounds to 0.01 and passes.
        // isFinite runs first, so normalize never throws from here.
        return isFinite(amount) && normalize(amount) > 0.0D;
    }

    public static boolean isValidNonNegative(double amount) {
        return isFinite(amount) && normalize(amount) >= 0.0D;
    }

    /** Rejects non-finite input and rounds accepted input half-up to two decimals. */
    public static double normalize(double amount) {
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException("Money amount must be finite");
        }
        // BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds to 2.68
        // instead of following its binary value.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
