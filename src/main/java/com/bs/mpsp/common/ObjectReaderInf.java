/*
 * Defines one pluggable operation that reads an object from a PortletSocket.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

public interface ObjectReaderInf {
	/**
	 * Any read failure reaches the caller as a checked Exception.
	 */
	public Object recvObject(PortletSocket sock) throws Exception;
}
