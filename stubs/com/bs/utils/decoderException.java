// Stand-in for the maker's framework class com.bs.utils.decoderException (not to be had).
package com.bs.utils;

public class decoderException extends Exception {
	public decoderException(String s) {
		super(s);
	}
}
