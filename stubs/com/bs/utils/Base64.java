// Stand-in for the maker's framework class com.bs.utils.Base64 (not to be had): hands on to java.util.Base64.
package com.bs.utils;

public class Base64 {
	public static String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
