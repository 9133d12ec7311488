package io.imply.cloud.server.jetty;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;

/**
 * JettyServerModule calls getAdditionalConnectors first and registers the connectors it returns
 * alongside the main connector. It then calls initialize.
 */
public interface JettyServerInitializer
{
  /**
   * This method is called in order to provide additional connectors beyond the main connector.
   * It runs before {@link #initialize(Server, Injector)}.
   *
   * @return an array of additional connectors to include.
   */
  default Connector[] getAdditionalConnectors(
      Server server, Injector injector,
      HttpConfiguration httpConfig,
      ServerConfig serverConfig,
      MetricRegistry metricRegistry
  )
  {
    // The default adds no connectors; the caller also accepts null.
    return new Connector[]{};
  }

  /**
   * This method is called during server initialization to allow for custom initialization of the server.
   * @param server The server to configure.
   * @param injector The injector that was used to configure the server.
   */
  void initialize(Server server, Injector injector);
}
