/*
 * Checks the manager's two timed jobs against a live process: the constants refresh and the
 * metrics emission. The setup copies the constant files into a temporary directory, serves them
 * from an S3StandIn on port 9031, and starts a manager on port 9097 that reloads them over HTTP
 * every 2 s and emits metrics every second. One test edits a served file and waits for the
 * manager's info to change, and the other waits for a metric line in the manager's log. All
 * waiting goes through await. The static fields are shared by both tests, and stop closes the
 * manager before the server.
 */
package io.imply.cloud.manager;

import io.imply.cloud.services.ServiceProcess;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.S3StandIn;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The notices the manager queues on its own schedules: the refresh of the constants from their
 * HTTP source, and the metrics emission, whose events reach the telemetry emitter.
 */
public class ScheduledNoticesTest
{
  /**
   * Each key names one classpath resource /config/prod-<key>.json, copied to
   * config/prod-<key>.json under the served directory.
   */
  private static final String[] KEYS = {"implyVersions", "featureFlags", "druidExtensions", "additionalFiles", "druidConfigurations"};

  private static Path constants;
  private static S3StandIn server;
  private static ServiceProcess manager;

  @BeforeAll
  public static void start() throws Exception
  {
    constants = Files.createTempDirectory("constants");
    Files.createDirectories(constants.resolve("config"));
    for (String key : KEYS) {
      // Each resource must be on the test classpath.
      try (InputStream in = ScheduledNoticesTest.class.getResourceAsStream("/config/prod-" + key + ".json")) {
        Files.copy(in, constants.resolve("config/prod-" + key + ".json"));
      }
    }
    server = new S3StandIn(9031, constants);
    server.start();

    ServiceProcess.dropDatabase("scheduled_notices_test");
    final Map<String, String> settings = ServiceProcess.settings("scheduled_notices_test");
    settings.put("refreshableConstants.type", "http");
    settings.put("refreshableConstants.httpRepositoryHost", "http://127.0.0.1:9031");
    settings.put("refreshableConstants.period", "PT2S");
    settings.put("manager.metricsEmissionInterval", "PT1S");
    manager = ServiceProcess.start("manager", 9097, settings);
  }

  @AfterAll
  public static void stop() throws Exception
  {
    manager.close();
    server.stop();
  }

  @Test
  public void testChangedConstantsArePickedUp() throws Exception
  {
    final Path versions = constants.resolve("config/prod-implyVersions.json");
    // Every "2024.01" in the served versions file becomes "2024.02". The manager only sees the
    // change on its next refresh, at most 2 s later, so the check polls /manager/v1/info instead
    // of reading it once.
    Files.writeString(versions, Files.readString(versions).replace("2024.01", "2024.02"));
    await(Pattern.quote("\"implyVersion\":\"2024.02\""), () -> manager.get("/manager/v1/info").body());
  }

  @Test
  public void testMetricsReachTheEmitter() throws Exception
  {
    await(
        "Event: MetricEvent\\{name=io.imply.cloud.manager.notice.Notice.runtime_duration, value=\\d+, "
        + "attributes=\\{notice=io.imply.cloud.manager.notice.operations.ScheduledMetricsEmissionNotice",
        manager::logTail
    );
  }

  private static void await(String regex, Callable<String> source) throws Exception
  {
    String value = null;
    // The sleep sits in the update clause, so the source is called at most 30 times with a 1 s
    // sleep after each miss, about 30 s in all.
    for (int i = 0; i < 30; i++, Thread.sleep(1000)) {
      value = source.call();
      if (Pattern.compile(regex).matcher(value).find()) {
        return;
      }
    }
    // The message carries the last value read, so a timeout shows what the source returned
    // instead.
    fail("No [" + regex + "] in: " + value);
  }
}
