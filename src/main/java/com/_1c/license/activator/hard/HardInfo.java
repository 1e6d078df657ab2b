/*
 * Reads the running machine's hardware data and its OS architecture. getComputerInfo asks
 * OsFamilyInfo for the family, picks the matching Windows or Linux reader, logs its result and
 * returns it. getOsArchitecture decides from os.name: on Windows it uses the processor environment
 * variable or os.arch, on Linux it asks LinuxInfo, and on macOS it returns a fixed value. System
 * properties are read inside AccessController.doPrivileged.
 */
package com._1c.license.activator.hard;

import com._1c.license.activator.internal.hard.IOsInfo;
import com._1c.license.activator.internal.hard.LinuxInfo;
import com._1c.license.activator.internal.hard.WindowsInfo;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для работы со считываниями данных с компьютера.
 */
public class HardInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(HardInfo.class);

    /**
     * Возвращает все данные по компьютеру из ОС (или null если не получилось определить тип).
     *
     * @return данные с компьютера.
     * @throws ComputerInfoException когда ОС не определена.
     */
    public ComputerInfo getComputerInfo() throws ComputerInfoException {
        OsFamilyInfo info = new OsFamilyInfo();
        OsFamily nameFamily = info.getOsFamily();
        IOsInfo osInfo;
        // OsFamilyInfo throws for an unsupported OS, so that case surfaces as an exception; a
        // family other than these two yields null.
        switch (nameFamily) {
            case WINDOWS:
                osInfo = new WindowsInfo();
                break;
            case LINUX:
                osInfo = new LinuxInfo();
                break;
            default:
                return null;
        }
        ComputerInfo computerInfo = osInfo.getComputerInfo();
        // toString writes one "name : value" line per resource.
        LOGGER.debug("computer info : {}", computerInfo.toString());
        return computerInfo;
    }

    /**
     * Определение архитектуры ОС.
     */
    public String getOsArchitecture() {
        // A missing or empty os.name throws ComputerInfoException, which is unchecked since this
        // method declares no throws clause.
        String os = getProperty("os.name");
        if (os == null || os.isEmpty()) {
            throw new ComputerInfoException(IMessagesList.Messages.cantDetectOs());
        }
        String osl = os.toLowerCase();
        if (osl.contains("windows")) {
            // The environment variable is preferred; os.arch is used only when it is unset or
            // empty.
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            if (arch == null || arch.isEmpty()) {
                arch = getProperty("os.arch");
            }
            return arch;
        } else if (osl.contains("linux")) {
            LinuxInfo info = new LinuxInfo();
            return info.getOsArchAsString();
        } else if (osl.contains("mac os") || osl.contains("macos")) {
            // macOS always reports this value, whatever the hardware.
            return "x86_64";
        } else {
            // остальные ОС не поддерживаются
            return null;
        }

    }

    /**
     * Возвращает системную переменную.
     *
     * @param name наименование.
     * @return значение.
     */
    private String getProperty(final String name) {
        // The property is read under doPrivileged, so a security manager checks this code's
        // permissions rather than the caller's.
        return AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperty(name));
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot detect OS type.")
        String cantDetectOs();
    }
}
