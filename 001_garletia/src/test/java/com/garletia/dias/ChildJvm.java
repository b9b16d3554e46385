package com.garletia.dias;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program in its own JVM, the way a user does (for the paths that end in System.exit), or a JDK tool. */
public final class ChildJvm {

  public final int exitCode;
  public final String output;

  private ChildJvm(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  /** Runs {@code main} on the test class path; {@code options} are JVM options such as -Dkey=value. */
  public static ChildJvm run(Class<?> main, List<String> options, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(jdk("java"), "-cp", System.getProperty("java.class.path")));
    command.addAll(options);
    command.add(main.getName());
    command.addAll(Arrays.asList(args));
    return exec(command);
  }

  /** Runs a JDK tool such as keytool and fails when it does. */
  public static void tool(String name, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(args));
    command.add(0, jdk(name));
    ChildJvm result = exec(command);
    if (result.exitCode != 0) {
      throw new AssertionError(command + " failed: " + result.output);
    }
  }

  private static String jdk(String tool) {
    return Paths.get(System.getProperty("java.home"), "bin", tool).toString();
  }

  private static ChildJvm exec(List<String> command) throws Exception {
    Path log = Files.createTempFile("child-jvm", ".log");
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
      if (!process.waitFor(60, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new AssertionError("timed out: " + command);
      }
      return new ChildJvm(process.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
    } finally {
      Files.delete(log);
    }
  }
}
