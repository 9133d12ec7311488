// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named metric value with attributes, built with {@link #builder(String)}.
 */
public class MetricEvent implements Event
{
  private final String name;
  private final Number value;
  private final Map<String, Object> attributes;

  private MetricEvent(String name, Number value, Map<String, Object> attributes)
  {
    this.name = name;
    this.value = value;
    this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
  }

  public static Builder builder(String name)
  {
    return new Builder(name);
  }

  public static Builder builder(String name, Number value)
  {
    return new Builder(name).value(value);
  }

  @Override
  public String toString()
  {
    return "MetricEvent{name=" + name + ", value=" + value + ", attributes=" + attributes + "}";
  }

  /**
   * Attributes keep the order they were added in; adding a key again replaces its value.
   */
  public static class Builder
  {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private Number value;

    private Builder(String name)
    {
      this.name = name;
    }

    public Builder addAttribute(String key, Object value)
    {
      attributes.put(key, value);
      return this;
    }

    public Builder value(Number value)
    {
      this.value = value;
      return this;
    }

    public MetricEvent build()
    {
      return new MetricEvent(name, value, attributes);
    }
  }
}
