/*
 * Reads a three-part version number from a file name matched by a regex. create scans the
 * directory's files and takes the first match. It then turns the match's non-null groups into
 * major, minor and patch, and throws AgentConfiguratorException when nothing matches.
 */
package com.garletia.dias.util;

import com.garletia.dias.exception.AgentConfiguratorException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {

    private final int major;
    private final int minor;
    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the version from the name of the first file in {@code dir} that matches
     * {@code fileNameRegex}: its groups are major, minor and patch (e.g. {@code mule-core-4.9.0.jar}).
     */
    public static Version create(File dir, String fileNameRegex, String errorMessage) {
        Pattern pattern = Pattern.compile(fileNameRegex);
        // listFiles returns null when dir is not a readable directory. That case falls through to
        // the throw. Its order is not fixed, so with several matches "first" depends on the file
        // system.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher m = pattern.matcher(file.getName());
                if (m.matches()) {
                    int[] parts = new int[3];
                    int i = 0;
                    // Non-null groups fill the parts in order, so unmatched optional groups shift
                    // later ones left. Groups "4", "9" and null give 4.9.0, and missing parts stay
                    // 0.
                    for (int g = 1; g <= m.groupCount() && i < parts.length; g++) {
                        String group = m.group(g);
                        if (group != null) {
                            // Dots are removed before parsing, so a group ".9" gives 9. A group
                            // left without pure digits becomes 0.
                            String digits = group.replace(".", "");
                            parts[i++] = digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
                        }
                    }
                    return new Version(parts[0], parts[1], parts[2]);
                }
            }
        }
        throw new AgentConfiguratorException(errorMessage);
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
