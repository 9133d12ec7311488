package io.imply.cloud;

import io.imply.cloud.model.ServiceType;

/**
 * Use this class for urls that are presented to users, such as doc links
 */
public class UIUrls
{
  private static final String DRUID_TUNING_DOC = "https://druid.apache.org/docs/latest/operations/basic-cluster-tuning.html";

  public static String getDruidTuningDocUrl(ServiceType serviceType)
  {
    // A service named "Broker" gives ".../basic-cluster-tuning.html#broker"; lowercasing uses the
    // default locale.
    return String.format("%s#%s", DRUID_TUNING_DOC, serviceType.getName().toLowerCase());
  }
}
