/*
 * Sends text messages to a line-based server over one connection that all instances share, since
 * host, port, socket and streams are static. Calling init or setServer on any instance redirects
 * every instance. sendSM opens or reuses the connection through doConnect, encodes the text by
 * format code, writes one semicolon-separated line with the text in Base64 and reads one reply
 * line. The per-instance receiver fills in a missing phone number, and sender appends a suffix to
 * each message.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Base64;
import com.bs.utils.SendSMInf;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.io.BufferedReader;
import java.io.PrintWriter;

/**
 * @说明 供长期重复调用
 */

public class SendSM272 implements SendSMInf {

	protected static UtilLog _LOG = new UtilLog("SendSM272");

	private static String serverHost;

	private static int serverPort;

	protected static PortletSocket _sock = null;

	protected static BufferedReader din = null;

	protected static PrintWriter dout = null;

	private String sender = null;

	private String receiver = null;

	// 短信格式
	public final static int FMT_English = 0;

	public final static int FMT_GBK = 8;
	public final static int FMT_flash_English = 16;
	public final static int FMT_flash_Unicode = 24;
	/**
	 * Local codes only (66 and 77); sendSM rewrites them to 8 and 0 after substituting control
	 * characters.
	 */
	public final static int FMT_blink_GBK = 64+2;
	public final static int FMT_blink_English = 64+13;

	public SendSM272(){
		initDefault();
	}

	public SendSM272(String srv, int port){
		init(srv, port);
	}
	
	/**
	 * Used by the no-argument constructor; port 8272 is also the one setServer uses.
	 */
	private void initDefault() {
		init("10.10.1.51", 8272);
	}

	/**
	 * Reuses the current socket when force is false and checkValid(3001) reports it usable;
	 * otherwise it closes the socket and connects again. The two lines the server sends right
	 * after connecting are read and discarded, so the next readLine sees the reply to a message.
	 */
	protected static void doConnect(String host, int port, boolean force) throws Exception {
		boolean check = (_sock != null) ? _sock.checkValid(3001) : false;
		if (!force && check)
			return;	// 已经连通
		if (_sock != null)
			_sock.close();
		_sock = new PortletSocket(host, port);
		din = _sock.getReader();
		dout = _sock.getWriter();
		din.readLine();
		din.readLine();
	}

	public void finalize() {
		if (_sock != null)
			_sock.close();
	}

	public void init(String host, int port) {
		serverHost = host;
		serverPort = port;
	}

	public static void main(String[] args) throws Exception {
		SendSM272 sm272 = new SendSM272();
		sm272.init("10.10.1.51", 8272);
		sm272.sendSM("13900001111", SendSM272.FMT_flash_English, "1234测试", "123");
		Util.sleepSec(2);
		sm272.sendSM("13900001111", SendSM272.FMT_flash_English, "1234测试", "1234");
	}

	public boolean sendSM(String phone, int format, String msg) throws Exception {
		return sendSM(phone, format, msg, null);
	}

	public boolean sendSM(String phone, int format, String msg, String srcId) throws Exception {
		boolean ok = false;
		if (phone == null)
			phone = receiver;	// 指定电话号码
		// The suffix is added before format conversion, so it is encoded along with the text.
		if( sender != null )
			msg += "/" + sender;
		try {
			doConnect(serverHost, serverPort, false);
			byte[] text = null;
			switch (format) {
			case FMT_GBK:
				text = msg.getBytes("UTF-16BE");
				break;
			case FMT_flash_Unicode:
				text = msg.getBytes("UTF-16BE");
				break;
			case FMT_English:
				// English formats use the platform default charset rather than a fixed one.
				text = msg.getBytes();
				break;
			case FMT_flash_English:
				text = msg.getBytes();
				break;
			case FMT_blink_GBK:
				format = FMT_GBK;	// 8
				msg = msg.replace('$',(char)0x01);
				text = msg.getBytes("UTF-16BE");
				break;
			case FMT_blink_English:
				format = FMT_English;
				msg = msg.replace('$',(char)0);
				msg = msg.replace('#',(char)1);
				text = msg.getBytes();
				break;
			default:
				text = msg.getBytes();
			}
			if (srcId != null) {
				dout.println(phone + ";" + format + ";" + Base64.encode(text) + ";" + srcId);
			} else {
				dout.println(phone + ";" + format + ";" + Base64.encode(text));
			}
			// The reply line is read only to wait for the server; its content is not checked.
			din.readLine();
			ok = true;
			_sock.setValid();
		} catch (Exception e) {
			ok = false;
			throw e;
		}
		// Logs the message with the sender suffix and any blink substitutions, and the format code
		// actually sent.
		_LOG.debug(phone + ";" + format + ";" + msg + "..." + ok);
		return ok;
	}

	public void setReceiver(String mobile){
		this.receiver=mobile;
	}
	
	public void setSender(String appname){
		this.sender=appname;
	}

	/**
	 * Always uses port 8272, whatever port was set before.
	 */
	@Override
	public void setServer(String svrip) {
		init(svrip, 8272);	// 端口号固定
	}

}
