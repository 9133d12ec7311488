package io.imply.cloud.util;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The project's toString builder: commons-lang3's ToStringBuilder in the short-prefix style
 * ({@code ClassName[name=value,...]}), which leaves out the identity hash so that equal objects
 * print alike.
 */
public class ToStringBuilder extends org.apache.commons.lang3.builder.ToStringBuilder
{
  public ToStringBuilder(Object object)
  {
    super(object, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
