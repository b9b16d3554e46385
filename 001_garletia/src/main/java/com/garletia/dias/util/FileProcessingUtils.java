package com.garletia.dias.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class to process YAML files and replace backslashes
 * with forward slashes in file paths.
 */
public class FileProcessingUtils {

    /**
     * Processes the content of a file and replaces backslashes with forward slashes
     * in file paths.
     * 
     * @param originalContent The original file content
     * @param updatedContent StringBuilder to receive the updated content
     * @return true if changes were made, false otherwise
     */
    public static boolean processContent(String originalContent, StringBuilder updatedContent) {
        // each line keeps its own ending (LF, CRLF, or none at the end of the file), written back as it was
        String[] lines = originalContent.split("(?<=\n)");
        boolean hasPathChanges = false;

        for (String lineWithEnding : lines) {
            // Matching runs on the line without its LF or CRLF. The exact ending removed here is
            // appended again after processing, so line endings never change.
            String line = lineWithEnding.replaceFirst("\r?\n$", "");
            // The pattern:/regex: check matches anywhere in the line, not only in the key, and
            // leaves the whole line as it is.
            String updatedLine = line;

            // Skip lines with regex or pattern
            if (line.contains("pattern:") || line.contains("regex:")) {
                // Keep unchanged
            } else if (line.contains("\\")) {
                // Process paths with backslashes
                ConsoleLogger.debug("Processing line with backslashes: " + line);
                
                // Handle paths in double quotes
                Matcher quotedMatcher = Pattern.compile("\"([^\"]*\\\\[^\"]*)\"").matcher(updatedLine);
                StringBuffer sb = new StringBuffer();
                boolean foundMatch = false;
                
                while (quotedMatcher.find()) {
                    foundMatch = true;
                    String path = quotedMatcher.group(1);
                    String unixPath = path.replace("\\", "/");
                    ConsoleLogger.debug("  Converting double-quoted path: '" + path + "' to '" + unixPath + "'");
                    // In appendReplacement a "$" would start a group reference, so it is escaped.
                    // Backslashes need no escaping because the conversion has already removed them
                    // all.
                    quotedMatcher.appendReplacement(sb, "\"" + unixPath.replace("$", "\\$") + "\"");
                    hasPathChanges = true;
                }
                
                // Without a match sb is still empty, so the line is replaced only after appendTail
                // has copied the rest of it.
                if (foundMatch) {
                    quotedMatcher.appendTail(sb);
                    updatedLine = sb.toString();
                }
                
                // Handle paths in single quotes
                Matcher singleQuotedMatcher = Pattern.compile("'([^']*\\\\[^']*)'").matcher(updatedLine);
                sb = new StringBuffer();
                foundMatch = false;
                
                while (singleQuotedMatcher.find()) {
                    foundMatch = true;
                    String path = singleQuotedMatcher.group(1);
                    String unixPath = path.replace("\\", "/");
                    ConsoleLogger.debug("  Converting single-quoted path: '" + path + "' to '" + unixPath + "'");
                    singleQuotedMatcher.appendReplacement(sb, "'" + unixPath.replace("$", "\\$") + "'");
                    hasPathChanges = true;
                }
                
                if (foundMatch) {
                    singleQuotedMatcher.appendTail(sb);
                    updatedLine = sb.toString();
                }
                
                // Handle unquoted paths
                Matcher unquotedMatcher = Pattern.compile("(:\\s*|\\-\\s+)([^\"'\\s][^\\s]*\\\\[^\\s]*)").matcher(updatedLine);
                sb = new StringBuffer();
                foundMatch = false;
                
                while (unquotedMatcher.find()) {
                    foundMatch = true;
                    String prefix = unquotedMatcher.group(1);
                    String path = unquotedMatcher.group(2);
                    String unixPath = path.replace("\\", "/");
                    ConsoleLogger.debug("  Converting unquoted path: '" + path + "' to '" + unixPath + "'");
                    unquotedMatcher.appendReplacement(sb, prefix + unixPath.replace("$", "\\$"));
                    hasPathChanges = true;
                }
                
                if (foundMatch) {
                    unquotedMatcher.appendTail(sb);
                    updatedLine = sb.toString();
                }
                
                // If line still has backslashes but wasn't processed, log it
                if (updatedLine.contains("\\") && !updatedLine.contains("pattern:") && !updatedLine.contains("regex:")) {
                    ConsoleLogger.warn("  WARNING: Line still contains backslashes after processing: " + updatedLine);
                }
            }

            updatedContent.append(updatedLine).append(lineWithEnding.substring(line.length()));
        }

        // Only path replacements alter a line, so false means the rebuilt content equals the
        // input.
        return hasPathChanges;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            ConsoleLogger.error("Please provide a directory path as the first argument.");
            System.exit(1);
        }

        Path dirPath = Paths.get(args[0]);
        if (!Files.exists(dirPath) || !Files.isDirectory(dirPath)) {
            ConsoleLogger.error("Provided path is not a valid directory: " + dirPath);
            System.exit(1);
        }

        try (Stream<Path> files = Files.walk(dirPath)) {
            // Only names ending exactly in ".yml" are included (case-sensitive), so ".yaml" files
            // are never processed.
            List<Path> yamlFiles = files
                    .filter(p -> !Files.isDirectory(p))
                    .filter(p -> p.getFileName().toString().endsWith(".yml"))
                    .collect(Collectors.toList());

            for (Path yamlFilePath : yamlFiles) {
                try {
                    // Read the entire file content as a byte array and convert to String using UTF-8
                    byte[] bytes = Files.readAllBytes(yamlFilePath);
                    String originalContent = new String(bytes, StandardCharsets.UTF_8);

                    // Check if there are any Windows paths to update
                    boolean containsWindowsPaths = originalContent.contains("\\");
                    // A file without any backslash is neither processed nor rewritten.
                    if (!containsWindowsPaths) {
                        ConsoleLogger.info("No Windows paths (backslashes) found in: " + yamlFilePath);
                        continue;
                    }

                    // Process the content
                    StringBuilder updatedContent = new StringBuilder();
                    boolean changed = processContent(originalContent, updatedContent);

                    // Write back only if changes were made
                    if (changed) {
                        // Overwrites the file in place in UTF-8, the same charset it was read
                        // with, and keeps no copy of the old content.
                        Files.write(yamlFilePath, updatedContent.toString().getBytes(StandardCharsets.UTF_8));
                        ConsoleLogger.info("Updated file: " + yamlFilePath);
                    } else {
                        ConsoleLogger.info("No changes needed for: " + yamlFilePath);
                    }
                } catch (IOException e) {
                    // A failure on one file is logged, and the loop goes on to the next file.
                    ConsoleLogger.error("Failed to process file: " + yamlFilePath);
                    e.printStackTrace(System.err);
                }
            }
        } catch (IOException e) {
            ConsoleLogger.error("Error walking directory: " + dirPath);
            e.printStackTrace(System.err);
        }
    }
}
