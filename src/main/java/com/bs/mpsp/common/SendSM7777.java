/*
 * Sends one short message per call to a message gateway. sendSM opens a new PortletSocket to the
 * host and port held in static fields, encodes the text in the chosen format and Base64-encodes it
 * into a request map. It sends the map through a shared UH16Reader, reads the reply map and
 * reports success when its retCode is 0. Because host, port, socket and reader are static, calling
 * init on any instance changes the server for every instance.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Base64;
import com.bs.utils.SendSMInf;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.util.Hashtable;
import java.util.Map;

public class SendSM7777 implements SendSMInf {
	protected static UtilLog _LOG = new UtilLog("SendSM7777");
	/**
	 * Static, so the last init or setServer call on any instance decides where every instance
	 * connects.
	 */
	private static int _port;
	public final static int FMT_English= 0;	
	public final static int FMT_Unicode= 8;
	public final static int FMT_GBK= 15;

	public final static int FMT_flash_Unicode= 24;
	private static String _host;
	protected static PortletSocket _sock= null;
	private static UH16Reader _reader= new UH16Reader("XMOP");
	private String _receiver= null;
	private String _sender= null;
	
	public SendSM7777(){
		initDefaultServer();
	}
	public SendSM7777(String sockHost,int sockPort){
		init(sockHost, sockPort);
	}
	private void initDefaultServer(){
		init("203.0.113.23",8901);
	}
	/**
	 * True only when retCode is present and parses to 0. A non-numeric string throws
	 * NumberFormatException, and a non-String value throws ClassCastException.
	 */
	private boolean isRetOk(Map m_recv){
		Object value= m_recv.get("retCode");
		if(value==null){
			return false;
		}
		String retCode= (String) value;
		int code= Integer.parseInt(retCode);
		if(code!=0){
			return false;
		}
		return true;
	}
	public void init(String sockHost,int sockPort){
		_host= sockHost;
		_port= sockPort;
	}
	public static void main(String args[])throws Exception{
		SendSM7777 sm= new SendSM7777();
		String otherMobile= "13800000000";
		sm.sendSM(otherMobile, FMT_GBK, "1234测试");
	}

	@Override
	public boolean sendSM(String destMobileNo, int msgFmt, String msgContent)
			throws Exception {
		// A null destination falls back to the receiver given to setReceiver, which may itself
		// still be null.
		if(destMobileNo==null){
			destMobileNo= _receiver;
		}
		// The sender is appended after a slash, so "hi" with sender "A" becomes "hi/A". This
		// suffixed text is also what gets logged.
		if(_sender!=null){
			msgContent= msgContent + "/"+_sender;
		}
		boolean isOk= false;
		byte[] content= null;
		try{
			_sock= new PortletSocket(_host, _port);
			Map m_req= null;
			// The format code picks the byte encoding. English and unknown codes use the platform
			// default charset, both Unicode codes use UTF-16BE (two bytes per char), and GBK uses
			// GBK. The code itself is sent unchanged in msgFmt#0.
			switch(msgFmt){
				case FMT_English:
					content= msgContent.getBytes();
					break;
				case FMT_Unicode:
					content= msgContent.getBytes("UTF-16BE");
					break;
				case FMT_GBK:
					content= msgContent.getBytes("GBK");
					break;
				case FMT_flash_Unicode:
					content= msgContent.getBytes("UTF-16BE");
					break;
				default:
					content= msgContent.getBytes();
			}
			m_req= new Hashtable();		
			// The rpid embeds the current time down to milliseconds. The "#0" suffix indexes the
			// single message announced by msgNum "1".
			m_req.put("rpid", "SendSM"+Util.myDateTime("HHmmss.SSS"));
			m_req.put("msgNum", "1");
			m_req.put("msgTo#0", destMobileNo);
			m_req.put("msgFmt#0", String.valueOf(msgFmt));
			m_req.put("msgCon#0", Base64.encode(content));
			_reader.sendXml(_sock, m_req);
			Map m_recv= _reader.recvXml(_sock);
			isOk= isRetOk(m_recv);
		}finally{
			if(_sock!=null){
				_sock.close();
			}
		}
		_LOG.debug(msgContent+" /"+isOk);
		return isOk;
	}
	@Override
	public void setReceiver(String receiver) {
		_receiver= receiver;
	}

	@Override
	public void setSender(String sender) {
		_sender= sender;
	}

	@Override
	public void setServer(String server) {
		// Only the host can be changed here; the port stays 8901.
		init(server, 8901);
	}
}
