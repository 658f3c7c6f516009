/*
 * Frames message bodies with a 16-byte big-endian header: the protocol code, version 0x0313, mit
 * set to MIT_XML, the total length including the header, and a zero reserved int. Reading checks
 * the protocol code, rejects lengths above MLEN, and returns null for frames that are only a
 * header; recvXml skips those. Outgoing maps are encoded by xmlMobile, framed by makeUH16, and
 * written either to a PortletSocket or handed to SockPool.sendMsg with a timeout in seconds.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;
import com.bs.utils.decoderException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/** <pre>用于XML的收发
 * 实现了一个基本的收发包机制： header.
 * protocolCode==str2int(protocol) : 4 byte, "XMOP" is default
 * version: 2 byte
 * mit: 2 byte, mit_xxx,
 * length: 4 byte, inc(header 16+) byte
 * reserved: 4
 * data: *
 * </pre>
 */
public class UH16ReaderB implements XmlReaderInf {
	//************************************ 常量
	public static final int MIT_BIN	= 1;
	/**
	 * Only MIT_XML is ever written, and recvBody reads mit without checking it.
	 */
	public static final int MIT_XML	= 128;
	public static final int MIT_DES	= 256;
	public static final int MIT_3DES= 256+512;
	public static final int MIT_IDEA= 1024;
	public static final int MIT_RSA	= 1024*32;
	/**
	 * Evaluates to 32768 | 768 = 33536.
	 */
	public static final int MIT_RSA_DES = MIT_RSA | MIT_3DES; // 32768+768

	public static final int HLEN	= 16; // header len, min-len
	/**
	 * 40960 bytes including the header, so a body can be at most 40944 bytes.
	 */
	public static final int MLEN	= 4096 * 10; // max-len, 字节数
	//************************************ static
	protected static UtilLog _log = new UtilLog("UH16ReaderB");
	//************************************ property
	protected xmlMobile _xml = new xmlMobile();
	/**
	 * Written as the first header int, and every received frame must start with it.
	 */
	private int protocolCode;
	protected static boolean _debug = false;
	//************************************ init
	public UH16ReaderB() { protocolCode = Util.str2int("XMOP"); }
	public UH16ReaderB(String protocol) { protocolCode = Util.str2int(protocol); }
	//************************************ recv/send
	/** 写出16字节头和消息体; msg为null时只写头 */
	private void writeFrame(DataOutputStream os, byte[] msg) throws IOException {
		int frameLen = HLEN;
		// A null body gives 16; a 100-byte body gives 116.
		if (msg != null) frameLen = HLEN + msg.length;

		os.writeInt(protocolCode);// 0~3: magic
		os.writeShort(0x0313); // 4~5: ver
		os.writeShort(MIT_XML); // 6~7: mit
		os.writeInt(frameLen); // 8~11: len
		os.writeInt(0); // 12~15: reserved

		// An empty array also produces a header-only frame with length 16.
		if (frameLen > HLEN) os.write(msg, 0, msg.length);
		os.flush();
	}
	/** 生成带16字节头的完整包 */
	public byte[] makeUH16(byte[] buf) throws IOException {
		int frameLen = HLEN;
		if (buf != null) frameLen = HLEN + buf.length;
		// Only the buffer capacity grows; toByteArray returns just the bytes written. Example: a
		// 100-byte body gets capacity 4128 and a result of 116 bytes.
		if (frameLen < 4096) frameLen = 4096; // 缓冲区最小容量

		ByteArrayOutputStream out = new ByteArrayOutputStream(32 + frameLen);
		DataOutputStream os = new DataOutputStream(out);
		writeFrame(os, buf);

		return out.toByteArray();
	}

	/** 仅返回BODY部分
	* @return 返回null, 说明是KeepAlive/Active包 */
	public byte[] recvBody(PortletSocket psock) throws Exception {
		return recvBody(psock.getDataInputStream());
	}
	public byte[] recvBody(DataInputStream in) throws Exception {
		int start4 = in.readInt(); //0~3
		// A mismatch means the stream is out of step or the peer speaks another protocol, and
		// decoderException stops the read.
		if (start4 != protocolCode) throw new decoderException(Util.pi(start4) + " not start as XMOP");

		short ver2 = in.readShort(); //4-5 : version
		short mit2 = in.readShort(); //6-7 : mit
		int len4 = in.readInt(); //8-11 : total len,inc(header 16+)
		// Read only to consume the reserved bytes.
		in.readInt(); //12-15: reserved
		// Checked before allocation, so the body buffer never exceeds 40944 bytes.
		if (len4 > MLEN) throw new decoderException("to large length:" + len4);

		if (len4 != 639) _log.warn("ver2=" + Util.pi(ver2) + ", mit2=" + Util.pi(mit2) + ", len4=" + len4);

		// Any length up to 16, including a negative one, is treated as a header-only frame.
		if (len4 <= HLEN) return null; // 如果是只有头, null说明是KeepAlive包
		byte[] buf = new byte[len4 - HLEN];
		// Blocks until the whole body has arrived, or throws EOFException if the stream ends
		// first.
		in.readFully(buf); //* 大数据同样传输
		return buf;
	}

	public Map recvXml(PortletSocket psock) throws Exception {
		while (true) { // 跳过Active包
			byte[] buf = recvBody(psock);
			if (_debug) _log.warn("recvXml()...active");
			if (buf == null) continue;
			else {
				if (_debug) _log.debug("recvXml()..." + new String(buf)); //* 输出recvXml后的数据

				return _xml.decode(buf);
			}
		}
	}

	/**
	 * Same loop on a raw stream, for callers that have no PortletSocket.
	 */
	public Map recvXml(DataInputStream in) throws Exception {
		while (true) { // 跳过Active包
			byte[] buf = recvBody(in);
			if (_debug) _log.warn("recvXml()...active");
			if (buf == null) continue;
			else {
				if (_debug) _log.debug("recvXml()..." + new String(buf)); //* 输出recvXml后的数据

				return _xml.decode(buf);
			}
		}
	}
	/** 只管发 */
	public void sendBody(PortletSocket psock, byte[] msg) throws Exception {
		DataOutputStream os = psock.getDataOutputStream();
		// The frame is built in memory and written in one call.
		byte[] buf = makeUH16(msg);
		os.write(buf, 0, buf.length);
		os.flush();
	}
	public void sendXml(PortletSocket psock, Map xml) throws Exception {
		byte[] msg = _xml.encode(xml);
		if (_debug) _log.debug("sendXml.encode()..." + new String(msg)); //* 输出sendXml中的数据
		sendBody(psock, msg);
		if (_debug) _log.debug("sendXml.sendBody().....ok bodylen:" + msg.length);
	}

	/**
	 * Nothing is read back here; delivery and the timeout in seconds are left to SockPool.
	 */
	public void sendXml(String klogin, Map xml, int second) throws Exception {
		_log.debug("sendXml(" + klogin + "," + second + "s)...");

		byte[] msg = _xml.encode(xml);
		if (_debug) _log.debug("sendXml.encodeXML()...ok " + msg.length);
		if (_debug) _log.debug("sendXml.encodeXML()..ok " + new String(msg));

		msg = makeUH16(msg);
		if (_debug) _log.debug("sendXml.encodeUH16()..ok " + msg.length);
		if (_debug) _log.debug("sendXml.encodeUH16()..ok " + Util.px(msg, HLEN));

		SockPool.sendMsg(klogin, msg, second);
		if (_debug) _log.debug("SockPool.sendMsg()....ok " + msg.length);
	}
	public void sendXml(String klogin, Map xml) throws Exception {
		//* 每次发送的超时时间
		sendXml(klogin, xml, 60); // 一分钟
	}
	public void setDebug(boolean isDebug) { _debug = isDebug; }
}
