/*
 * Lists four environment values: DEV, STAGE, PROD and UNKNOWN.
 */
package io.imply.cloud.model;

public enum Environment
{
  DEV, STAGE, PROD, UNKNOWN
}
