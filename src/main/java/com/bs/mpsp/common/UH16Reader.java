/*
 * Exchanges XML maps as UH16 frames: xmlMobile turns a map into bytes and back. recvXml and
 * sendXml on a socket lock that socket for the header and body read or the whole send. The nodeID
 * variants encode the frame here and hand it to SockPool with a timeout. The header fields
 * inherited from UH16 are reused for every message on this reader.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.sql.Statement;
import java.util.Map;

public class UH16Reader extends UH16 implements XmlReaderInf{
	
	protected xmlMobile _xml = new xmlMobile();
	protected static UtilLog _log = new UtilLog("UH16ReaderD");

	/**
	 * Static, so setDebug switches debug logging for every reader at once.
	 */
	protected static boolean _debug = false;
	
	public UH16Reader(){
		super._protocol = "XMOP";
	}
	public UH16Reader(String prop){
		super._protocol = prop;
	}
	/**
	 * Returns null in place of UH16's abstract dowith.
	 */
	public byte[] dowith(Statement sql) {
		return null ;
	}

	public void setDebug(boolean isDebug){
		_debug=isDebug;
	}
	/** 接受一个字节类型的消息包(UH16格式)
	 */
	protected  byte[] recvMsg(PortletSocket sock) throws Exception{

		byte[] dat;
		// Locking on the socket keeps another thread from reading between this header and its
		// body.
		synchronized(sock){
			dat = super.recvBody(sock);
		}
		if(_debug) _log.debug("recvMsg()..." + Util.px0(dat));
		return dat;
	}
	/** 接受一个xml的消息包，只接收完整的包。
	 */
	public Map recvXml(PortletSocket sock) throws Exception{
		byte[] src;
		// Header-only frames come back as null and are skipped, so this blocks until a frame with
		// a body arrives.
		do {
			src = recvMsg(sock);
			if(_debug) _log.debug("recvXml()...active");
		}while(src==null);

		if(_debug) _log.debug("recvXml()..." + new String(src));
		return _xml.decode(src);
	}
	/** 发送一个字节类型的消息包(UH16格式)
	 */
	protected void sendMsg(PortletSocket sock,byte[] dat) throws Exception{

		synchronized(sock){
			super.sendBody(sock,dat);
		}
		if(_debug) _log.debug("sendMsg()..." + Util.px0(dat));
	}
	/** 发送一个xml消息包
	 */
	public void sendXml(PortletSocket sock, Map xml) throws Exception {

		byte[] dat = _xml.encode(xml);
		if(_debug) _log.debug("sendXml.encode()..." + new String(dat));
		sendMsg(sock,dat);
		if(_debug) _log.debug("sendXml.sendMsg().....ok "+dat.length);

	}
	public void sendXml(String nodeID, Map xml) throws Exception {
		// Uses a 60-second timeout by default.
		sendXml(nodeID,xml,60);
	}
	public void sendXml(String nodeID, Map xml,int timeout) throws Exception {
		
		_log.debug("sendXml("+nodeID+","+timeout+"s)...");
		byte[] dat = _xml.encode(xml);
		if(_debug) _log.debug("sendXml.encodeXML()...ok "+dat.length);
		if(_debug) _log.debug("sendXml.encodeXML()..ok " + new String(dat));
		// encode(dat) marks the body as XML, sets len4 to 16 plus the body length, and returns
		// header and body together.
		byte[] stream=encode(dat);
		if(_debug) _log.debug("sendXml.encodeUH16()..ok "+stream.length);
		if(_debug) _log.debug("sendXml.encodeUH16()..ok "+Util.px(stream,HLEN));
		
		SockPool.sendMsg(nodeID, stream,timeout);
		if(_debug) _log.debug("SockPool.sendMsg()....ok "+stream.length);
	}
}
