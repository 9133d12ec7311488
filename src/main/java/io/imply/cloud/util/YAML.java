package io.imply.cloud.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.base.Throwables;

import io.imply.cloud.Constants;
import io.imply.cloud.jackson.DefaultObjectMapper;

import java.util.Map;

/**
 * Static YAML helpers, the counterpart of {@link JSON}: unchecked exceptions are rethrown
 * unchanged and checked ones wrapped in YamlException. Uses the same kind of mapper as the
 * injected {@code @Yaml ObjectMapper}.
 */
public class YAML
{
  private static final ObjectMapper MAPPER = new DefaultObjectMapper(new YAMLFactory());

  /**
   * True only if the text parses as a YAML mapping. Sequences, scalars, malformed text and null
   * all give false, because every exception is swallowed.
   */
  public static boolean isYaml(String yaml)
  {
    try {
      MAPPER.readValue(yaml, Constants.MAP_TYPE);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  public static byte[] toYamlBytes(Object value)
  {
    try {
      return MAPPER.writeValueAsBytes(value);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new YamlException(e);
    }
  }

  public static Map<String, Object> fromYaml(String yaml)
  {
    try {
      return MAPPER.readValue(yaml, Constants.MAP_TYPE);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new YamlException(e);
    }
  }

  public static class YamlException extends RuntimeException
  {
    public YamlException(Throwable e)
    {
      super(e);
    }
  }
}
