/*
 * Parses one status line into an immutable entry holding a service's name, RUN or DOWN state,
 * path, pid and seconds in that state. The static from method splits the line on colons,
 * semicolons and commas, checks the state word, drops operator services by path suffix, then reads
 * pid and seconds from the third fragment with the pattern for that state. A line it cannot use
 * gives null. Node.isImplyRunning later looks these entries up by name and state.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceEntry
{
  public enum ServiceState
  {
    RUN,
    DOWN
  }

  private static final Logger log = new Logger(ServiceEntry.class);
  private static final String RUN_STATE = "run";
  private static final String DOWN_STATE = "down";
  private static final List<String> VALID_STATES = ImmutableList.of(RUN_STATE, DOWN_STATE);
  private static final List<String> EXCLUDED_SERVICES = ImmutableList.of("grove-agent", "sensu-client", "grove-server");
  /**
   * Matches text such as "(pid 123) 45s" anywhere in the fragment; either digit group may be
   * empty, which makes the later parseInt fail.
   */
  private static final Pattern RUN_STATUS_PATTERN = Pattern.compile("\\(pid ([0-9]*)\\) ([0-9]*)s");
  /**
   * For DOWN entries only the digits just before the first s that the pattern finds are read.
   */
  private static final Pattern DOWN_STATUS_PATTERN = Pattern.compile("([0-9]*)s");

  private final String name;
  private final ServiceState state;
  private final String path;
  private final Integer pid;
  private final Integer timeInSeconds;

  @VisibleForTesting
  public ServiceEntry(String name, ServiceState state, String path, Integer pid, Integer timeInSeconds)
  {
    this.name = name;
    this.state = state;
    this.path = path;
    this.pid = pid;
    this.timeInSeconds = timeInSeconds;
  }

  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public ServiceState getState()
  {
    return state;
  }

  @JsonProperty
  public String getPath()
  {
    return path;
  }

  @JsonProperty
  public Integer getPid()
  {
    return pid;
  }

  @JsonProperty
  public Integer getTimeInSeconds()
  {
    return timeInSeconds;
  }

  public static ServiceEntry from(String value)
  {
    if (value == null) {
      return null;
    }

    // For example "run: /srv/imply: (pid 123) 45s" splits into "run", " /srv/imply" and " (pid
    // 123) 45s"; any further fragments are ignored.
    final String[] fragments = value.split("[:;,]");

    // string has to have AT LEAST 3 fragments and the first has to be a valid state
    if (fragments.length < 3 || !VALID_STATES.contains(fragments[0])) {
      return null;
    }

    // The state word must match exactly, lower case with no surrounding spaces, because the check
    // above uses the raw fragment; that same check lets valueOf succeed here.
    final ServiceState state = ServiceState.valueOf(fragments[0].toUpperCase());
    final String path = fragments[1];
    final String[] serviceFragments = path.split("/");
    // The name is the last slash-separated segment, so " /srv/imply" gives "imply" while path
    // keeps its leading space.
    final String name = serviceFragments[serviceFragments.length - 1];

    // exclude operator services
    if (EXCLUDED_SERVICES.stream().anyMatch(path::endsWith)) {
      return null;
    }

    // handle run status services
    if (ServiceState.RUN.equals(state)) {
      final Matcher matcher = RUN_STATUS_PATTERN.matcher(fragments[2]);
      if (!matcher.find()) {
        return null;
      }

      Integer pid = null;
      Integer timeInSeconds = null;
      try {
        // group 0 is whole pattern, so start with 1
        pid = Integer.parseInt(matcher.group(1));
        timeInSeconds = Integer.parseInt(matcher.group(2));
      }
      catch (NumberFormatException e) {
        // If the pid fails to parse, the seconds are never parsed, so both stay null and the entry
        // is still returned.
        log.error(e, "Exception parsing ints");
      }

      return new ServiceEntry(
          name,
          state,
          path,
          pid,
          timeInSeconds
      );
    }

    // handle down status services
    if (ServiceState.DOWN.equals(state)) {
      final Matcher matcher = DOWN_STATUS_PATTERN.matcher(fragments[2]);
      if (!matcher.find()) {
        return null;
      }

      Integer timeInSeconds = null;
      try {
        // An empty digit group, or digits too large for an int, leaves the seconds null while the
        // entry is still built.
        timeInSeconds = Integer.parseInt(matcher.group(1));
      }
      catch (NumberFormatException e) {
        log.error(e, "Exception parsing ints");
      }

      return new ServiceEntry(
          name,
          state,
          path,
          null,
          timeInSeconds
      );
    }

    // foolproof, we should cover all state cases above
    log.error("Unhandled state [%s]", state);
    return null;
  }
}
