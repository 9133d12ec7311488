/*
 * Base storage type whose start and stop hooks do nothing unless a subclass overrides them.
 */
package io.imply.cloud.persistence;

public abstract class Storage
{
  public void start()
  {

  }

  public void stop()
  {

  }
}
