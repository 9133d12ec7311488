package io.imply.cloud.server.jetty.filters;

import javax.servlet.Filter;

/**
 * Marker interface for the Launch Darkly filter.
 */
public interface LaunchDarklyFilter extends Filter
{
}
