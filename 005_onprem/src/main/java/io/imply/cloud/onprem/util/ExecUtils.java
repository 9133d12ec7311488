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

import org.apache.commons.io.IOUtils;
import org.joda.time.Period;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ExecUtils
{
  /**
   * Runs the command directly with each arg as its own argv entry, with no shell. It runs in a
   * fresh temp working directory with stderr merged into stdout. A run that outlives the timeout
   * is destroyed and raises TimeoutException.
   */
  public static ExecResult execute(String command, Period timeout, File outputFile, String... args)
    throws IOException, TimeoutException
  {
    Preconditions.checkNotNull(command, "A command must be specified");
    List<String> commandLine = ImmutableList.<String>builder()
            .add(command)
            .add(args)
            .build();

    ProcessBuilder processBuilder = new ProcessBuilder(commandLine)
            .redirectErrorStream(true)
            .directory(Files.createTempDirectory("exec-").toFile());

    // When outputFile is given, the merged output goes to that file and the returned output string
    // is empty.
    if (outputFile != null) {
      processBuilder.redirectOutput(outputFile);
    }

    Process process = processBuilder.start();

    int exitValue = 1;

    try {
      // The Period becomes milliseconds, e.g. PT5M gives 300000. A Period holding months or years
      // cannot be converted and throws.
      if (!process.waitFor(timeout.toStandardDuration().getMillis(), TimeUnit.MILLISECONDS)) {
        process.destroy();
        throw new TimeoutException();
      }
      exitValue = process.exitValue();
    }
    catch (InterruptedException e) {
      // Restore the interrupt flag before wrapping, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }

    // Read only after the process has exited, so the exit value and output belong to the same
    // finished run.
    return new ExecResult(exitValue, IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
  }

  /**
   * Convenience overload with no output file, so the output comes back in ExecResult.
   */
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

  @AllArgsConstructor
  @Getter
  public static class ExecResult
  {
    private final int exitValue;
    private final String output;
  }
}
