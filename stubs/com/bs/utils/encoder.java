// Stand-in for the maker's framework class com.bs.utils.encoder (not to be had): packs big-endian fields.
package com.bs.utils;

import java.io.ByteArrayOutputStream;

public abstract class encoder {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** 定长ASCII, 不足补空格 */
	protected void ascii(String s, int width) throws encoderException {
		if (s == null || s.length() > width) {
			throw new encoderException("ascii(" + s + "," + width + ")");
		}
		for (int i = 0; i < width; i++) {
			out.write(i < s.length() ? s.charAt(i) : ' ');
		}
	}

	protected void int16(int v) throws encoderException {
		out.write(v >>> 8);
		out.write(v);
	}

	protected void int32(int v) throws encoderException {
		int16(v >>> 16);
		int16(v);
	}

	protected void binary(byte[] b) throws encoderException {
		if (b != null) {
			out.write(b, 0, b.length);
		}
	}

	public byte[] getBytes() {
		return out.toByteArray();
	}

	public void reset() {
		out.reset();
	}
}
