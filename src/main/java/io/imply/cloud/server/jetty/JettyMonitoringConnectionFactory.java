/*
 * Decorates a Jetty ConnectionFactory so that each connection it creates adjusts a caller-owned
 * AtomicInteger when it opens and when it closes. Protocol queries go straight to the wrapped
 * factory. Because the counter is passed in, one counter can be shared by several factories and
 * read elsewhere.
 */
package io.imply.cloud.server.jetty;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

/**
 * Wraps a connection factory and counts the connections it opened that are still open.
 */
public class JettyMonitoringConnectionFactory extends ContainerLifeCycle implements ConnectionFactory
{
  private final ConnectionFactory connectionFactory;
  private final AtomicInteger activeConnections;

  public JettyMonitoringConnectionFactory(ConnectionFactory connectionFactory, AtomicInteger activeConnections)
  {
    this.connectionFactory = connectionFactory;
    this.activeConnections = activeConnections;
    // Registers the wrapped factory as a managed bean, so starting and stopping this wrapper also
    // starts and stops it.
    addBean(connectionFactory);
  }

  @Override
  public String getProtocol()
  {
    return connectionFactory.getProtocol();
  }

  @Override
  public List<String> getProtocols()
  {
    return connectionFactory.getProtocols();
  }

  @Override
  public Connection newConnection(Connector connector, EndPoint endPoint)
  {
    final Connection connection = connectionFactory.newConnection(connector, endPoint);
    // The listener is attached per connection; +1 on open and -1 on close keep the count at opened
    // minus closed.
    connection.addListener(
        new Connection.Listener()
        {
          @Override
          public void onOpened(Connection connection)
          {
            activeConnections.incrementAndGet();
          }

          @Override
          public void onClosed(Connection connection)
          {
            activeConnections.decrementAndGet();
          }
        }
    );
    return connection;
  }
}
