/*
 * Contract for a check on an id object, returning a boolean result.
 */
package com.bs.mpsp.common;

public interface CheckInf {
  public abstract boolean check(Object rpid);
}
