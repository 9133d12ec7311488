/*
 * Serves per-cluster security material to nodes under auth/v1. A GET returns the cluster's PEM
 * root certificate, and POSTs return a server keystore, a client truststore or a data-volume
 * encryption key. Each POST first checks its own required fields in a lambda. It then passes the
 * body through the shared validateRequest, which also checks any instance and service types and
 * matches the request key against the cluster's config-server key. Only after that does
 * AuthenticationManager produce the content.
 */
package io.imply.cloud.configurator.resources;

import com.google.inject.Inject;

import io.imply.cloud.configurator.AuthenticationManager;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Logger;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("auth/v1")
public class AuthenticationResource extends BaseResource
{
  private static final Logger log = new Logger(AuthenticationResource.class);

  private final AuthenticationManager authenticationManager;

  @Inject
  public AuthenticationResource(
      AuthenticationManager authenticationManager,
      ClusterDataManager clusterDataManager,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    super(clusterDataManager, instanceTypeHelper);
    this.authenticationManager = authenticationManager;
  }

  @GET
  @Path("certificates/{clusterId}")
  public Response getRootCertificate(
      @PathParam("clusterId") final String clusterId
  ) throws IOException
  {
    log.info("[getRootCertificate] request for cluster [%s]", clusterId);
    final byte[] pemEncodedRootCertificate = authenticationManager.getPemEncodedRootCertificate(clusterId);
    // A null from the manager means no certificate is known for this cluster, so the route answers
    // 404 instead of an empty body.
    if (pemEncodedRootCertificate == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // The download name comes from the path, so cluster abc is served as abc.crt.
    return Response.ok(pemEncodedRootCertificate)
                   .type("application/x-pem-file")
                   .header(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s.crt\"", clusterId))
                   .build();
  }

  @POST
  @Path("keystore")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getKeystore(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getKeystore] request with: %s", body);
    validateRequest(
        body, x -> {
          // A keystore request needs both address lists non-empty, as well as the ids and the key.
          // A missing field throws IllegalArgumentException before validateRequest reaches its key
          // check.
          if (x.getClusterId() == null
              || x.getInstanceId() == null
              || x.getPrivateIpAddresses() == null || x.getPrivateIpAddresses().isEmpty()
              || x.getPrivateHostnames() == null || x.getPrivateHostnames().isEmpty()
              || x.getKey() == null) {
            throw new IllegalArgumentException(
                "Fields [clusterId], [instanceId], [ipAddresses], [hostnames], and [key] required"
            );
          }
        }
    );

    // The keystore is returned as binary, and instance i-1 downloads it as i-1.keystore.jks.
    return Response.ok(authenticationManager.getServerKeyStore(body))
                   .type(MediaType.APPLICATION_OCTET_STREAM)
                   .header(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s.keystore.jks\"", body.getInstanceId()))
                   .build();
  }

  @POST
  @Path("truststore")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getTruststore(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getTruststore] request with: %s", body);
    validateRequest(
        body, x -> {
          // The truststore needs no addresses, only the cluster id, the instance id and the key.
          if(x.getClusterId() == null
             || x.getInstanceId() == null
             || x.getKey() == null) {
            throw new IllegalArgumentException("Fields [clusterId], [instanceId], and [key] required");
          }
        }
    );
    return Response.ok(authenticationManager.getClientTrustStore(body))
                   .type(MediaType.APPLICATION_OCTET_STREAM)
                   .header(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s.truststore.jks\"", body.getInstanceId()))
                   .build();
  }

  @POST
  @Path("data-volume-encryption-key")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getDataVolumeEncryptionKey(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getDataVolumeEncryptionKey] request with: %s", body);
    validateRequest(
        body, x -> {
          // Only the cluster id and key are required here. Instance and service types are still
          // checked by validateRequest when they are present.
          if(x.getClusterId() == null
             || x.getKey() == null) {
            throw new IllegalArgumentException("Fields [clusterId] and [key] required");
          }
        }
    );
    // The key is returned as plain text, with no attachment header.
    return Response.ok(authenticationManager.getDataVolumeEncryptionKey(body)).type(MediaType.TEXT_PLAIN).build();
  }
}
