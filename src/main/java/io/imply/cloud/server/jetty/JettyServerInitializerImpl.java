/*
 * Builds the handler tree for the Jetty server: a session-enabled servlet context whose filters
 * time every request and hand it to Guice's servlet pipeline, listeners that bootstrap RESTEasy
 * and publish the health and metric registries, and optional basic authentication from
 * ServerConfig. All of it is wrapped in an InstrumentedHandler that becomes the server's handler,
 * and subclasses can change the authentication choice by overriding getSecurityHandler.
 */
package io.imply.cloud.server.jetty;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jetty9.InstrumentedHandler;
import com.codahale.metrics.servlet.InstrumentedFilter;
import com.codahale.metrics.servlet.InstrumentedFilterContextListener;
import com.codahale.metrics.servlets.HealthCheckServlet;
import com.codahale.metrics.servlets.MetricsServlet;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;

/**
 * Adds a health servlet as well as some stats.
 */
public class JettyServerInitializerImpl implements JettyServerInitializer
{
  @Override
  public void initialize(Server server, final Injector injector)
  {
    MetricRegistry metricRegistry = injector.getInstance(MetricRegistry.class);

    final ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);

    // Stops Jetty's default servlet from listing directory contents.
    root.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

    // Filters run in the order added, so the timing filter wraps the Guice filter and measures the
    // full request, including the routes and filters bound in the servlet modules.
    root.addFilter(InstrumentedFilter.class, "/*", null);

    root.addFilter(GuiceFilter.class, "/*", null);
    root.addEventListener(injector.getInstance(GuiceResteasyBootstrapServletContextListener.class));
    // These context listeners store the health check and metric registries as servlet context
    // attributes, which the metrics servlets read when they initialize; the health registry is
    // fetched from the injector only when the listener asks for it.
    root.addEventListener(new HealthCheckServlet.ContextListener()
    {
      @Override
      protected HealthCheckRegistry getHealthCheckRegistry()
      {
        return injector.getInstance(HealthCheckRegistry.class);
      }
    });
    root.addEventListener(new MetricsServlet.ContextListener()
    {
      @Override
      protected MetricRegistry getMetricRegistry()
      {
        return metricRegistry;
      }
    });
    root.addEventListener(new InstrumentedFilterContextListener()
    {
      @Override
      protected MetricRegistry getMetricRegistry()
      {
        return metricRegistry;
      }
    });

    // A null handler leaves the context without authentication.
    SecurityHandler handler = getSecurityHandler(injector);
    if (handler != null) {
      root.setSecurityHandler(handler);
    }

    // The outer handler records metrics for every request before it reaches the context.
    final InstrumentedHandler instrumentedHandler = new InstrumentedHandler(metricRegistry);

    instrumentedHandler.setHandler(root);

    server.setHandler(instrumentedHandler);
  }

  /**
   * Get the SecurityHandler for the server if applicable, otherwise null.
   */
  protected SecurityHandler getSecurityHandler(Injector injector)
  {
    ServerConfig config = injector.getInstance(ServerConfig.class);
    // Both username and password must be set; with either one missing, no authentication is
    // installed.
    if (config.getUsername() != null && config.getPassword() != null) {
      return getBasicAuthSecurityHandler(config);
    }
    return null;
  }

  private static SecurityHandler getBasicAuthSecurityHandler(ServerConfig config)
  {
    // The same single role is given to the configured user and required by the constraint, so that
    // user is the only account that can pass it.
    String[] roles = new String[]{"user"};
    final UserStore userStore = new UserStore();
    userStore.addUser(
        config.getUsername(),
        Credential.getCredential(config.getPassword()),
        roles
    );

    final HashLoginService hashLoginService = new HashLoginService();
    hashLoginService.setUserStore(userStore);

    final Constraint constraint = new Constraint();
    constraint.setName("BASIC");
    constraint.setRoles(roles);
    // When authenticate is false this constraint does not demand a login, so even the catch-all
    // mapping stays open.
    constraint.setAuthenticate(config.getAuthenticate());

    final ConstraintMapping statusMapping = new ConstraintMapping();
    statusMapping.setConstraint(new Constraint());
    statusMapping.setPathSpec("/status");

    final ConstraintMapping authMapping = new ConstraintMapping();
    authMapping.setConstraint(constraint);
    authMapping.setPathSpec("/*");

    final ConstraintSecurityHandler constraintSecurityHandler = new ConstraintSecurityHandler();
    constraintSecurityHandler.setAuthenticator(new BasicAuthenticator());
    constraintSecurityHandler.addConstraintMapping(statusMapping);
    constraintSecurityHandler.addConstraintMapping(authMapping);
    constraintSecurityHandler.setLoginService(hashLoginService);

    return constraintSecurityHandler;
  }
}
