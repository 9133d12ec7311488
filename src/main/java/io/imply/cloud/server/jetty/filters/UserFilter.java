package io.imply.cloud.server.jetty.filters;

import javax.servlet.Filter;

/**
 * Marker interface for the user filter.
 */
public interface UserFilter extends Filter
{
}
