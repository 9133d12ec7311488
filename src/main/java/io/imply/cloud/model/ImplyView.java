/*
 * Empty nested marker types; Internal extends Public, inheriting its level.
 */
package io.imply.cloud.model;

public class ImplyView
{
  public static class View
  {
    public static class Public
    {
    }

    public static class Internal extends Public
    {
    }
  }
}
