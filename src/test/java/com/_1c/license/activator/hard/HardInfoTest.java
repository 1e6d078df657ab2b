/*
 * Integration tests that read the real computer. On Linux they check HardInfo's output against
 * /proc/meminfo and /sys/class/net, and they imitate a Windows run by switching os.name. They need
 * a Linux host with at least one Ethernet adapter.
 */
package com._1c.license.activator.hard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

public class HardInfoTest {

    @Test
    public void readsThisLinuxComputer() throws Exception {
        ComputerInfo info = new HardInfo().getComputerInfo();

        // MemTotal is given in kB; multiplied by 1024 it must equal the Phys mem_0 value in bytes,
        // for example 16384 kB gives 16777216.
        Matcher memTotal = Pattern.compile("MemTotal:\\s*(\\d+) kB")
                .matcher(new String(Files.readAllBytes(Paths.get("/proc/meminfo")), StandardCharsets.UTF_8));
        assertTrue(memTotal.find());
        assertEquals(String.valueOf(Long.parseLong(memTotal.group(1)) * 1024),
                info.getResourceForMark("Phys mem_0").get().getValue());
        for (String name : new String[] {"OS_0", "Sys name_0", "CPU_0"}) {
            // Values are trimmed before the emptiness check, so a value made only of whitespace
            // fails.
            assertFalse(name, info.getResourceForMark(name).get().getValue().trim().isEmpty());
        }
        List<String> macs = new ArrayList<>(); // the MAC address of each Ethernet adapter (type 1), as ifconfig names it
        try (DirectoryStream<Path> nics = Files.newDirectoryStream(Paths.get("/sys/class/net"))) {
            for (Path nic : nics) {
                // Only the first line of each interface's type file is read. Type 1 is Ethernet,
                // which leaves out loopback and other link types.
                if (Files.readAllLines(nic.resolve("type")).get(0).equals("1")) {
                    macs.add(Files.readAllLines(nic.resolve("address")).get(0));
                }
            }
        }
        Collections.sort(macs);
        assertFalse(macs.isEmpty());
        // Both sides are sorted, so the order of NET resources does not matter, but their count
        // and values must match exactly.
        assertEquals(macs, info.getResourcesForMark("NET").stream().map(CompResource::getValue).sorted().collect(Collectors.toList()));
        // validate throws ComputerInfoException when the list read from the computer is invalid,
        // which fails the test.
        new ComputerInfoValidator(info).validate();
    }

    @Test
    public void namesOsFamilyArchitectureAndLicensePath() {
        assertEquals(OsFamily.LINUX, new OsFamilyInfo().getOsFamily());
        // The expected architecture follows os.arch: any value containing "64" maps to x86_64, and
        // every other value maps to x86.
        assertEquals(System.getProperty("os.arch").contains("64") ? "x86_64" : "x86", new HardInfo().getOsArchitecture());
        // Expects the Linux license folder, because this test runs on Linux.
        assertEquals(new File("/var/1C/licenses"), new LicensePath().getPath());
    }

    /** Runs on the cscript.exe stand-in of stubs/bin with the data of src/test/resources/wmi (see pom.xml). */
    @Test
    public void readsWindowsComputerThroughWmi() throws Exception {
        Class.forName("java.lang.ProcessImpl"); // sets up process starts under the real OS name, as windows.RunAsWindows does
        String osName = System.getProperty("os.name");
        // os.name changes only after process setup, so that HardInfo takes the Windows path. The
        // finally block restores it, so later tests in the same JVM still see Linux.
        System.setProperty("os.name", "Windows 10");
        try {
            ComputerInfo info = new HardInfo().getComputerInfo();
            String cpu = "Intel(R) Core(TM) i5-8400 CPU @ 2.80GHz Intel64 Family 6 Model 158 Stepping 10";
            // toString puts each resource on its own line as "name : value", ending with a line
            // separator, in the order WindowsInfo ran its queries. Two processor rows give CPU_0
            // and CPU_1 with the same text.
            assertEquals(String.join(System.lineSeparator(),
                    "OS_0 : Microsoft Windows 10 Pro",
                    "OS Ser_0 : 00330-80000-00000-AA123",
                    "OS inst date_0 : 20230115093000.000000+180",
                    "Sys name_0 : DESKTOP-1",
                    "Sys type_0 : x64-based PC",
                    "Phys mem_0 : 17179869184",
                    "BIOS_0 : American Megatrends Inc. 1.20",
                    "CPU_0 : " + cpu,
                    "CPU_1 : " + cpu,
                    "NET_0 : 00:1A:2B:3C:4D:5E",
                    "DISK_0 : Samsung SSD 860 EVO 500GB 500105249280",
                    "DISK_1 : WDC WD10EZEX-08WN4A0 1000202273280",
                    "VIDEO_0 : Intel(R) UHD Graphics 630", ""), info.toString());
            new ComputerInfoValidator(info).validate();
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
