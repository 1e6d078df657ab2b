/*
 * The two operating-system families that the reading and comparing code tells apart.
 */
package com._1c.license.activator.hard;

/**
 * Семейство ОС.
 */
public enum OsFamily {
    WINDOWS,
    LINUX
}
