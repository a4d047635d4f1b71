/*
 * Stand-in for the Hytale server API (not the real one): a range of versions; the stand-in host
 * knows only the wildcard that accepts every version.
 */
package com.hypixel.hytale.common.semver;

public final class SemverRange {
    public static final SemverRange WILDCARD = new SemverRange();

    private SemverRange() {}
}
