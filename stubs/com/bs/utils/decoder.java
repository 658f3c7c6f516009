// Stand-in for the maker's framework class com.bs.utils.decoder (not to be had): unpacks big-endian fields.
package com.bs.utils;

public abstract class decoder {
	private byte[] bytes;
	private int pos;

	public void setBytes(byte[] b) {
		bytes = b;
		pos = 0;
	}

	private int next() throws decoderException {
		if (bytes == null || pos >= bytes.length) {
			throw new decoderException("no more bytes at " + pos);
		}
		return bytes[pos++] & 0xff;
	}

	protected String ascii(int n) throws decoderException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append((char) next());
		}
		return sb.toString();
	}

	protected int int16() throws decoderException {
		return (next() << 8) | next();
	}

	protected int int32() throws decoderException {
		return (int16() << 16) | int16();
	}
}
