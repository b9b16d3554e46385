package com.garletia.dias.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.dias.ChildJvm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs FileProcessingUtils on a folder of YAML files. */
class FileProcessingUtilsTest {

  /**
   * Files are written and expected with the platform separator, so the expectations hold on any
   * OS.
   */
  private static final String NL = System.lineSeparator();

  @TempDir
  Path dir;

  @Test
  void rewritesWindowsPathsInTheYamlFilesOfAFolder() throws Exception {
    // Drive-letter paths are rewritten whether double-quoted, single-quoted, plain or a list item;
    // the backslashes of the regex values (\d, \. and \s) must stay.
    Path yml = write("conf/filebeat.yml",
        "log: \"C:\\mule\\logs\\app.log\"", "home: 'C:\\mule'", "data: C:\\mule\\data", "paths:", "  - D:\\in\\*.log",
        "pattern: '\\d+\\.log'", "regex: \\s+");
    // Only YAML files are rewritten: this .txt file keeps its Windows path.
    Path text = write("notes.txt", "dir: C:\\mule");
    // A YAML file with nothing to rewrite must come back byte for byte.
    Path clean = write("clean.yml", "dir: /opt/mule");

    FileProcessingUtils.main(new String[] {dir.toString()});

    assertEquals(String.join(NL, "log: \"C:/mule/logs/app.log\"", "home: 'C:/mule'", "data: C:/mule/data", "paths:",
        "  - D:/in/*.log", "pattern: '\\d+\\.log'", "regex: \\s+") + NL, read(yml));
    assertEquals("dir: C:\\mule" + NL, read(text));
    assertEquals("dir: /opt/mule" + NL, read(clean));
  }

  /** A file with LF line endings where the line separator is CRLF: each line is still its own, the endings stay. */
  @Test
  void keepsTheLineEndingsOfTheFile() throws Exception {
    Path yml = dir.resolve("lf.yml");
    // LF endings and no final newline: neither may be changed to the platform separator.
    Files.write(yml, "pattern: '\\d+'\ndata: C:\\mule\\data".getBytes(StandardCharsets.UTF_8));

    // System.lineSeparator() is fixed when a JVM starts, so forcing CRLF needs a child JVM with
    // the property on its command line.
    ChildJvm result = ChildJvm.run(FileProcessingUtils.class, Collections.singletonList("-Dline.separator=\r\n"),
        dir.toString());
    assertEquals(0, result.exitCode, result.output);
    // No CRLF is added and no final newline is appended.
    assertEquals("pattern: '\\d+'\ndata: C:/mule/data", read(yml));
  }

  /** These checks end the program (System.exit(1)), so they run in their own JVM. */
  @Test
  void needsAFolder() throws Exception {
    ChildJvm result = ChildJvm.run(FileProcessingUtils.class, Collections.emptyList());
    assertEquals(1, result.exitCode);
    assertTrue(result.output.contains("Please provide a directory path as the first argument."), result.output);

    // An existing path that is a file, not a folder, is rejected as well.
    Path file = write("mule-agent.yml", "a: b");
    result = ChildJvm.run(FileProcessingUtils.class, Collections.emptyList(), file.toString());
    assertEquals(1, result.exitCode);
    assertTrue(result.output.contains("Provided path is not a valid directory: " + file), result.output);
  }

  /**
   * Creates missing parent folders (e.g. conf/) and ends the content with NL, like the last line
   * of a text file.
   */
  private Path write(String name, String... lines) throws Exception {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    Files.write(file, (String.join(NL, lines) + NL).getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
