/*
 * Packs a collection of sharing switches into a single int bit mask.
 */
package com.calnelor.domain.company;

import io.geewit.core.utils.enums.BinaryUtils;

import java.util.Collection;

/**
 * What a company shares with a related tenant, as bits of one int: historical invoices (1) and
 * historical statements (2).
 */
public enum Switch {
    INVOICE,
    STATEMENT;

    /**
     * The bits of the given switches, e.g. both give 3; none (or null) gives 0.
     */
    public static int toValue(Collection<Switch> switches) {
        // Bits are ORed, so repeats change nothing: INVOICE twice still gives 1, and null entries
        // are skipped.
        int value = 0;
        if (switches != null) {
            for (Switch s : switches) {
                if (s != null) {
                    value |= BinaryUtils.toBinary(s);
                }
            }
        }
        return value;
    }
}
