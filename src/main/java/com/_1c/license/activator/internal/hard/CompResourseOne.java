/*
 * A counter attached to one fixed resource. It starts at zero, inc adds one and dec subtracts any
 * amount, so the count can go negative.
 */
package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.CompResource;

/**
 * Количество одного значения ресурса при сравнении.
 */
public final class CompResourseOne {
    private final CompResource compResource;
    private int count;

    public CompResourseOne(CompResource compResource) {
        this.compResource = compResource;
    }

    public void inc() {
        count++;
    }

    public void dec(int n) {
        count -= n;
    }

    public int getCount() {
        return count;
    }

    public CompResource getCompResource() {
        return compResource;
    }
}
