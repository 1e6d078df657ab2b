/*
 * Gathers Linux hardware and OS identifiers into a ComputerInfo as named resources, added in the
 * order OS_0, Sys name_0, Phys mem_0, CPU_n, NET_n, DISK_n, PART_n, VIDEO_n. The data comes from
 * /proc, /sys and /etc files, and from shell pipelines run by executeCommand. executeCommand
 * buffers stdout and stderr in memory, throws ComputerInfoException on failure or a non-zero exit,
 * and otherwise returns stdout as a list of lines. Most values pass through
 * replaceLineSeparatorForWin, so stored line breaks are CRLF whatever the host uses.
 * getOsArchAsString is a separate query that is not part of getComputerInfo.
 */
package com._1c.license.activator.internal.hard;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.executors.ProcessExecutorsFactory;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com.e1c.annotations.Nonnull;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get Linux computer information.
 *
 */
public final class LinuxInfo implements IOsInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxInfo.class);

    private static final String WINDOWS_LINE_SEPARATOR = "\r\n";
    /**
     * Multiplier for /sys/block/<disk>/size, which counts 512-byte sectors whatever the device's
     * real block size.
     */
    private static final int DISK_LOGICAL_BLOCK_SIZE = 512;
    /**
     * Matches a line "MemTotal: <digits> kB" in multiline mode and captures the digits in group 1.
     * For example, "MemTotal:       16318532 kB" gives "16318532". The lazy \d*? still takes every
     * digit because "\s*kB" must follow, but it can capture an empty string.
     */
    private static final Pattern MEM_TOTAL_PATTERN = Pattern.compile("(?m)^\\s*(?:MemTotal:\\s*)(\\d*?)(?:\\s*kB)\\s*$");

    /**
     * Determines the OS architecture using the getconf instruction.
     * 
     * @return "x86_64" if getconf LONG_BIT reports 64, otherwise "x86"
     */
    public String getOsArchAsString() {
        // Stays "x86" unless some output line contains "64". The usual output "64" gives "x86_64".
        String retValue = "x86";
        List<String> listString = executeCommand("getconf", "LONG_BIT");

        for (String s : listString) {
            if (s.contains("64")) {
                retValue = "x86_64";
                break;
            }
        }
        return retValue;
    }

    @Override
	public final ComputerInfo getComputerInfo() throws ComputerInfoException {

        // Each step either adds its resources or throws, which aborts the whole collection. Only
        // the IOException from reading /proc/cpuinfo needs wrapping here, because the other steps
        // already throw ComputerInfoException.
        ComputerInfo computerInfo = new ComputerInfo();
        getOSName(computerInfo);
        getSysName(computerInfo);
        getMemInfo(computerInfo);
		try {
			enumerateCPUs(computerInfo);
		} catch (IOException e) {
            throw new ComputerInfoException(IMessagesList.Messages.information_exception(), e);
        }
        enumerateNICs(computerInfo);
        enumerateHardDrives(computerInfo);
        enumeratePartitions(computerInfo);
        enumerateVideoAdapters(computerInfo);

        return computerInfo;
    }

    private String getSingleLineOutput(String command) {
        // Runs the command through /bin/sh -c so that pipes and backticks work. It returns only
        // the first output line, or "" when there is no output.
        List<String> output = executeCommand("/bin/sh", "-c", command);
        if (output.isEmpty()) {
            return "";
        }

        return output.get(0);
    }

    /**
     * Parses /proc/cpuinfo, where blank lines separate the blocks of "key : value" lines for each
     * logical CPU. Each block becomes one map, and a blank line or end of file closes the current
     * map.
     */
    private void enumerateCPUs(ComputerInfo computerInfo) throws FileNotFoundException, IOException,
            ComputerInfoException {
        final List<Map<String, String>> cpuList = new LinkedList<>();
        Map<String, String> cpuProps = null;
        try (final BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line = br.readLine();
            while (line != null) {
                if (cpuProps == null) {
                    cpuProps = new HashMap<>();
                }

                line = br.readLine();
                if (line == null || line.isEmpty()) {
                    cpuList.add(cpuProps);
                    cpuProps = null;
                    continue;
                }

                // A line with more than one colon aborts parsing. A line such as "flags\t:" splits
                // into one part, because trailing empty strings are dropped, and is stored with
                // the value "".
                String[] params = line.split(":");
                if (params.length > 2 || params.length < 1) {
                    throw new ComputerInfoException(IMessagesList.Messages.cpuinfi_error());
                }

                cpuProps.put(trim(params[0]), params.length == 2 ? trim(params[1]) : "");
            }

            if (cpuProps != null && !cpuProps.isEmpty()) {
                cpuList.add(cpuProps);
            }
        }

        // Counts only non-empty maps, so the names run CPU_0, CPU_1 and so on without gaps. Empty
        // maps come from consecutive blank lines.
        int i = 0;
        for (Map<String, String> mapProps : cpuList) {

            if (!mapProps.isEmpty()) {

                final StringBuilder sb = new StringBuilder();

                // A key that is missing from the block is appended as the text "null" by string
                // concatenation.
                sb.append(mapProps.get("model name"));
                sb.append(" Family " + mapProps.get("cpu family"));
                sb.append(" Model " + mapProps.get("model"));
                sb.append(" Stepping " + mapProps.get("stepping"));
                sb.append(" PhysID: " + mapProps.get("physical id"));
                sb.append(" CoreID: " + mapProps.get("core id"));
                sb.append(" Cache size: " + mapProps.get("cache size"));
                sb.append(System.lineSeparator());

                computerInfo.addResource(new CompResource.Builder().name("CPU_" + i++)
                        .value(replaceLineSeparatorForWin(sb.toString())).build());

            }
        }
    }

    public void enumerateHardDrives(ComputerInfo computerInfo) throws ComputerInfoException {
		// Skips the two header lines of /proc/partitions and keeps only rows whose last character
		// is not a digit, which are whole disks rather than numbered partitions. It then takes the
		// last field, so "   8  0  488386584 sda" yields "sda".
		List<String> output = executeCommand("/bin/sh", "-c",
				"cat /proc/partitions | tail -n +3 | grep -v \"[0-9]$\" | sed \"s/.* //\"");

		int i = 0;
		for (String diskName : output) {
			String diskInfo = getDiskInfo(diskName);
			computerInfo.addResource(
					new CompResource.Builder().name("DISK_" + i++).value(replaceLineSeparatorForWin(diskInfo)).build());
		}
	}

	/**
	 * A missing model or rev file gives "" with a logged warning, and a non-numeric size aborts
	 * with cannotCalculateDiskSize. For example, a size of "976773168" times 512 gives
	 * 500107862016.
	 */
	private String getDiskInfo(String diskName) {
		Path diskDir = Paths.get("/sys/block", diskName);
		Path sizeFile = diskDir.resolve("size");
		String model = SystemFiles.readFirstLineSilent(diskDir.resolve("device/model"));
		String rev = SystemFiles.readFirstLineSilent(diskDir.resolve("device/rev"));
		String sizeInt = Trimmer.trimAll(SystemFiles.readFirstLineSilent(sizeFile));
		BigInteger totalSize;
		try {
			totalSize = new BigInteger(sizeInt).multiply(BigInteger.valueOf(DISK_LOGICAL_BLOCK_SIZE));
		} catch (final NumberFormatException e) {
			throw new ComputerInfoException(IMessagesList.Messages.cannotCalculateDiskSize(sizeFile), e);
		}
		return makeDiskInfoString(model, rev, totalSize);
	}

	/**
	 * trimAll collapses the space padding of sysfs model strings. For example, model "ABC  " and
	 * rev "1.0" give "ABC Ver: 1.0 Size: 500107862016".
	 */
	@VisibleForTesting
	String makeDiskInfoString(String model, String rev, BigInteger totalSize) {
		return Trimmer.trimAll(model + " Ver: " + rev + " Size: " + totalSize);
	}

    /**
     * Handles two ifconfig formats. In lines with "HWaddr" the fixed "Link encap:Ethernet  HWaddr
     * " text is removed and what came before it is kept. In lines starting with "ether" only the
     * following address is kept. Trailing spaces are then stripped, and each remaining line
     * becomes one NET_n.
     */
    private void enumerateNICs(ComputerInfo computerInfo) throws ComputerInfoException {
        enumerate(computerInfo, "/sbin/ifconfig -a | grep -E \"HWaddr|^ *ether \" | sed \"s/Link encap:Ethernet  HWaddr //\" "
                + "| sed \"s/^ *ether \\([^ ]*\\).*/\\1/\" | sed \"s/ *$//\"", "NET_");
    }

    /**
     * Keeps the rows whose name ends in a digit, strips leading spaces and stores the whole row,
     * for example "8 1 488385536 sda1", as one PART_n.
     */
    private void enumeratePartitions(ComputerInfo computerInfo) throws ComputerInfoException {
        enumerate(computerInfo,
                "cat /proc/partitions | tail -n +3 | grep \"[0-9]$\" | sed \"s/^ *//\"", "PART_");
    }

    /**
     * Adds one resource per output line, numbered from 0 after the prefix. Empty output adds
     * nothing.
     */
    private void enumerate(ComputerInfo computerInfo, String command, String prefix) throws ComputerInfoException {
        List<String> output = executeCommand("/bin/sh", "-c", command);

        int i = 0;
        for (String line : output) {
            computerInfo.addResource(new CompResource.Builder().name(prefix + i++)
                    .value(replaceLineSeparatorForWin(line)).build());
        }
    }

    private void enumerateVideoAdapters(ComputerInfo computerInfo) throws ComputerInfoException {
        // Finds PCI device class files under pci0000:00 that contain 0x030000, the PCI class code
        // of a VGA-compatible display controller. grep -l prints the matching file paths, and sed
        // strips "/class" to leave each device directory.
        List<String> output = executeCommand(
                "/bin/sh", "-c",
                "find /sys/devices/pci0000:00 -name \"class\" | xargs grep -l 0x030000 | sed \"s|/class||\"");

        int i = 0;
        for (String line : output) {
            // Joins the vendor and device IDs in one shell call, for example "0x1234:0x5678", and
            // the first output line becomes the VIDEO_n value.
            String cmd = "echo \"`cat " + line + "/vendor`:`cat " + line + "/device`\"";
            computerInfo.addResource(new CompResource.Builder().name("VIDEO_" + i++)
                    .value(replaceLineSeparatorForWin(getSingleLineOutput(cmd))).build());
        }
    }

    /**
     * The first release file that exists, in the order listed, supplies the OS description. For
     * lsb-release, grep also matches DISTRIB_DESCRIPTION and sed keeps the quoted text, so
     * DISTRIB_DESCRIPTION="Name 1.0" gives "Name 1.0".
     */
    private void getOSName(ComputerInfo computerInfo) throws ComputerInfoException {
        StringBuilder result = new StringBuilder();

        if (new File("/etc/lsb-release").exists()) {
            result.append(getSingleLineOutput("cat /etc/lsb-release | grep DESCRIPTION | sed \"s/.*=\\\"\\(.*\\)\\\"/\\1/\""));
        } else if (new File("/etc/debian_version").exists()) {
            result.append(getSingleLineOutput("cat /etc/debian_version"));
        } else if (new File("/etc/mandriva-release").exists()) {
            result.append(getSingleLineOutput("cat /etc/mandriva-release"));
        } else if (new File("/etc/fedora-release").exists()) {
            result.append(getSingleLineOutput("cat /etc/fedora-release"));
        } else if (new File("/etc/redhat-release").exists()) {
            result.append(getSingleLineOutput("cat /etc/redhat-release"));
        }

        // The machine name is always appended after a space, so when no release file exists the
        // value is just " x86_64" or similar.
        result.append(" ").append(getSingleLineOutput("uname -m"));

        computerInfo
                .addResource(new CompResource.Builder().name("OS_0").value(replaceLineSeparatorForWin(result.toString()))
                        .build());
    }

    private void getSysName(ComputerInfo computerInfo) throws ComputerInfoException {
        computerInfo.addResource(new CompResource.Builder().name("Sys name_0")
                .value(replaceLineSeparatorForWin(getSingleLineOutput("hostname"))).build());
    }
    
    /**
     * Only the first line of /proc/meminfo is examined, and it must be the MemTotal line. The kB
     * figure is converted to bytes, so 16318532 kB times 1024 gives 16710176768. This value is
     * stored without line-separator conversion.
     */
    private void getMemInfo(ComputerInfo computerInfo) throws ComputerInfoException {
        Path memInfo = Paths.get("/proc/meminfo");

        String totalMemStr = null;
        try {
        	totalMemStr = Files.readAllLines(memInfo, StandardCharsets.UTF_8).get(0);
        } catch (IOException e) {
            throw new ComputerInfoException(IMessagesList.Messages.cannotGetMemoryInfo(), e);
        }    	
        if (Strings.isNullOrEmpty(totalMemStr)) {
            throw new ComputerInfoException(IMessagesList.Messages.cannotGetMemoryInfo());
        }      
        
        Matcher matcher = MEM_TOTAL_PATTERN.matcher(totalMemStr);
        if (!matcher.find()) {
            throw new ComputerInfoException(IMessagesList.Messages.cannotCalculateMemorySize(totalMemStr));
        }
        
        final String memoryString = matcher.group(1);
        // Reached for a line like "MemTotal: kB", which matches the pattern with an empty group.
        if (Strings.isNullOrEmpty(memoryString)) {
            throw new ComputerInfoException(IMessagesList.Messages.cannotCalculateMemorySize(totalMemStr));
        }
        BigInteger memory;
        try {
            memory = new BigInteger(memoryString).multiply(BigInteger.valueOf(1024));
        } catch (NumberFormatException e) {
            throw new ComputerInfoException(IMessagesList.Messages.cannotCalculateMemorySize(memoryString), e);
        }

        computerInfo.addResource(new CompResource.Builder()
                .name("Phys mem_0")
                .value(String.valueOf(memory))
                .build());
    }
    
    private String trim(String str) {
        if (str == null) {
            return null;
        }
        return str.trim();
    }

    /**
     * On hosts whose separator is not CRLF, each CR or LF is replaced on its own by CRLF, so
     * "a\nb\n" becomes "a\r\nb\r\n". On a CRLF host the value is left unchanged, and null is
     * passed through.
     */
    private String replaceLineSeparatorForWin(String value) {
        if (value != null && !System.lineSeparator().equals(WINDOWS_LINE_SEPARATOR)) {
            value = value.replaceAll("\\r|\\n", WINDOWS_LINE_SEPARATOR);
        }
        return value;
    }

    @Nonnull
    private List<String> executeCommand(String... command) {
        IProcessExecutor.IProcessExecutorBuilder builder = new ProcessExecutorsFactory().processExecutorBuilder();
    	final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    
		IProcessExecutor executor = builder.logger(LOGGER)
				.command(command)
				.outBytesStreamer(stream ->{ readStream(stdout, stream);} )
				.errBytesStreamer(stream ->{readStream(stderr, stream);} )
				.build();
		
		int exitCode;
		
		try {
			exitCode = executor.waitFor();
		} catch (ProcessExternalException e) {
			if (stderr.size() == 0) {
				throw new ComputerInfoException("ERROR", e);
			} else {
				throw new ComputerInfoException(new String(stderr.toByteArray(), StandardCharsets.UTF_8), e);
			}
		}

		if (exitCode != 0) {
			final String msg = stderr.size() == 0 ? "ERROR" : new String(stderr.toByteArray(), StandardCharsets.UTF_8);
			throw new ComputerInfoException(msg);
		}

		final List<String> lines = new ArrayList<>();
		final ByteArrayInputStream out = new ByteArrayInputStream(stdout.toByteArray());
		try (Scanner scan = new Scanner(out)) {
			while (scan.hasNextLine()) {
                lines.add(scan.nextLine());
            }
        }       
    
        return lines;
    }
    
	/**
	 * Copies the stream in 10240-byte chunks until end of stream. An IOException is rethrown
	 * unchecked because the streamer lambda cannot throw checked exceptions. Closing a
	 * ByteArrayOutputStream has no effect, so the collected bytes stay readable.
	 */
	private static void readStream(final ByteArrayOutputStream std, InputStream stream) {
		try {
			byte[] buffer = new byte[10240];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				std.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				std.close();
			} catch (IOException ignore) {
			}
		}
	}
}
