/*
 * Codec contract turning objects into bytes and back, over streams or whole byte arrays.
 */
package com.bs.mpsp.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 编码和解码
 *  
 */
public interface MyParserInf {
	public Object decode(InputStream is) throws Exception;

	public Object decode(byte[] b) throws Exception;

	public byte[] encode(Object obj) throws Exception;

	public void encode(Object obj, OutputStream os) throws Exception;

}
