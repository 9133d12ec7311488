/*
 * Three levels of including deleted records in queries, plus a parser for their string form.
 */
package io.imply.cloud.persistence;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public enum DeletedVisibility
{
  SHOW_ALL,
  SHOW_RECENT,
  HIDE;

  public static DeletedVisibility fromProjectEnum(String value)
  {
    // Case-insensitive; a null value lowercases to null and becomes "none", so null, "none" and
    // any unknown word give HIDE, while "ALL" gives SHOW_ALL.
    switch (ObjectUtils.defaultIfNull(
        StringUtils.lowerCase(value),
        "none"
    )) {
      case "all":
        return SHOW_ALL;
      case "recent":
        return SHOW_RECENT;
      default:
        return HIDE;
    }
  }

}
