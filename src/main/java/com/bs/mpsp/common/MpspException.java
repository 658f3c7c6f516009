/*
 * Checked exception for this package, carrying a message and optionally a cause.
 */
package com.bs.mpsp.common;

public class MpspException extends Exception {
  private static final long serialVersionUID = -6146672289295967832L;
  public MpspException(String s) {
    super(s);
  }
  public MpspException(String s, Throwable cause) {
		super(s, cause);
  }
}
