/*
 * Jackson-bound settings for loading extensions: a search flag, a directory, a classloader-order
 * flag and an ordered load list. The field defaults stay in place when the JSON omits a property.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.LinkedHashSet;

import javax.validation.constraints.NotNull;

import lombok.Getter;

public class ExtensionsConfig
{
  @JsonProperty
  @NotNull
  private boolean searchCurrentClassloader = true;

  @JsonProperty
  @Getter
  private String directory = "extensions";

  @JsonProperty
  @Getter
  private boolean useExtensionClassloaderFirst = false;

  /**
   * LinkedHashSet keeps the listed order and drops duplicate names; with no default this stays
   * null when the JSON omits it.
   */
  @JsonProperty
  @Getter
  private LinkedHashSet<String> loadList;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("searchCurrentClassloader", searchCurrentClassloader)
        .append("directory", directory)
        .append("useExtensionClassloaderFirst", useExtensionClassloaderFirst)
        .append("loadList", loadList)
        .toString();
  }

  @JsonProperty
  public boolean searchCurrentClassloader()
  {
    return searchCurrentClassloader;
  }
}
