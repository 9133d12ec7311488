/*
 * Describes a plan by name, byte limit, memory and cpu, each shown in the public JSON view, and
 * offers static lookups over the plan list that RefreshableConstants returns. Both name lookups
 * compare names exactly and return any one matching plan, or an empty Optional when none matches.
 * The series lookup works on the name string alone.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@EqualsAndHashCode
@Builder
@Getter
public class ProjectPlan
{
  @JsonProperty
  @JsonView(ImplyView.View.Public.class)
  private final String name;

  @JsonProperty
  @JsonView(ImplyView.View.Public.class)
  private final Long maxBytes;

  @JsonProperty
  @JsonView(ImplyView.View.Public.class)
  private final String memory;

  @JsonProperty
  @JsonView(ImplyView.View.Public.class)
  private final String cpu;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("name", name)
        .append("maxBytes", maxBytes)
        .append("memory", memory)
        .append("cpu", cpu)
        .toString();
  }

  /**
   * Uses the same match as getByName, but yields the plan's maxBytes rather than the plan.
   */
  public static Optional<Long> getMaxBytesByName(String name, RefreshableConstants refreshableConstants)
  {
    return refreshableConstants.getProjectPlans().stream()
                               .filter(p -> p.getName().equals(name))
                               .map(ProjectPlan::getMaxBytes)
                               .findAny();
  }

  public static Optional<ProjectPlan> getByName(String name, RefreshableConstants refreshableConstants)
  {
    return refreshableConstants.getProjectPlans().stream()
                               .filter(p -> p.getName().equals(name))
                               .findAny();
  }

  /**
   * Returns the text before the first dot and needs at least one dot followed by text: "a.b.c"
   * gives "a", while "abc" and "a." both throw IAE, since split drops trailing empty strings and
   * leaves one element.
   */
  public static String getSeriesByName(String name)
  {
    final String[] plan = name.split("\\.");
    if (plan.length < 2) {
      throw new IAE("plan %s does not match expected naming pattern", name);
    }
    return plan[0];
  }
}
