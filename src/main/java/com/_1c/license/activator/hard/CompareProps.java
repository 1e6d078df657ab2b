/*
 * Builds a hardware fingerprint of one computer and compares two fingerprints to list the
 * components added or removed between them. The constructor takes the processed resource list from
 * HardProcessing, drops HASP entries and groups the rest into a two-level map: name prefix before
 * "_", then resource value, then an occurrence counter. getDiff cancels matching counters of the
 * saved and current maps, and for non-old licenses also lets memory match within a size tolerance.
 * It then turns the leftover signed counts into added and removed lists. Builder.computerInfo must
 * be called before build.
 */
package com._1c.license.activator.hard;

import com._1c.license.activator.internal.hard.CompResourceRules;
import com._1c.license.activator.internal.hard.CompResourseOne;
import com._1c.license.activator.internal.hard.HardProcessing;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * класс сравнения компьютеров.
 */
public final class CompareProps {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompareProps.class);

    /**
     * Допустимый множитель расхождения объёма памяти.
     */
    private static final double ALLOWED_MEMORY_GAP_MULTIPLIER = 1.4;

    /**
     * билдер.
     */
    public static class Builder {
        /**
         * Stays null until computerInfo is called; build passes the builder to the constructor,
         * which dereferences this field, so build alone fails with a NullPointerException.
         */
        private HardProcessing hardProcessing;

        /**
         * Обработанные данные с компьютера.
         *
         * @param computerInfo данные с компьютера.
         * @param family ОС.
         * @return текущий
         */
        public Builder computerInfo(ComputerInfo computerInfo, OsFamily family) {
            // The constructor later reads getProcessed() from this object, so the OS family given
            // here shapes the resources that get compared.
            hardProcessing = new HardProcessing(computerInfo, family);
            return this;
        }

        /**
         * билд.
         *
         * @return экземпляр для сравнения компьютеров.
         */
        public CompareProps build() {
            return new CompareProps(this);
        }

    }

    /**
     * Хранилище для обработанных аппаратных данных.
     */
    private Map<String, Map<String, CompResourseOne>> props;

    /**
     * Конструктор.
     *
     * @param builder - параметры
     */
    private CompareProps(Builder builder) {
        // ComputerInfoException is thrown here without a throws clause on getDiff's callers, so it
        // is unchecked and escapes from construction when a resource name is malformed.
        ComputerInfo computerInfo = builder.hardProcessing.getProcessed();
        props = new HashMap<String, Map<String, CompResourseOne>>();
        for (CompResource resource : computerInfo.getResources()) {
            // Resources whose name contains HASP never enter the map, so they can never show up as
            // added or removed.
            if (resource.getName().contains("HASP")) {
                continue;
            }
            // getKey reduces the name to its group, e.g. "DISK_0" to "DISK", and throws for a name
            // with no "_" or with more than one.
            Map<String, CompResourseOne> collect = props.get(getKey(resource.getName()));
            if (collect == null) {
                collect = new HashMap<String, CompResourseOne>();
                props.put(getKey(resource.getName()), collect);
            }
            // Resources with the same group and the same value share one counter, so two identical
            // modules give one entry with count 2 instead of two entries.
            CompResourseOne one = collect.get(resource.getValue());
            if (one == null) {
                one = new CompResourseOne(resource);
                collect.put(resource.getValue(), one);
            }
            // Each occurrence increments its counter once, whether the entry is new or already
            // present.
            one.inc();
        }
    }

    /**
     * сравнение компьютеров.
     *
     * @param compareProps другой компьютер.
     * @return различия между компьютерами, если они превышают пороговое значение рассогласования
     */
    public ComparedComputerInfo getDiff(CompareProps compareProps) {
        // The copies are shallow: the inner maps and CompResourseOne objects are the same ones
        // held in both instances' props.
        Map<String, Map<String, CompResourseOne>> saved = new HashMap<String, Map<String, CompResourseOne>>(props);
        Map<String, Map<String, CompResourseOne>> current = new HashMap<String, Map<String, CompResourseOne>>(compareProps.getProps());
        // Only this instance, the saved side, is checked for the old rule; the other computer's
        // rules do not choose the mode.
        boolean oldLic = isOld();
        if (oldLic) {
            LOGGER.debug("is old license for compare");
            primitiveCompare(saved, current);
        } else {
            LOGGER.debug("is new license for compare");
            primitiveCompare(saved, current);
            // Memory is compared after the exact pass, so a memory value that matched exactly
            // already has count 0 and is skipped by the count check in memoryCompare.
            memoryCompare(saved, current);
        }
        // Positive leftovers on the saved side are parts no longer found, and negative ones are
        // surplus found on the current side; the current side uses the opposite signs.
        List<CompResource> removed = new LinkedList<CompResource>();
        List<CompResource> added = new LinkedList<CompResource>();
        for (Map.Entry<String, Map<String, CompResourseOne>> entry : saved.entrySet()) {
            for (Map.Entry<String, CompResourseOne> entryValue : entry.getValue().entrySet()) {
                if (entryValue.getValue().getCount() > 0) {
                    for (int i = 0; i < entryValue.getValue().getCount(); i++) {
                        removed.add(entryValue.getValue().getCompResource());
                    }
                }
                if (entryValue.getValue().getCount() < 0) {
                    for (int i = 0; i < Math.abs(entryValue.getValue().getCount()); i++) {
                        added.add(entryValue.getValue().getCompResource());
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, CompResourseOne>> entry : current.entrySet()) {
            for (Map.Entry<String, CompResourseOne> entryValue : entry.getValue().entrySet()) {
                if (entryValue.getValue().getCount() > 0) {
                    for (int i = 0; i < entryValue.getValue().getCount(); i++) {
                        added.add(entryValue.getValue().getCompResource());
                    }
                }
                if (entryValue.getValue().getCount() < 0) {
                    for (int i = 0; i < Math.abs(entryValue.getValue().getCount()); i++) {
                        removed.add(entryValue.getValue().getCompResource());
                    }
                }
            }
        }
        // For a non-old license only missing saved parts count, so any hardware that was added is
        // ignored.
        if (!oldLic) {
            added.clear();
        }
        // Exactly one difference in total is tolerated. With an old license, one replaced disk
        // gives one removed and one added, 2 in total, and is reported; with a non-old license
        // added is empty, so the total is 1 and empty lists come back.
        if (added.size() + removed.size() == 1) {
            return new ComparedComputerInfo(new LinkedList<CompResource>(), new LinkedList<CompResource>());
        }
        return new ComparedComputerInfo(added, removed);
    }

    /**
     * Геттер.
     *
     * @return обработанные данные хранилища.
     */
    public Map<String, Map<String, CompResourseOne>> getProps() {
        // Returns the live map, not a copy.
        return props;
    }

    /**
     * старая ли лицензия.
     *
     * @return правда, если старая лицензия.
     */
    public boolean isOld() {
        // A single resource carrying the OLD rule marks the whole fingerprint as old.
        for (Map.Entry<String, Map<String, CompResourseOne>> entry : props.entrySet()) {
            for (Map.Entry<String, CompResourseOne> entryOne : entry.getValue().entrySet()) {
                if (CompResourceRules.OLD.equals(entryOne.getValue().getCompResource().getCmpRule())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * процедура сравнения для CPU,BIOS итд.
     *
     * @param savedMap   лицензионные данные
     * @param currentMap данные на компьютере
     */
    private void primitiveCompare(Map<String, Map<String, CompResourseOne>> savedMap,
                                  Map<String, Map<String, CompResourseOne>> currentMap) {
        // Groups or values missing on either side are left untouched here, so their full counts
        // become differences in getDiff.
        for (Map.Entry<String, Map<String, CompResourseOne>> entry : savedMap.entrySet()) {
            Map<String, CompResourseOne> collect = currentMap.get(entry.getKey());
            if (collect == null) {
                continue;
            }
            for (Map.Entry<String, CompResourseOne> entryValue : entry.getValue().entrySet()) {
                CompResourseOne one = collect.get(entryValue.getKey());
                if (one == null) {
                    continue;
                }
                // The current entry must be decremented first, because the argument reads the
                // saved count. Saved 2 and current 1 give current -1 and saved 0; reversing the
                // lines would pass 0 to the current entry.
                one.dec(entryValue.getValue().getCount());
                entryValue.getValue().dec(entryValue.getValue().getCount());
            }
        }
    }

    /**
     * процедура сравнения памяти.
     *
     * @param savedMap   лицензионные данные
     * @param currentMap данные на компьютере
     * @throws ComputerInfoException несоответствие на уровне данных.
     */
    private void memoryCompare(Map<String, Map<String, CompResourseOne>> savedMap,
                               Map<String, Map<String, CompResourseOne>> currentMap) throws ComputerInfoException {
        // Both spellings of the memory group are accepted on each side, with "Phis Mem" tried
        // first.
        Map<String, CompResourseOne> memorySavedMap = savedMap.get("Phis Mem");
        if (memorySavedMap == null) {
            memorySavedMap = savedMap.get("Phys mem");
        }
        if (memorySavedMap != null) {
            // Exactly one memory value per side is required, so the nested loops below run once.
            if (memorySavedMap.size() != 1) { //не может быть несколько значений
                throw new ComputerInfoException(IMessagesList.Messages.hard_info_incorrect("Phis Mem"));
            }
            Map<String, CompResourseOne> memoryCurrentMap = currentMap.get("Phis Mem");
            if (memoryCurrentMap == null) {
                memoryCurrentMap = currentMap.get("Phys mem");
            }
            if (memoryCurrentMap != null) {
                if (memoryCurrentMap.size() != 1) { //не может быть несколько значений
                    throw new ComputerInfoException(IMessagesList.Messages.hard_info_incorrect("Phis Mem"));
                }
                for (Map.Entry<String, CompResourseOne> entry : memorySavedMap.entrySet()) {
                    for (Map.Entry<String, CompResourseOne> entryCurrent : memoryCurrentMap.entrySet()) {
                        try {
                            // A blank saved value counts as a match without parsing anything.
                            if (entry.getKey() == null ||
                                    entry.getKey().trim().isEmpty()) {
                                entry.getValue().dec(1);
                                entryCurrent.getValue().dec(1);
                            } else {
                                Long valueSaved = Long.valueOf(entry.getKey().trim());
                                Long valueCurrent = Long.valueOf(entryCurrent.getKey().trim());
                                // The current memory may be up to 1.4 times smaller than the saved
                                // one: saved 8192 with current 6000 gives 8400, which is at least
                                // 8192, so it matches; current 5000 gives 7000 and does not. Any
                                // larger current value always matches.
                                if (valueCurrent * ALLOWED_MEMORY_GAP_MULTIPLIER >= valueSaved
                                        && entryCurrent.getValue().getCount() > 0) {
                                    entry.getValue().dec(1);
                                    entryCurrent.getValue().dec(1);
                                }
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric value on either side aborts the whole comparison
                            // instead of counting as a difference.
                            throw new ComputerInfoException(IMessagesList.Messages.parse_memory_exception(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * получить ключ.
     *
     * @param name строка с данными.
     * @return ключ.
     * @throws ComputerInfoException если ключ не получен.
     */
    private String getKey(String name) throws ComputerInfoException {
        // Splitting "A_B_C" gives 3 parts and throws, so a valid name has exactly one underscore.
        if (name.contains("_")) {
            String[] strs = name.split("_");
            if (strs.length != 2) {
                throw new ComputerInfoException(IMessagesList.Messages.hard_info_incorrect(name));
            }
            return strs[0];
        }
        throw new ComputerInfoException(IMessagesList.Messages.hard_info_incorrect(name));
    }

    /**
     * Localized messages are produced through a proxy that LocalizableFactory creates from this
     * interface.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * {0} is filled with the resource name or group that failed.
         */
        @DefaultString("The license does not match the hardware. The following hardware part is changed: \"{0}\".")
        String hard_info_incorrect(String name);

        @DefaultString("Error parsing information about RAM.")
        String parse_memory_exception();
    }

}
