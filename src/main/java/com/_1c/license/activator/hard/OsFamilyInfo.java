/*
 * Maps the os.name system property to an OsFamily by case-insensitive prefix, checking Windows
 * before Linux and throwing ComputerInfoException for anything else. The property is read through
 * GetPropertyAction under doPrivileged.
 */
package com._1c.license.activator.hard;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Класс для получения информации по ОС.
 */
public class OsFamilyInfo {

    /**
     * Возвращает тип ОС.
     *
     * @return тип ОС.
     * @throws ComputerInfoException если ОС не поддерживается.
     */
    public OsFamily getOsFamily() throws ComputerInfoException {
        if (isWindows()) {
            return OsFamily.WINDOWS;
        }
        if (isLinux()) {
            return OsFamily.LINUX;
        }
        throw new ComputerInfoException(IMessagesList.Messages.unknown_os());
    }

    private boolean isWindows() {
        // Only a prefix counts, so "Windows 10" matches. A null os.name would throw
        // NullPointerException here instead of ComputerInfoException.
        return getProperty("os.name").toUpperCase().startsWith("WINDOWS");
    }

    private boolean isLinux() {
        return getProperty("os.name").toUpperCase().startsWith("LINUX");
    }

    /**
     * Возвращает системную переменную.
     *
     * @param name наименование.
     * @return значение.
     */
    private static String getProperty(String name) {
        return AccessController.doPrivileged(new GetPropertyAction(name));
    }


    /**
     * Holds the property name for the privileged read.
     */
    private static final class GetPropertyAction implements PrivilegedAction<String> {
        private final String name;

        public GetPropertyAction(String name) {
            this.name = name;
        }

        @Override
        public String run() {
            return System.getProperty(name);
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Unknown operating system.")
        String unknown_os();
    }
}
