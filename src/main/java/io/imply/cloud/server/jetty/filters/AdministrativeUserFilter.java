package io.imply.cloud.server.jetty.filters;

import javax.servlet.Filter;

/**
 * Marker interface for the administrative user filter.
 */
public interface AdministrativeUserFilter extends Filter
{
}
