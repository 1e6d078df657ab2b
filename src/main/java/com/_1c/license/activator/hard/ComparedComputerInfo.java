/*
 * Holds the result of comparing a saved list with the current one: resources found only now, and
 * resources no longer found. Both lists are stored as given, without copying.
 */
package com._1c.license.activator.hard;

import java.util.List;

/**
 * Различия между сохранённым и текущим компьютером.
 */
public final class ComparedComputerInfo {
    private final List<CompResource> added;
    private final List<CompResource> removed;

    public ComparedComputerInfo(List<CompResource> added, List<CompResource> removed) {
        this.added = added;
        this.removed = removed;
    }

    public List<CompResource> getAdded() {
        return added;
    }

    public List<CompResource> getRemoved() {
        return removed;
    }
}
