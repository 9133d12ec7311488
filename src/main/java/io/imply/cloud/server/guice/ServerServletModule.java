/*
 * Installs the request filter chain. The filters are bound as eager singletons and then mapped to
 * URL patterns, and Guice runs the matching filters in the order they are registered, so admin
 * checks come before the per-user filter, the thread-local context and the flag filter.
 */
package io.imply.cloud.server.guice;

import com.google.inject.servlet.ServletModule;

import io.imply.cloud.server.jetty.filters.AdministrativeUserFilter;
import io.imply.cloud.server.jetty.filters.LaunchDarklyFilter;
import io.imply.cloud.server.jetty.filters.NoopAdministrativeUserFilter;
import io.imply.cloud.server.jetty.filters.NoopLaunchDarklyFilter;
import io.imply.cloud.server.jetty.filters.NoopUserFilter;
import io.imply.cloud.server.jetty.filters.ThreadLocalContextFilter;
import io.imply.cloud.server.jetty.filters.UserFilter;

public class ServerServletModule extends ServletModule
{
  @Override
  protected void configureServlets()
  {
    // Each filter interface is bound to a no-op class here; eager singletons are built when the
    // injector is created rather than on the first request.
    bind(AdministrativeUserFilter.class).to(NoopAdministrativeUserFilter.class).asEagerSingleton();
    bind(UserFilter.class).to(NoopUserFilter.class).asEagerSingleton();
    bind(ThreadLocalContextFilter.class).asEagerSingleton();
    bind(LaunchDarklyFilter.class).to(NoopLaunchDarklyFilter.class).asEagerSingleton();

    filter(
        "/manager/v1/action",
        "/v1/internal/projects",
        "/v1/internal/projects/*",
        "/v1/internal/accounts/*",
        "/v1/internal/taskReports/*",
        "/v1/internal/bulkUpdate",
        "/v1/internal/bulkUpdate/*",
        "/v1/internal/info/*",
        "/v1/internal/clusters",
        "/v1/internal/clusters/*"
    ).through(AdministrativeUserFilter.class);

    // Matches every path, so the internal admin paths above pass through both the admin filter and
    // this one.
    filter("/*").through(UserFilter.class);

    // Public project paths and internal paths get the thread-local context; paths outside this
    // list, such as the manager action path, do not.
    filter("/api/v1/*",
        "/v1/projects",
        "/v1/projects/*",
        "/v1/project",
        "/v1/project/*",
        "/v1/internal/projects",
        "/v1/internal/projects/*",
        "/v1/internal/accounts/*",
        "/v1/internal/taskReports/*",
        "/v1/internal/bulkUpdate",
        "/v1/internal/bulkUpdate/*",
        "/v1/internal/info/*",
        "/v1/internal/clusters",
        "/v1/internal/clusters/*"
    ).through(ThreadLocalContextFilter.class);

    filter("/*").through(LaunchDarklyFilter.class);
  }
}
