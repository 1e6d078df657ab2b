/*
 * Checks that a ComputerInfo holds at least one resource and that each resource has a non-empty
 * value, turning each failure into a localized message. The constructor fills errorsMap with a
 * component-specific phrase for each upper-cased name prefix, and generateErrorString uses it to
 * word each message. validate throws all messages joined by spaces as one ComputerInfoException,
 * while validateSilent returns them as a list.
 */
package com._1c.license.activator.hard;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс для валидации данных о компьютере.
 */
public final class ComputerInfoValidator {

    /**
     * Список считанных параметров
     */
    private ComputerInfo computerInfo;

    /**
     * Ключ -это название компонента, значение локализованный текст ошибки.
     */
    private Map<String, String> errorsMap = new HashMap<>();

    /**
     * Конструктор.
     *
     * @param computerInfo данные с компьютера.
     */
    public ComputerInfoValidator(ComputerInfo computerInfo) {
        // A null argument fails at once with IllegalArgumentException.
        Preconditions.checkArgument(computerInfo != null);
        this.computerInfo = computerInfo;
        // текст ошибки в зависимости от ключевого слова
        errorsMap.put("NET", IMessagesList.Messages.net());
        errorsMap.put("DISK", IMessagesList.Messages.disk());
        errorsMap.put("PART", IMessagesList.Messages.disk());
        errorsMap.put("VIDEO", IMessagesList.Messages.video());
        errorsMap.put("PHIS MEM", IMessagesList.Messages.mem());
        errorsMap.put("PHYS MEM", IMessagesList.Messages.mem());
        errorsMap.put("BIOS", IMessagesList.Messages.bios());
        errorsMap.put("CPU", IMessagesList.Messages.cpu());
        errorsMap.put("SYS NAME", IMessagesList.Messages.os());
        errorsMap.put("OS SER", IMessagesList.Messages.os());
        errorsMap.put("SYS TYPE", IMessagesList.Messages.os());
        errorsMap.put("OS INST DATE", IMessagesList.Messages.os());
        errorsMap.put("OS", IMessagesList.Messages.os());
    }

    /**
     * Валидирует данные в {@link #computerInfo}.
     *
     * @throws ComputerInfoException когда данные из ОС не валидны.
     */
    public void validate() throws ComputerInfoException {
        List<String> list = validateResources();
        if (!list.isEmpty()) {
            // All problems are reported together in one exception, separated by spaces, rather
            // than stopping at the first one.
            throw new ComputerInfoException(Joiner.on(" ").join(list));
        }
    }

    /**
     * "тихая" валидация.
     *
     * @return пустой список или с ошибками.
     */
    public List<String> validateSilent() {
        return validateResources();
    }

    /**
     * Only the part before the first "_" picks the phrase. "disk_0" maps to DISK and gets the disk
     * text, while "disk" alone, or an unknown prefix, gets the generic message.
     */
    private String generateErrorString(String name) {
        String[] fields = name.split("_");
        if (fields.length < 2) { // слишком короткое название
            return IMessagesList.Messages.resource_unknown_incorrect(name);
        }
        String error = errorsMap.get(fields[0].toUpperCase());
        if (error == null) {
            return IMessagesList.Messages.resource_unknown_incorrect(name);
        } else {
            return IMessagesList.Messages.resource_incorrect(name, error);
        }
    }

    /**
     * An empty resource list yields a single message and checks nothing else.
     */
    private List<String> validateResources() {
        List<String> result = new ArrayList<>();
        if (computerInfo.getResources().isEmpty()) {
            result.add(IMessagesList.Messages.resource_not_found());
        } else {
            for (CompResource resource : computerInfo.getResources()) {
                // A null or empty name throws IllegalArgumentException out of both validate and
                // validateSilent instead of being collected as a message.
                Preconditions.checkArgument(!Strings.isNullOrEmpty(resource.getName()));
                // A null or empty value is collected as an error.
                if (Strings.isNullOrEmpty(resource.getValue())) {
                    result.add(generateErrorString(resource.getName()));
                }
            }
        }
        return result;
    }


    /**
     * Локализуемые сообщения.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Resources are not available.")
        String resource_not_found();

        @DefaultString("Invalid resource \"{0}\".")
        String resource_unknown_incorrect(String name);

        /**
         * {0} is the resource name and {1} the component phrase from errorsMap.
         */
        @DefaultString("Invalid resource \"{0}\": {1}")
        String resource_incorrect(String name, String error);

        @DefaultString("the network adapter is not available.")
        String net();

        @DefaultString("hard disk parameters are not available.")
        String disk();

        @DefaultString("CPU parameters are not available.")
        String cpu();

        @DefaultString("parameters of the operating system are not available.")
        String os();

        @DefaultString("BIOS options are not available.")
        String bios();

        @DefaultString("RAM options are not available.")
        String mem();

        @DefaultString("video options are not available.")
        String video();
    }

}
