/*
 * Exchanges maps with a peer through MyParserUH16, which reads from and writes to the socket
 * streams directly. Reserved keys steer the exchange: NeedACK asks for an ACK reply, NeedRES asks
 * for a full response, CLOSED is answered only with an ACK, RES marks a response, and ACTIVE
 * probes a silent link. recv_only is the base receiver for the other read paths: after a read
 * timeout it sends an ACTIVE probe and drops the ACK or ACTIVE reply that follows. The three
 * control maps are built once in the constructor and reused for every send.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.UtilLog;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/** 返回ACK/ACTIVE */
public class UH16ReaderAck2 implements XmlReader2Inf {
	//************************************ static
	protected static UtilLog _log = new UtilLog("UH16ReaderAck2");
	//************************************ property
	private MyParserUH16 parser = new MyParserUH16();
	/**
	 * Single-entry control maps, shared by every send of this instance.
	 */
	private Map ackMap = new HashMap(); // <"ACK", true>
	private Map activeMap = new HashMap(); // <"ACTIVE", true>
	private Map closedMap = new HashMap(); // <"CLOSED", true>
	//************************************ init
	public UH16ReaderAck2() {
		ackMap.put("ACK", Boolean.TRUE);
		activeMap.put("ACTIVE", Boolean.TRUE);
		closedMap.put("CLOSED", Boolean.TRUE);
		// The parser needs its root tag and comma-separated sub-tag list set before any send or
		// receive.
		parser.set_rootTag("XmlMobile");
		parser.set_subTags("transDetail,msgDetail,sub");
	}
	//************************************ recv/send
	private Map recv0(PortletSocket psock) throws Exception {
		Map map = (Map) parser.decode(psock.getInputStream());
		_log.debug("# recv_0() " + map);
		return map;
	}
	private void send0(PortletSocket psock, Map map) throws Exception {
		_log.debug("# send_0() " + map);
		parser.encode(map, psock.getOutputStream());
	}
	//************************************ main
	public static void main(String[] args) throws Exception {
		PortletSocket psock = new PortletSocket("10.10.41.161", 10001);
		_log.debug("psock = " + psock);

		UH16ReaderAck2 reader = new UH16ReaderAck2();
		HashMap hm = new HashMap();
		hm.put("funCode", "1111");

		// Manual run that sends one funCode request and logs the reply.
		Map tmp = reader.send_and_recv(psock, hm);
		_log.debug("R: " + tmp);
	}
	//************************************ IF: H.handle(recvMap) -> map
	/** 从recvXML到sendXML;不能close(0)!!! */
	public Map recv_and_send(PortletSocket psock, XmlReader2HInf h) throws Exception {
		Map rxml = recv_only(psock);
		// A CLOSED message is marked so that it only gets an ACK below and never reaches the
		// handler.
		if (rxml.containsKey("CLOSED")) rxml.put("NeedACK", "closed");
		// Messages asking for an ACK are answered and returned to the caller without calling h.
		if (rxml.containsKey("NeedACK")) { send0(psock, ackMap); return rxml; }

		// 统一接口, 把handle后的结果再放到resMap中
		Map resMap = null;
		try {
			// If handle returns null, the put throws NullPointerException, which is caught and
			// turned into a FAIL map.
			resMap = h.handle(rxml);
			resMap.put("SUCC", "\u8c03\u7528h.handle()\u6210\u529f");
		} catch (Exception e) {
			resMap = new HashMap();
			resMap.put("FAIL", e.toString());
		}
		// RES is added to both the success map and the failure map.
		resMap.put("RES", Boolean.TRUE); // <"RES", true> 设成自己发的

		send0(psock, resMap);
		return resMap;
	}

	/** recv -> map; 超时后先发一个ACTIVE再收 */
	public Map recv_only(PortletSocket psock) throws Exception {
		Map rxml = null;
		boolean last_timeout = false; // 为了减少主动发送的次数
		// recv0 returning null also keeps the loop going, with no probe sent.
		while (rxml == null) {
			try {
				// A probe goes out only on the iteration after a timeout, so each timeout costs
				// one ACTIVE.
				if (last_timeout) send0(psock, activeMap);
				rxml = recv0(psock);
				// Example: a read times out, ACTIVE is sent, and the peer answers {ACTIVE=true};
				// that reply is discarded and the next read is made without a probe. Without a
				// prior timeout, ACK or ACTIVE maps are returned to the caller.
				if (last_timeout && rxml != null && (rxml.containsKey("ACK") || rxml.containsKey("ACTIVE"))) rxml = null; // ACTIVE的应答, 继续收
				last_timeout = false;
			} catch (SocketTimeoutException e) {
				last_timeout = true;
			} catch (Exception e2) {
				_log.warn("recv_only() " + e2);
				throw e2;
			}
		}
		return rxml;
	}

	/** 只处理ACK */
	public Map recv_with_ack(PortletSocket psock) throws Exception {
		Map rxml = recv_only(psock);
		if (rxml.containsKey("CLOSED")) rxml.put("NeedACK", "closed");
		if (rxml.containsKey("NeedACK")) send0(psock, ackMap);
		return rxml;
	}

	/** send and recv, 设置NeedRES */
	public Map send_and_recv(PortletSocket psock, Map xml) throws Exception {
		// This changes the caller's map, so a reused map keeps NeedRES.
		xml.remove("NeedACK"); // 有resXml, 就表明不需要ACK
		xml.put("NeedRES", Boolean.TRUE);

		send_only(psock, xml);
		return recv_only(psock);
	}

	/** 只发不收 */
	public void send_only(PortletSocket psock, Map xml) throws Exception {
		send0(psock, xml);
	}

	/** 发一个等待ack; 等待回ack */
	public void send_with_ack(PortletSocket psock, Map xml) throws Exception {
		xml.put("NeedACK", Boolean.TRUE);
		send0(psock, xml);

		// Reads through recv0 directly, so there is no ACTIVE probing here and a timeout reaches
		// the caller.
		Map tmp = recv0(psock);
		if (!tmp.containsKey("ACK")) throw new RuntimeException("sendXml() Not ACK: " + tmp);
	}
}
