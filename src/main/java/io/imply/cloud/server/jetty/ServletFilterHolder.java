package io.imply.cloud.server.jetty;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

/**
 * Represents the configuration to add a servlet filter in Jetty.
 */
public interface ServletFilterHolder
{
  /**
   * @return The servlet filter
   */
  Filter getFilter();

  /**
   * @return The class of the filter
   */
  Class<? extends Filter> getFilterClass();

  /**
   * @return parameters to be used for the filter initialization
   */
  Map<String, String> getInitParameters();

  /**
   * @return The path for which this filter should be active
   */
  String getPath();

  /**
   * @return The types of dispatcher requests to which this filter should apply
   */
  EnumSet<DispatcherType> getDispatcherType();
}
