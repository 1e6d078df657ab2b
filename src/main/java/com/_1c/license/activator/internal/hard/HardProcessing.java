package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.OsFamily;

/**
 * Подготовка данных о компьютере к сравнению.
 */
public final class HardProcessing {
    private final ComputerInfo computerInfo;

    public HardProcessing(ComputerInfo computerInfo, OsFamily family) {
        this.computerInfo = computerInfo;
    }

    /**
     * @return копия данных: значения без пробелов и переводов строк по краям, с правилом сравнения.
     */
    public ComputerInfo getProcessed() {
        // Builds new resources, so the given info is left as it was.
        ComputerInfo processed = new ComputerInfo();
        for (CompResource resource : computerInfo.getResources()) {
            // Only names starting with "Phis Mem" get OLD; "Phys mem_0" gets NEW. Trimming drops a
            // trailing line break. A null value throws here.
            processed.addResource(new CompResource.Builder()
                    .name(resource.getName())
                    .value(resource.getValue().trim())
                    .cmpRule(resource.getName().startsWith("Phis Mem") ? CompResourceRules.OLD : CompResourceRules.NEW)
                    .build());
        }
        return processed;
    }
}
