/*
 * Sends and receives XML maps using the framing inherited from UH16. Every frame read or write
 * holds the PortletSocket's monitor, so threads sharing the socket cannot interleave bytes within
 * a frame. The lock covers a single frame only, not a send followed by a receive. Incoming null
 * bodies are Active frames and are skipped. The klogin overloads encode and frame the message here
 * and pass it to SockPool.sendMsg.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.sql.Statement;
import java.util.Map;

/** 实现了一个基本的收发包机制： header.
 * <pre>
 * 接收: recvXml -> recvMsg -> recvBody + decode
 * 发送: sendXml -> encode + sendMsg -> sendBody
 * 收发时对psock加锁, 保证独占
 * </pre>
 */
public class UH16ReaderD extends UH16 implements XmlReaderInf {
	//************************************ static
	protected static UtilLog _log = new UtilLog("UH16ReaderD");
	//************************************ property
	protected xmlMobile _xml = new xmlMobile();
	protected static boolean _debug = false;
	//************************************ init
	public UH16ReaderD() { super._protocol = "XMOP"; }
	public UH16ReaderD(String protocol) { super._protocol = protocol; }
	//************************************ default process
	public byte[] dowith(Statement stmt) { return null; }
	//************************************ recv/send
	/** 仅返回BODY部分, null说明是Active包 */
	protected byte[] recvMsg(PortletSocket psock) throws Exception {
		byte[] buf = null;
		// Other threads that use this socket wait on this monitor until the whole frame has been
		// read.
		synchronized (psock) { // 一次收完包IO, 可能时间稍长，别的地方会等待锁定
			buf = super.recvBody(psock);
		}

		if (_debug) _log.debug("recvMsg()..." + Util.px0(buf));
		return buf;
	}
	public Map recvXml(PortletSocket psock) throws Exception {
		while (true) { // 跳过Active包
			byte[] buf = recvMsg(psock);
			if (_debug) _log.debug("recvXml()...active");
			// Keeps reading until a frame with a body arrives.
			if (buf == null) { // Active
				continue;
			} else {
				if (_debug) _log.debug("recvXml()..." + new String(buf)); //* 输出recvXml后的数据

				return _xml.decode(buf);
			}
		}
	}

	protected void sendMsg(PortletSocket psock, byte[] buf) throws Exception {
		// Same monitor as recvMsg, so a send and a receive on one socket never overlap within a
		// frame.
		synchronized (psock) { // 一次发送或者收取所用的时间有可能较长,必须要保证独占
			super.sendBody(psock, buf);
		}

		if (_debug) _log.debug("sendMsg()..." + Util.px0(buf)); //* 输出sendXml中的数据
	}

	public void sendXml(PortletSocket psock, Map xml) throws Exception {
		byte[] msg = _xml.encode(xml);
		if (_debug) _log.debug("sendXml()..." + new String(msg)); //* 输出sendXml中的数据

		sendMsg(psock, msg);
	}

	/** 与send配对, 用于有要细分的情况, 可能含超时时间 */
	public void sendXml(String klogin, Map xml, int second) throws Exception {
		_log.debug("sendXml(" + klogin + "," + second + "s)...");

		byte[] msg = _xml.encode(xml);
		// Frames the bytes with the inherited encode, then SockPool delivers them by klogin within
		// second seconds.
		msg = encode(msg);
		SockPool.sendMsg(klogin, msg, second);
	}

	public void sendXml(String klogin, Map xml) throws Exception {
		sendXml(klogin, xml, 60); // 一分钟
	}
	public void setDebug(boolean isDebug) { _debug = isDebug; }
}
