/*
 * Default codec whose stream methods only log and do nothing. The byte-array forms wrap buffers in
 * data streams and delegate, so a subclass that overrides the stream methods gets both forms.
 */
package com.bs.mpsp.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 缺省的Parser
 *  
 */
public class MyParserAdaptor implements MyParserInf {
	private static transient Log log = LogFactory.getLog(MyParserAdaptor.class);

	public MyParserAdaptor() {
	}

	/**
	 * Returns null for any input, which decode(byte[]) passes on.
	 */
	public Object decode(InputStream is) throws Exception {
		log.debug("decode(is)...null");
		return null;
	}

	public Object decode(byte[] b) throws Exception {
		return decode(new DataInputStream(new ByteArrayInputStream(b)));
	}

	public byte[] encode(Object obj) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bo);
		this.encode(obj, os);
		// With the default encode(obj, os) writing nothing, this returns an empty array.
		return bo.toByteArray();
	}

	public void encode(Object obj, OutputStream os) throws Exception {
		log.debug("encode(obj,os)...null");
	}

}
