/*
 * Serves node configuration under /config/v1: a zipped Druid config bundle, init scripts,
 * user-file and library path lists, a logview config and a peon bundle. Every route logs the
 * request, runs validateRequest with DEFAULT_VALIDATOR, and only then asks ConfiguratorManager for
 * content. That validator requires clusterId, instanceType, serviceTypes and key, and the key must
 * match the cluster. Most routes return plain text, while config-bundle and peon-configs return
 * zip attachments.
 */
package io.imply.cloud.configurator.resources;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Logger;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/config/v1")
public class ConfiguratorResource extends BaseResource
{
  private static final Logger log = new Logger(ConfiguratorResource.class);

  private final ConfiguratorManager configuratorManager;

  @Inject
  public ConfiguratorResource(
      ConfiguratorManager configuratorManager,
      ClusterDataManager clusterDataManager,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    super(clusterDataManager, instanceTypeHelper);
    this.configuratorManager = configuratorManager;
  }

  @POST
  @Path("config-bundle")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getConfigBundle(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getConfigBundle] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // The download is always named conf.zip, whatever the service types.
    return Response.ok(configuratorManager.generateDruidConfigBundle(body))
                   .type("application/zip")
                   .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"conf.zip\"")
                   .build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("grove-init")
  public Response getGroveInit(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getGroveInit] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // The plain-text body is built by the manager from the whole request.
    return Response.ok(configuratorManager.generateGroveInit(body)).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("user-files-x")
  public Response getExtendedUserFilePaths(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getExtendedUserFilePaths] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Returned as plain text; unlike user-files, this route is not marked deprecated.
    return Response.ok(configuratorManager.generateExtendedUserFilePaths(body))
                   .type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("pre-init")
  public Response getPreInit(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getPreInit] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // clusterDataManager.get can rely on the cluster existing, since validateRequest already threw
    // AccessDeniedException when getOrNull found none. The script depends only on the cluster's
    // account id, not on the rest of the body.
    return Response.ok(configuratorManager.generatePreInitScript(
        clusterDataManager.get(body.getClusterId()).getAccountId()
    )).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("logview")
  public Response getLogviewConfig(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getLogviewConfig] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Logview settings are built from the whole request and returned as plain text.
    return Response.ok(configuratorManager.generateLogviewConfig(body)).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("user-files")
  @Deprecated
  public Response getUserFilePaths(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getUserFilePaths] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    return Response.ok(configuratorManager.generateUserFilePaths(body)).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("extension-paths")
  @Deprecated
  public Response getExtensionPaths(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getExtensionPaths] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Paths are joined one per line with no trailing newline. Two paths a and b give the body
    // a\nb, and an empty list gives an empty body.
    final String retVal = String.join("\n", configuratorManager.generateExtensionPaths(body));
    return Response.ok(retVal).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("hadoop-dependencies-paths")
  @Deprecated
  public Response getHadoopDependenciesPaths(
      ConfigRequestBody body
  ) throws IOException
  {
    log.info("[getHadoopDependenciesPaths] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Uses the same one-per-line format as extension-paths.
    final String retVal = String.join("\n", configuratorManager.generateBaseHadoopDependenciesPaths(body));
    return Response.ok(retVal).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("additional-druid-libraries")
  @Deprecated
  public Response getAdditionalDruidLibraries(ConfigRequestBody body)
  {
    log.info("[getAdditionalDruidLibraries] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Returns one fixed library location whatever the request holds. Joining a one-element list
    // yields that element unchanged, and the request is still validated first.
    return Response.ok(
        String.join("\n", ImmutableList.of("https://static.acme.example/onprem/sigar-1.6.5.132.jar"))
    ).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("peon-configs")
  public Response getPeonConfigs(ConfigRequestBody body)
  {
    log.info("[getPeonConfigs] request with: %s", body);
    validateRequest(body, DEFAULT_VALIDATOR);
    // Builds the same bundle as config-bundle, but the filter keeps only files whose type is not
    // PEON_POD_TEMPLATE. The download is named peon.zip.
    return Response.ok(
        configuratorManager.generateDruidConfigBundle(
            body,
            file -> !DruidConfigFile.FileType.PEON_POD_TEMPLATE.equals(file.getFileType())
        )
    ).type("application/zip").header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"peon.zip\"").build();
  }
}
