/*
 * Command-line demonstration that prints the current hardware list, its validation result, the OS
 * family, the architecture and the license folder. If a file path is given, it parses that file as
 * a saved list and prints the differences. A ComputerInfoException ends the run with a printed
 * message instead of a stack trace.
 */
package example;

import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.CompareProps;
import com._1c.license.activator.hard.ComparedComputerInfo;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.ComputerInfoValidator;
import com._1c.license.activator.hard.HardInfo;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.hard.OsFamily;
import com._1c.license.activator.hard.OsFamilyInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads this computer's hardware list and, given a saved list's file, compares the two.
 */
public final class HardInfoExample {

    public static void main(String[] args) throws IOException {
        try {
            ComputerInfo current = new HardInfo().getComputerInfo();
            // Uses print, not println, because the list's text already ends with a line separator.
            System.out.print(current);

            // validateSilent returns the messages instead of throwing, so the run continues when
            // the list is invalid.
            List<String> errors = new ComputerInfoValidator(current).validateSilent();
            System.out.println(errors.isEmpty() ? "The list is valid." : "Not valid: " + String.join(" ", errors));

            OsFamily family = new OsFamilyInfo().getOsFamily();
            System.out.println("OS family: " + family);
            System.out.println("OS architecture: " + new HardInfo().getOsArchitecture());
            System.out.println("License folder: " + new LicensePath().getPath());

            if (args.length > 0) {
                ComputerInfo saved = new ComputerInfo();
                // Each non-blank line is split at the first " : ", so a value may itself contain "
                // : ", and a line without it becomes a resource with an empty value. This matches
                // the format printed above, so saved output can be passed back in. An unreadable
                // file ends main with an IOException, which the catch below does not handle.
                for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        String[] nameValue = line.split(" : ", 2);
                        saved.addResource(new CompResource.Builder().name(nameValue[0])
                                .value(nameValue.length > 1 ? nameValue[1] : "").build());
                    }
                }
                // Both sides use the family detected for this computer, and the saved list is the
                // side asked for the difference.
                ComparedComputerInfo diff = new CompareProps.Builder().computerInfo(saved, family).build()
                        .getDiff(new CompareProps.Builder().computerInfo(current, family).build());
                if (diff.getAdded().isEmpty() && diff.getRemoved().isEmpty()) {
                    System.out.println("The saved list matches this computer.");
                }
                diff.getAdded().forEach(r -> System.out.println("Added: " + r.getName() + " : " + r.getValue()));
                diff.getRemoved().forEach(r -> System.out.println("Removed: " + r.getName() + " : " + r.getValue()));
            }
        } catch (ComputerInfoException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
