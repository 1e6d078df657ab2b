package com._1c.license.activator.internal.hard;

/**
 * Правило сравнения ресурса.
 */
public enum CompResourceRules {
    /** ресурс в старой нотации. */
    OLD,
    /** все остальные ресурсы. */
    NEW
}
