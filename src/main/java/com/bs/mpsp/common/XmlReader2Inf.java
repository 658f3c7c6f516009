/*
 * Declares six operations that pass Map data over a PortletSocket, each declared to throw
 * Exception; only recv_and_send takes an XmlReader2HInf handler.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

import java.util.Map;

public interface XmlReader2Inf {

	public Map recv_and_send(PortletSocket p_ps, XmlReader2HInf p_app) throws Exception;
	public Map send_and_recv(PortletSocket p_ps, Map p_res) throws Exception;
	
	/**
	 * Both send methods return void, while the other four methods return a Map.
	 */
	public void send_only(PortletSocket p_ps, Map p_res) throws Exception;
	public Map recv_only(PortletSocket p_ps) throws Exception;

	public void send_with_ack(PortletSocket p_ps, Map p_res) throws Exception;
	public Map recv_with_ack(PortletSocket p_ps) throws Exception;
	
}
