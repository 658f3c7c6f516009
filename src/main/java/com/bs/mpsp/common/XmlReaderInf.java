/*
 * Declares sending a Map to a PortletSocket or to a node ID, and reading a Map back from a
 * PortletSocket.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

import java.util.Map;

public interface XmlReaderInf {

	public void sendXml(PortletSocket p_ps, Map p_map) throws Exception;
	public void sendXml(String p_nodeID, Map p_map) throws Exception;

	public Map recvXml(PortletSocket p_ps) throws Exception;
}
