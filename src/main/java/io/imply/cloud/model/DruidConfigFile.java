/*
 * Describes one configuration file by its path, owning service type, file kind and platform, with
 * its bytes attached later through setContents. The static key helpers turn a service type,
 * optionally refined by a tier, into a custom properties key string. The of factories are
 * shorthand for the constructor and default the platform to ANY.
 */
package io.imply.cloud.model;

public class DruidConfigFile
{
  public static String getCustomDruidPropertiesKey(ServiceType serviceType)
  {
    return getCustomDruidPropertiesKey(serviceType, null);
  }

  /**
   * A null service type yields null even when a tier is given. Otherwise the tier's suffix is
   * appended to the type's key, so key "k" with suffix "s" gives "ks"; without a tier, the type's
   * key is returned as is.
   */
  public static String getCustomDruidPropertiesKey(ServiceType serviceType, ServiceTier serviceTier)
  {
    if (serviceType == null) {
      return null;
    } else {
      return serviceTier != null ?
        String.format("%s%s", serviceType.getCustomDruidPropertiesKey(), serviceTier.getCustomDruidPropertiesKeySuffix()) :
             serviceType.getCustomDruidPropertiesKey();
    }
  }

  public enum FileType
  {
    RUNTIME_PROPERTIES,
    JETSET_PROPERTIES,
    JVM_CONFIG,
    MAIN_CONFIG,
    PIVOT_CONFIG,
    PIVOT_LICENSE,
    SUPERVISE,
    SCRIPT,
    TRUSTSTORE,
    KEYSTORE,
    METADATA_TLS_CERT,
    METADATA_CLIENT_CERT,
    METADATA_CLIENT_KEY,
    GOOGLE_KEY_JSON,
    LOGGING_CONFIG,
    ROLE_MAPPING,
    PEON_POD_TEMPLATE,
    LOG4J,
    OTHER
  }

  private final String filePath;
  private final ServiceType serviceType;
  private final FileType fileType;
  private final Platform platform;
  /**
   * This is the only mutable field: it is null until setContents is called, and the array is
   * stored and returned by reference.
   */
  private byte[] contents;

  public DruidConfigFile(String filePath, ServiceType serviceType, FileType fileType, Platform platform)
  {
    this.filePath = filePath;
    this.serviceType = serviceType;
    this.fileType = fileType;
    this.platform = platform;
  }

  public String getFilePath()
  {
    return filePath;
  }

  public ServiceType getServiceType()
  {
    return serviceType;
  }

  public FileType getFileType()
  {
    return fileType;
  }

  public Platform getPlatform()
  {
    return platform;
  }

  public void setContents(byte[] contents)
  {
    this.contents = contents;
  }

  public byte[] getContents()
  {
    return contents;
  }

  public static DruidConfigFile of(String filePath, ServiceType serviceType, FileType fileType)
  {
    return of(filePath, serviceType, fileType, Platform.ANY);
  }

  public static DruidConfigFile of(
      String filePath,
      ServiceType serviceType,
      FileType fileType,
      Platform platform
  )
  {
    return new DruidConfigFile(filePath, serviceType, fileType, platform);
  }
}
