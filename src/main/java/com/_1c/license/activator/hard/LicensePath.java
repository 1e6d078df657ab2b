/*
 * Chooses the default license directory for the current OS family. On Windows it builds the path
 * from ProgramData, or from ALLUSERSPROFILE with an extra "Application Data" level when
 * ProgramData is unset; on Linux the path is fixed. Any other case throws ComputerInfoException.
 * Environment variables are read through GetEnvAction under doPrivileged.
 */
package com._1c.license.activator.hard;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Класс, содержащий методы по определению пути размещения лицензии.
 */
public class LicensePath {

    /**
     * Путь размещения лицензии по умолчанию.
     *
     * @return путь размещения лицензии
     * @throws ComputerInfoException если путь не определён
     */
    public File getPath() throws ComputerInfoException {
        OsFamilyInfo info = new OsFamilyInfo();
        OsFamily family = info.getOsFamily();
        switch (family) {
            case WINDOWS: {
                // Records which variable supplied the base, because only the ALLUSERSPROFILE base
                // needs the extra folder.
                boolean newerVariable = false;
                String etc = getEnv("ProgramData");
                if (etc != null && !etc.isEmpty()) {
                    newerVariable = true;
                } else {
                    // запасной вариант, если ProgramData не задана
                    etc = getEnv("ALLUSERSPROFILE");
                }
                if (etc != null && !etc.isEmpty()) {
                    // With ProgramData set to D:\Data the result is D:\Data\1C\licenses; the
                    // ALLUSERSPROFILE base gains "\Application Data" before "\1C\licenses".
                    String fix = newerVariable ? "" : "\\Application Data";
                    return new File(etc + fix + "\\1C\\licenses");
                }
            }
        // Windows with neither variable set falls through here to the exception below.
        break;
            case LINUX:
                return new File("/var/1C/licenses");
            default:
        }
        throw new ComputerInfoException(IMessagesList.Messages.unknown_default_path());
    }

    /**
     * Возвращает переменную окружения.
     *
     * @param name наименование.
     * @return значение.
     */
    private static String getEnv(String name) {
        // Runs the lookup under doPrivileged so a security manager checks this code's own
        // permissions.
        return AccessController.doPrivileged(new GetEnvAction(name));
    }

    /**
     * Holds the variable name for the privileged lookup.
     */
    private static final class GetEnvAction implements PrivilegedAction<String> {
        private final String name;

        public GetEnvAction(String name) {
            this.name = name;
        }

        @Override
        public String run() {
            return System.getenv(name);
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Unknown license storage.")
        String unknown_default_path();
    }

}
