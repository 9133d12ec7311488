package io.imply.cloud.server.jetty.filters;

import com.google.common.annotations.VisibleForTesting;

import io.imply.cloud.model.User;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ThreadUtils;

import java.io.IOException;
import java.security.Principal;
import java.util.UUID;
import java.util.function.Supplier;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Runs on every request to bind the authenticated User and the request, span and cache IDs to the
 * handling thread, and restores that thread afterwards.
 */
public class ThreadLocalContextFilter implements Filter
{
  private final Supplier<Thread> threadSupplier;

  public ThreadLocalContextFilter()
  {
    this(Thread::currentThread);
  }

  /**
   * Lets tests supply the thread to rename instead of the current one.
   */
  @VisibleForTesting
  ThreadLocalContextFilter(Supplier<Thread> threadSupplier)
  {
    this.threadSupplier = threadSupplier;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
  }

  /**
   * Requires an authenticated {@link User} principal on the request.
   *
   * @param request  HTTP servlet request
   * @param response HTTP servlet response
   * @param chain    chain to doFilter onto
   * @throws IOException i/o error
   */
  public void doFilter(
      HttpServletRequest request,
      HttpServletResponse response,
      FilterChain chain
  ) throws IOException, ServletException
  {
    final Thread thread = threadSupplier.get();
    // Captured before renaming so the finally block can restore the pooled thread's own name.
    final String threadName = thread.getName();

    final User user = getUser(request.getUserPrincipal());

    // Uses the caller's X-Request-ID when present, else the first 8 characters of a random UUID.
    final String requestId = ObjectUtils.getIfNull(request.getHeader("X-Request-ID"), () -> UUID.randomUUID().toString().substring(0, 8));

    final String parentSpanId = request.getHeader("X-B3-ParentSpanId");

    // Each request gets a new span ID.
    final String spanId = UUID.randomUUID().toString().substring(0, 8);

    // Reject requests without an authenticated user.
    if (user == null) {
      // Answers 401 before any thread-local state is set, so there is nothing to clear on this
      // path.
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // Set thread local contexts with the provided IDs
    ThreadLocalContext.setPrincipal(user);
    ThreadLocalContext.setRequestId(requestId);
    ThreadLocalContext.setSpanId(spanId);
    ThreadLocalContext.setParentSpanId(parentSpanId);
    ThreadLocalContext.setCacheId(UUID.randomUUID().toString().substring(0, 8));

    // Suffix the thread name with the userId and requestId
    try {
      thread.setName(ThreadUtils.getExtendedThreadName(threadName, user.getDetailedUserId(), requestId));
      // The finally block runs even if the chain throws, so the next request on a reused thread
      // never sees this user or these IDs.
      chain.doFilter(request, response);
    }
    finally {
      // Clear the thread local context and reset the thread name.
      ThreadLocalContext.clear();
      thread.setName(threadName);
    }
  }

  private User getUser(Principal principal)
  {
    // Null both when there is no principal and when it is not a User, and either leads to a 401.
    return principal instanceof User ? (User) principal : null;
  }
}
