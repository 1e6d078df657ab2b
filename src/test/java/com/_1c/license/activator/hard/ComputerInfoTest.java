/*
 * Unit tests for ComputerInfo lookups, ComputerInfoValidator messages and CompareProps
 * differences, built from name and value pairs instead of real hardware. Every comparison goes
 * through diff, which wraps the saved and current lists in CompareProps for the Linux family and
 * asks the saved side for the difference against the current side.
 */
package com._1c.license.activator.hard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ComputerInfoTest {

    /**
     * Takes alternating names and values; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException when reading the value for the last name.
     */
    private static ComputerInfo info(String... namesAndValues) {
        ComputerInfo info = new ComputerInfo();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            info.addResource(new CompResource.Builder().name(namesAndValues[i]).value(namesAndValues[i + 1]).build());
        }
        return info;
    }

    private static ComparedComputerInfo diff(ComputerInfo saved, ComputerInfo current) {
        return new CompareProps.Builder().computerInfo(saved, OsFamily.LINUX).build()
                .getDiff(new CompareProps.Builder().computerInfo(current, OsFamily.LINUX).build());
    }

    private static void assertResources(ComputerInfo expected, List<CompResource> actual) {
        // Compared as sets, so order and duplicates are ignored, and CompResource equality, which
        // leaves out the comparison rule, decides each match.
        assertEquals(new HashSet<>(expected.getResources()), new HashSet<>(actual));
    }

    @Test
    public void findsResourcesAndTheirParts() {
        ComputerInfo info = info("CPU_0", "Intel  Core i5", "CPU_1", "Intel Core i7", "DISK_0", "Samsung");
        // The test expects lookup by mark to ignore case: "cpu" finds both CPU_0 and CPU_1.
        assertEquals(2, info.getResourcesForMark("cpu").size());
        // The first CPU value is "Intel  Core i5", and part 1 is "Core" despite the double space.
        // Part 3 does not exist and gives "", and a mark with no resource also gives "".
        assertEquals("Core", info.getResourceForPart("CPU", 1));
        assertEquals("", info.getResourceForPart("CPU", 3));
        assertEquals("", info.getResourceForPart("NET", 0));
    }

    @Test
    public void validatorNamesWhatFailed() {
        ComputerInfo info = info("CPU_0", "", "FOO_0", "", "DISK_0", "Samsung");
        try {
            new ComputerInfoValidator(info).validate();
            fail();
        } catch (ComputerInfoException e) {
            // Both empty values fail. The CPU resource gets a named reason while the unknown FOO_0
            // gets none, and the messages are joined by single spaces in list order.
            assertEquals("Invalid resource \"CPU_0\": CPU parameters are not available. Invalid resource \"FOO_0\".",
                    e.getMessage());
        }
        // An empty list yields one message from validateSilent instead of an exception.
        assertEquals(Collections.singletonList("Resources are not available."),
                new ComputerInfoValidator(new ComputerInfo()).validateSilent());
    }

    @Test
    public void sameComputerAndSingleChangeGiveNoDifference() {
        ComputerInfo saved = info("Phys mem_0", "1000", "CPU_0", "A", "CPU_1", "A", "DISK_0", "d");
        // LinuxInfo ends each CPU value with a line break that a saved list does not have
        ComputerInfo current = info("Phys mem_0", "1000", "CPU_0", "A\r\n", "CPU_1", "A\r\n", "DISK_0", "d");
        ComparedComputerInfo same = diff(saved, current);
        assertTrue(same.getAdded().isEmpty() && same.getRemoved().isEmpty());
        // A changed value on a single disk still gives no difference, so one changed part is
        // tolerated.
        ComparedComputerInfo oneChanged = diff(saved, info("Phys mem_0", "1000", "CPU_0", "A", "CPU_1", "A", "DISK_0", "e"));
        assertTrue(oneChanged.getAdded().isEmpty() && oneChanged.getRemoved().isEmpty());
    }

    @Test
    public void removedPartsAndMemoryBeyondTheGapComeBack() {
        ComputerInfo saved = info("Phys mem_0", "1400", "DISK_0", "a", "DISK_1", "b");
        // With only the memory left, both saved disks come back as removed.
        assertResources(info("DISK_0", "a", "DISK_1", "b"), diff(saved, info("Phys mem_0", "1400")).getRemoved());
        // memory within the gap matches, so only one disk is missing
        assertTrue(diff(saved, info("Phys mem_0", "1000", "DISK_0", "a")).getRemoved().isEmpty());
        // Memory of 1000 against a saved 1400 falls within the allowed gap, but 999 does not, so
        // the memory is reported as removed together with the missing second disk.
        assertResources(info("Phys mem_0", "1400", "DISK_1", "b"), diff(saved, info("Phys mem_0", "999", "DISK_0", "a")).getRemoved());
    }

    @Test
    public void savedListInOldNotationCountsAddedParts() {
        ComputerInfo saved = info("Phis Mem_0", "1000", "CPU_0", "A");
        // A saved list that uses the old spelling "Phis Mem" is reported as old, while the current
        // spelling "Phys mem" is not.
        assertTrue(new CompareProps.Builder().computerInfo(saved, OsFamily.LINUX).build().isOld());
        assertFalse(new CompareProps.Builder().computerInfo(info("Phys mem_0", "1000"), OsFamily.LINUX).build().isOld());
        ComparedComputerInfo result = diff(saved, info("Phis Mem_0", "1000", "CPU_0", "A", "NET_0", "n0", "NET_1", "n1"));
        // Against an old-notation list, extra NET adapters are reported as added and nothing is
        // reported as removed.
        assertResources(info("NET_0", "n0", "NET_1", "n1"), result.getAdded());
        assertTrue(result.getRemoved().isEmpty());
    }
}
