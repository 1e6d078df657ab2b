/*
 * Unchecked exception for failures in reading or checking computer data; the validator reports
 * invalid resources through its message.
 */
package com._1c.license.activator.hard;

/**
 * Ошибка получения или обработки данных о компьютере.
 */
public class ComputerInfoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ComputerInfoException(String message) {
        super(message);
    }

    public ComputerInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
