package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;

/**
 * Считывание данных о компьютере из ОС.
 */
public interface IOsInfo {

    /**
     * Read failures come out as the unchecked ComputerInfoException.
     */
    ComputerInfo getComputerInfo() throws ComputerInfoException;
}
