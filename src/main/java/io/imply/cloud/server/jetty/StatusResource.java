package io.imply.cloud.server.jetty;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Answers GET /status while the server is up; the one path open without Basic auth.
 */
@Path("/status")
public class StatusResource
{
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Object> getStatus()
  {
    return ImmutableMap.of("status", "ok");
  }
}
