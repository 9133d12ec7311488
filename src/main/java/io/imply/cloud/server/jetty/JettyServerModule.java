/*
 * Wires the Jetty HTTP server into Guice. configureServlets binds the server config, the exception
 * mappers and the servlet routes; the getServer provider then builds a server on a fixed-size
 * instrumented thread pool with a JSON error handler, attaches a main connector (TLS when a key
 * store is set) plus any extra connectors, lets the bound JettyServerInitializer install handlers,
 * and registers start and stop with the Lifecycle. Every connection factory is wrapped for timing
 * and counted in one static counter.
 */
package io.imply.cloud.server.jetty;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jetty9.InstrumentedConnectionFactory;
import com.codahale.metrics.jetty9.InstrumentedQueuedThreadPool;
import com.codahale.metrics.servlets.AdminServlet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.inject.Binder;
import com.google.inject.ConfigurationException;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.ProvisionException;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.servlet.ServletModule;

import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.guice.annotations.Self;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.server.ApplicationNode;
import io.imply.cloud.server.jetty.mapper.AccessDeniedExceptionMapper;
import io.imply.cloud.server.jetty.mapper.AlreadyExistsExceptionMapper;
import io.imply.cloud.server.jetty.mapper.BadGatewayExceptionMapper;
import io.imply.cloud.server.jetty.mapper.BadRequestExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ClientErrorExceptionMapper;
import io.imply.cloud.server.jetty.mapper.DBIExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ForbiddenExceptionMapper;
import io.imply.cloud.server.jetty.mapper.GatewayTimeoutExceptionMapper;
import io.imply.cloud.server.jetty.mapper.IllegalArgumentExceptionMapper;
import io.imply.cloud.server.jetty.mapper.IllegalStateExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ImplyViolationExceptionMapper;
import io.imply.cloud.server.jetty.mapper.JsonMappingExceptionMapper;
import io.imply.cloud.server.jetty.mapper.JsonParseExceptionMapper;
import io.imply.cloud.server.jetty.mapper.NoResultsExceptionMapper;
import io.imply.cloud.server.jetty.mapper.NotFoundExceptionMapper;
import io.imply.cloud.server.jetty.mapper.NotModifiedExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ProcessingExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ResteasyViolationExceptionMapper;
import io.imply.cloud.server.jetty.mapper.ThrowableMapper;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

public class JettyServerModule extends ServletModule {
    private static final Logger log = new Logger(JettyServerModule.class);
    /**
     * One counter for the whole JVM: every connection factory wrapped in addJettyConnectors, on
     * every connector of every server this class builds, receives this same instance.
     */
    private static final AtomicInteger ACTIVE_CONNECTIONS = new AtomicInteger();

    @Override
    protected void configureServlets() {
        final Binder binder = binder();

        // ServerConfig is filled from the server.http configuration prefix, and every provider
        // below depends on it.
        JsonConfigProvider.bind(binder, "server.http", ServerConfig.class);

        // NoLazySingletons for resource related classes
        binder.bind(HttpServletDispatcher.class).in(Scopes.SINGLETON);

        // Exception mappers are plain singletons, so one instance of each serves every request.
        binder.bind(NotFoundExceptionMapper.class).in(Singleton.class);
        binder.bind(DBIExceptionMapper.class).in(Singleton.class);
        binder.bind(NoResultsExceptionMapper.class).in(Singleton.class);
        binder.bind(IllegalArgumentExceptionMapper.class).in(Singleton.class);
        binder.bind(IllegalStateExceptionMapper.class).in(Singleton.class);
        binder.bind(AccessDeniedExceptionMapper.class).in(Singleton.class);
        binder.bind(BadRequestExceptionMapper.class).in(Singleton.class);
        binder.bind(AlreadyExistsExceptionMapper.class).in(Singleton.class);
        binder.bind(JsonMappingExceptionMapper.class).in(Singleton.class);
        binder.bind(ThrowableMapper.class).in(Singleton.class);
        binder.bind(BadGatewayExceptionMapper.class).in(Singleton.class);
        binder.bind(GatewayTimeoutExceptionMapper.class).in(Singleton.class);
        binder.bind(ImplyViolationExceptionMapper.class).in(Singleton.class);
        binder.bind(NotModifiedExceptionMapper.class).in(Singleton.class);
        binder.bind(ResteasyViolationExceptionMapper.class).in(Singleton.class);
        binder.bind(ForbiddenExceptionMapper.class).in(Singleton.class);
        binder.bind(ClientErrorExceptionMapper.class).in(Singleton.class);
        binder.bind(JsonParseExceptionMapper.class).in(Singleton.class);
        binder.bind(ProcessingExceptionMapper.class).in(Singleton.class);

        binder.bind(AdminServlet.class).in(Singleton.class);
        // Guice matches serve patterns in registration order, so the /stats prefix must come
        // before the catch-all; /stats* matches any path beginning with /stats, and everything
        // else goes to the RESTEasy dispatcher.
        serve("/stats*").with(AdminServlet.class);
        serve("/*").with(HttpServletDispatcher.class);

        binder.bind(StatusResource.class).in(LazySingleton.class);

        // Declares the set binding with no elements, so a Set of ServletFilterHolder can be
        // injected even when no module adds one.
        Multibinder.newSetBinder(binder, ServletFilterHolder.class);
    }

    /**
     * Creates the server, attaches connectors and handlers, and registers it with the lifecycle;
     * the server is not started here but by the lifecycle handler added in initializeServer.
     */
    @Provides
    @LazySingleton
    public Server getServer(
            final Injector injector,
            final Lifecycle lifecycle,
            @Self final ApplicationNode node,
            final ServerConfig config,
            final HttpConfiguration httpConfig,
            final MetricRegistry metricRegistry,
            final ObjectMapper objectMapper
    ) {
        Server server = makeJettyServer(node, config, metricRegistry, objectMapper);
        initializeServer(injector, lifecycle, server, node, config, httpConfig, metricRegistry);
        return server;
    }

    /**
     * Header size limits come from ServerConfig; this HttpConfiguration feeds the main connector
     * and is also passed to the initializer for any additional connectors.
     */
    @Provides
    @LazySingleton
    public HttpConfiguration getHttpConfiguration(ServerConfig config) {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setRequestHeaderSize(config.getRequestHeaderSize());
        httpConfiguration.setResponseHeaderSize(config.getResponseHeaderSize());
        return httpConfiguration;
    }

    static Server makeJettyServer(
        ApplicationNode node,
        ServerConfig config,
        MetricRegistry metricRegistry,
        ObjectMapper objectMapper
    ) {
        // Minimum and maximum threads are both numThreads, so the pool has a fixed size; with
        // numThreads 40 it runs with 40 threads.
        final QueuedThreadPool threadPool = new InstrumentedQueuedThreadPool(
            metricRegistry,
            config.getNumThreads(),
            config.getNumThreads()
        );
        // Daemon threads do not by themselves keep the JVM running.
        threadPool.setDaemon(true);
        threadPool.setName("qtp-jetty");

        final Server server = new Server(threadPool);
        // Added as a managed bean, so the daemon scheduler starts and stops with the server.
        server.addBean(new ScheduledExecutorScheduler("JettyScheduler", true), true);

        server.setErrorHandler(new JettyErrorHandler(objectMapper));

        return server;
    }

    /**
     * Builds the main connector on the node's port, wraps its connection factories for metrics,
     * appends any additional connectors and replaces the server's connector list with the result,
     * returning the same server instance.
     */
    static Server addJettyConnectors(
            ApplicationNode node,
            Server server,
            ServerConfig config,
            HttpConfiguration httpConfig,
            MetricRegistry metricRegistry,
            Connector[] additionalConnectors
    ) {
        ServerConnector connector;
        HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfig);

        // A key store path switches the main connector to TLS; without one it serves plain HTTP.
        if (config.getKeyStorePath() != null) {
            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(config.getKeyStorePath());
            sslContextFactory.setKeyStorePassword(config.getKeyStorePassword());

            // getFactories places an SSL factory in front of the HTTP factory, so TLS is
            // negotiated first and the decrypted stream is handed to HTTP.
            connector = new ServerConnector(server, AbstractConnectionFactory.getFactories(sslContextFactory, httpConnectionFactory));
        } else {
            connector = new ServerConnector(server, httpConnectionFactory);
        }

        connector.setPort(node.getPort());
        // The configured idle time is converted to milliseconds, e.g. five minutes gives 300000;
        // Ints.checkedCast throws IllegalArgumentException for values above Integer.MAX_VALUE,
        // roughly 24.8 days, instead of overflowing.
        connector.setIdleTimeout(Ints.checkedCast(config.getMaxIdleTime().toStandardDuration().getMillis()));
        // run acceptor threads at a lower priority
        connector.setAcceptorPriorityDelta(-1);

        // Each factory, two with TLS and one without, is wrapped twice: a timer named after the
        // factory's class plus "connections" measures connections, and the outer wrapper gets the
        // shared counter. The registry returns the same timer for the same name, so servers in one
        // JVM share these timers.
        List<ConnectionFactory> monitoredConnFactories = new ArrayList<>();
        for (ConnectionFactory cf : connector.getConnectionFactories()) {
            monitoredConnFactories.add(
                    new JettyMonitoringConnectionFactory(
                            new InstrumentedConnectionFactory(
                                    cf, metricRegistry.timer(MetricRegistry.name(cf.getClass(), "connections"))
                            ),
                            ACTIVE_CONNECTIONS
                    )
            );
        }
        // The wrapped list replaces the original factories, so connections are served only through
        // the wrappers.
        connector.setConnectionFactories(monitoredConnFactories);

        // The main connector is always first; null or empty additional connectors leave it as the
        // only one.
        Connector[] allConnectors = new Connector[]{connector};
        if (additionalConnectors != null && additionalConnectors.length > 0) {
            allConnectors = ArrayUtils.addAll(allConnectors, additionalConnectors);
        }

        server.setConnectors(allConnectors);

        return server;
    }

    /**
     * Connectors are attached before the initializer's initialize runs, so it sees the complete
     * server, and the lifecycle handler is registered last.
     */
    static void initializeServer(
        Injector injector,
        Lifecycle lifecycle,
        final Server server,
        ApplicationNode node,
        ServerConfig config,
        HttpConfiguration httpConfig,
        MetricRegistry metricRegistry
    ) {
        final JettyServerInitializer initializer = injector.getInstance(JettyServerInitializer.class);

        addJettyConnectors(
                node, server, config, httpConfig, metricRegistry,
                initializer.getAdditionalConnectors(server, injector, httpConfig, config, metricRegistry)
        );

        try {
            initializer.initialize(server, injector);
        }
        catch (ConfigurationException e) {
            // A configuration error raised while the initializer looks up bindings is rethrown as
            // a ProvisionException carrying only the first error's message.
            throw new ProvisionException(Iterables.getFirst(e.getErrorMessages(), null).getMessage());
        }

        // The server starts only when the lifecycle runs this handler; start failures propagate to
        // the lifecycle, while stop failures are logged as warnings and not thrown.
        lifecycle.addHandler(
            new Lifecycle.Handler() {
                @Override
                public void start() throws Exception {
                    server.start();
                }

                @Override
                public void stop() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        log.warn(e, "Unable to stop Jetty server.");
                    }
                }
            }
        );
    }
}
