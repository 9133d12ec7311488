/*
 * Implements the servlet Filter life cycle with empty init and destroy, so it keeps no state and
 * reads no filter configuration.
 */
package io.imply.cloud.server.jetty.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The AdministrativeUserFilter that checks nothing and passes every request on.
 */
public class NoopAdministrativeUserFilter implements AdministrativeUserFilter
{
  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    // Handing on to the chain lets later filters and the servlet run; without it the request would
    // end here.
    chain.doFilter(request, response);
  }

  @Override
  public void destroy()
  {
  }
}
