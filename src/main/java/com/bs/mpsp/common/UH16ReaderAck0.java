/*
 * Sends and receives XML maps over a PortletSocket with acknowledgements, using the framing
 * inherited from UH16. On receipt, recvXml skips empty (Active) bodies and answers the first real
 * body with an empty ACK frame before decoding it through xmlMobile. sendXml does the reverse: it
 * encodes the map, frames it, writes it, and then requires the next frame to carry no body. The
 * destination overloads take a socket from SockPool, check it, and on an IOException retry once
 * with a socket fetched using the true flag.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.UtilLog;

import java.io.IOException;
import java.sql.Statement;
import java.util.Map;

/** 收到包后回一个ACK, 发送后等待ACK. */
public class UH16ReaderAck0 extends UH16 implements XmlReaderInf {
	//************************************ static
	protected static UtilLog _log = new UtilLog("UH16ReaderAck");
	//************************************ property
	protected xmlMobile _xml = new xmlMobile();
	/**
	 * Static, so setDebug on any instance changes it for every instance.
	 */
	protected static boolean _debug = false;
	//************************************ init
	public UH16ReaderAck0() { super._protocol = "XMOP"; }
	public UH16ReaderAck0(String protocol) { super._protocol = protocol; }
	//************************************ default process
	public byte[] dowith(Statement stmt) { return null; }
	//************************************ recv/send
	/** 仅返回BODY部分, null说明是Active包 */
	public byte[] recvMsg(PortletSocket psock) throws Exception {
		return recvBody(psock);
	}
	public Map recvXml(PortletSocket psock) throws Exception {
		// Loops until a frame with a body arrives; null (Active) bodies are dropped and never
		// acknowledged.
		while (true) { // 跳过Active包
			byte[] buf = recvMsg(psock);
			if (buf == null) { // Active
				continue;
			} else {
				_log.debug("recvXml.recvMsg()...ok " + buf.length);
				// The ACK goes out before decoding, so the peer is released even if decode throws.
				sendAck(psock); //* Ack
				_log.debug("recvXml.sendAck()...Null/Active");

				Map xml = _xml.decode(buf);
				_log.debug("recvXml()...........ok");
				return xml;
			}
		}
	}

	/** 与recvMsg对应, 发一个空包作为ACK */
	protected void sendAck(PortletSocket psock) throws Exception { sendBody(psock, null); }
	public void sendMsg(PortletSocket psock, byte[] buf) throws Exception {
		sendBody(psock, buf);
	}
	public void sendXml(PortletSocket psock, Map xml) throws Exception {
		byte[] msg = _xml.encode(xml);
		_log.debug("sendXml.encode1()...ok " + msg.length);
		// The second pass wraps the XML bytes in the inherited frame, and psock.send writes that
		// whole frame at once.
		msg = encode(msg);
		_log.debug("sendXml.encode2()...ok " + msg.length);
		psock.send(msg);
		_log.debug("sendXml.send()...ok " + msg.length);
		// The reply must be a header-only frame; a reply with a body raises IOException, which the
		// destination overload treats as a reason to retry.
		msg = recvMsg(psock);
		_log.debug("sendXml.recvMsg()...Null/Active");
		if (msg != null) throw new IOException("recvMsg(): not ACK");
	}
	/** ****************************************** 对外接口 ****************************************** */
	public void sendXml(String dest, Map xml) throws Exception { sendXml(dest, xml, 60); } //* 1分钟
	/**
	 * The first attempt asks SockPool with false, and the retry below asks with true.
	 */
	public void sendXml(String dest, Map xml, int timeoutSec) throws Exception {
		PortletSocket psock = null;
		try {
			psock = SockPool.getSock(dest, false);
			if (psock == null) throw new IOException("getSock(" + dest + ") NULL");
			// timeoutSec is turned into milliseconds, so the default 60 becomes 60000; on failure
			// the socket is closed and the IOException lands in the retry branch.
			if (!psock.checkValid(timeoutSec * 1000)) { psock.close(); psock = null; throw new IOException("checkValid(" + dest + ") false sec:" + timeoutSec); }

			sendXml(psock, xml);
			_log.debug("sendXml(" + dest + ")...ok");
		} catch (IOException e) {
			// Retries exactly once; an exception thrown by the retry goes straight to the caller,
			// because the sibling catch below does not see it.
			_log.warn("sendXml(" + dest + "): " + e); // 重试
			psock = SockPool.getSock(dest, true);
			if (psock == null) throw new IOException("getSock(" + dest + ") NULL");
			sendXml(psock, xml);
			_log.debug("sendXml(" + dest + ")...ok");
		} catch (Exception e2) {
			// Exceptions other than IOException are logged and rethrown without a retry.
			_log.warn("sendXml(" + dest + "): " + e2);
			throw e2;
		}
	}
	public void setDebug(boolean isDebug) { _debug = isDebug; }
}
