/*
 * A per-cluster login whose result decorates outgoing Jetty client requests.
 */
package io.imply.cloud.security;

import org.eclipse.jetty.client.api.Request;

public interface Authentication
{
  Result authenticate();

  void logout();

  interface Result
  {
    void apply(Request request);
  }
}
