// Stand-in for the maker's framework class com.bs.utils.encoderException (not to be had).
package com.bs.utils;

public class encoderException extends Exception {
	public encoderException(String s) {
		super(s);
	}
}
