package io.imply.cloud;

/**
 * Use this class for strings that are presented to users, such as in messages displayed by the UI
 * or raised as exceptions (which end up being returned to the UI).
 * */
public class UIStrings
{
  /**
   * Formatted in two passes: the first fills %s with the tuning doc URL and turns %%s into %s. The
   * second fills in the property name. Other %%s constants work the same way.
   */
  public static final String WARN_DEFAULT_VALUE_FMT = "The property %%s is set to the quickstart value which may not be appropriate for general usage. If this is not a quickstart cluster, refer to the [tuning documentation](%s) for guidelines on suitable values.";

  /**
   * Plural form; the second pass expects the property names already joined into one string.
   */
  public static final String WARN_DEFAULT_VALUES_FMT = "The properties %%s are set to the quickstart values which may not be appropriate for general usage. If this is not a quickstart cluster, refer to the [tuning documentation](%s) for guidelines on suitable values.";

  public static final String ERROR_REQUIRED_PROPERTY_FMT = "The property %%s must be set. Refer to the [tuning documentation](%s) for guidelines on suitable values.";

  public static final String ERROR_REQUIRED_PROPERTIES_FMT = "The properties %%s must be set. Refer to the [tuning documentation](%s) for guidelines on suitable values.";

  public static final String WARN_RECOMMENDED_PROPERTY_FMT =
      "It is recommended that the property %%s be set. Refer to the [tuning documentation](%s) "
         + "for guidelines on suitable values.";

  public static final String WARN_RECOMMENDED_PROPERTIES_FMT =
      "It is recommended that the properties %%s be set. Refer to the [tuning documentation](%s) "
      + "for guidelines on suitable values.";
}
