/*
 * Holds two values in public final fields lhs and rhs, built through Pair.of, with equality and
 * hash code taken over both.
 */
package io.imply.cloud.util;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor(staticName = "of")
@EqualsAndHashCode
public class Pair<T1, T2>
{
  public final T1 lhs;
  public final T2 rhs;

  @Override
  public String toString()
  {
    return (new ToStringBuilder(this)).append("lhs", lhs).append("rhs", rhs).toString();
  }
}
