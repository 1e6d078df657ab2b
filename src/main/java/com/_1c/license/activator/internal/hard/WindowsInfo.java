/*
 * Reads Windows hardware data by running one WMI query through Jwmi for each class and field list.
 * Each returned row becomes a resource named with a prefix and a row number. The order of the
 * calls in getComputerInfo sets the order of the resources in the result.
 */
package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * Class to get Windows computer information through WMI.
 */
public final class WindowsInfo implements IOsInfo {
    private final Jwmi jwmi = new Jwmi();

    @Override
    public ComputerInfo getComputerInfo() throws ComputerInfoException {
        ComputerInfo computerInfo = new ComputerInfo();
        enumerate(computerInfo, "OS_", "Win32_OperatingSystem", "Caption");
        enumerate(computerInfo, "OS Ser_", "Win32_OperatingSystem", "SerialNumber");
        enumerate(computerInfo, "OS inst date_", "Win32_OperatingSystem", "InstallDate");
        enumerate(computerInfo, "Sys name_", "Win32_ComputerSystem", "Name");
        enumerate(computerInfo, "Sys type_", "Win32_ComputerSystem", "SystemType");
        enumerate(computerInfo, "Phys mem_", "Win32_ComputerSystem", "TotalPhysicalMemory");
        enumerate(computerInfo, "BIOS_", "Win32_BIOS", "Manufacturer,SMBIOSBIOSVersion");
        enumerate(computerInfo, "CPU_", "Win32_Processor", "Name,Caption");
        // Only adapters with IP enabled are queried, so an adapter without IP gives no NET
        // resource.
        enumerate(computerInfo, "NET_", "Win32_NetworkAdapterConfiguration where IPEnabled = True", "MACAddress");
        enumerate(computerInfo, "DISK_", "Win32_DiskDrive", "Model,Size");
        enumerate(computerInfo, "VIDEO_", "Win32_VideoController", "Name");
        return computerInfo;
    }

    /**
     * One resource per returned object, its fields joined by a space.
     */
    private void enumerate(ComputerInfo computerInfo, String prefix, String from, String fields)
            throws ComputerInfoException {
        // The result is treated as one flat list of values, field by field and row by row, which
        // the loop below regroups by the field count.
        List<String> lines = jwmi.getWmiInfo("select " + fields + " from " + from, fields);
        // The fields are counted from the comma list; for example, "Model,Size" gives 2, so each
        // DISK resource joins two values.
        int count = fields.split(",").length;
        // Stepping by count keeps only whole rows, and a trailing row with fewer than count values
        // is dropped. With 4 values and count 2, i takes 0 and then 2, and i / count names DISK_0
        // and DISK_1.
        for (int i = 0; i + count <= lines.size(); i += count) {
            computerInfo.addResource(new CompResource.Builder().name(prefix + i / count)
                    .value(Joiner.on(' ').join(lines.subList(i, i + count))).build());
        }
    }
}
