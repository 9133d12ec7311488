/*
 * Runs an external command as a child process under a time limit and returns its exit code
 * together with its combined stdout and stderr. The varargs `execute` does all the work. The two
 * `List` overloads turn their arguments into an array and delegate to it, and the first of them
 * passes a null output file. Each run gets a fresh temporary working directory, which is deleted
 * afterwards along with any capture file.
 */
package io.imply.cloud.onprem.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.joda.time.Period;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ExecUtils
{
  /**
   * The command line is `command` followed by `args` in order. The timeout `Period` goes through
   * Joda's `toStandardDuration`, which throws for periods holding months or years, so callers
   * should pass time-based periods such as seconds or minutes.
   */
  public static ExecResult execute(String command, Period timeout, File outputFile, String... args)
    throws IOException, TimeoutException
  {
    Preconditions.checkNotNull(command, "A command must be specified");
    List<String> commandLine = ImmutableList.<String>builder()
            .add(command)
            .add(args)
            .build();

    // The child runs in a new temporary directory, so any relative paths it writes land there. The
    // `finally` block deletes that directory whether the run succeeds, times out or fails.
    File workDir = Files.createTempDirectory("exec-").toFile();
    ProcessBuilder processBuilder = new ProcessBuilder(commandLine)
            .redirectErrorStream(true)
            .directory(workDir);

    File captureFile = null;
    int exitValue = 1;
    String output = "";

    try {
      // When outputFile is given, the merged output goes to that file and the returned output string
      // is empty. Otherwise it goes to a temp file that is read once the process has exited.
      if (outputFile != null) {
        processBuilder.redirectOutput(outputFile);
      }
      else {
        captureFile = Files.createTempFile("exec-", ".out").toFile();
        processBuilder.redirectOutput(captureFile);
      }

      Process process = processBuilder.start();

      // On timeout the process is asked to stop and a `TimeoutException` is thrown. No
      // `ExecResult` is returned in that case, but the `finally` cleanup still runs.
      if (!process.waitFor(timeout.toStandardDuration().getMillis(), TimeUnit.MILLISECONDS)) {
        process.destroy();
        throw new TimeoutException();
      }
      exitValue = process.exitValue();

      if (captureFile != null) {
        output = FileUtils.readFileToString(captureFile, StandardCharsets.UTF_8);
      }
    }
    catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping, so code higher up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    finally {
      FileUtils.deleteQuietly(workDir);
      FileUtils.deleteQuietly(captureFile);
    }

    return new ExecResult(exitValue, output);
  }

  public static ExecResult execute(String command, Period timeout, List<String> args)
    throws IOException, TimeoutException
  {
    return execute(command, timeout, null, args.toArray(new String[0]));
  }

  public static ExecResult execute(String command, Period timeout, File outputFile, List<String> args)
    throws IOException, TimeoutException
  {
    return execute(command, timeout, outputFile, args.toArray(new String[0]));
  }

  /**
   * Immutable result of one run. `output` is empty whenever the caller supplied an output file,
   * because the text then goes only to that file.
   */
  @AllArgsConstructor
  @Getter
  public static class ExecResult
  {
    private final int exitValue;
    private final String output;
  }
}
