/*
 * Normalizes spacing: trimAll trims both ends and collapses runs of spaces, so "  a   b " becomes
 * "a b".
 */
package com._1c.license.activator.internal.hard;

import com.google.common.annotations.VisibleForTesting;

/**
 * To tune string.
 *
 */
class Trimmer {

    private Trimmer() {}

    @VisibleForTesting
    static String trimAll(String string) {
    	return string.trim().replaceAll(" +", " ");
    }
}
