/*
 * Jackson-bound startup logging settings: property logging is off unless enabled, and the names to
 * mask default to password and secretKey when the JSON omits them.
 */
package io.imply.cloud.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class StartupLoggingConfig
{
  @JsonProperty
  private boolean logProperties = false;

  @JsonProperty
  private List<String> maskProperties = ImmutableList.of("password", "secretKey");

  public boolean isLogProperties()
  {
    return logProperties;
  }

  public List<String> getMaskProperties()
  {
    return maskProperties;
  }
}
