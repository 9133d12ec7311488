/*
 * Contract for models that yield a diff against another instance and report emptiness.
 */
package io.imply.cloud.model;

public interface Mergeable<T extends Mergeable<T>>
{

  T mergeDiff(T other);

  boolean isEmpty();
}
