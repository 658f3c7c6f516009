/*
 * Exchanges serialized Map objects over one TCP socket, either by connecting to a host and port or
 * by wrapping a socket that is already open. Each side creates its ObjectOutputStream before its
 * input stream, because the ObjectInputStream constructor blocks until the peer's stream header
 * arrives. Incoming objects pass through MapInputStream, which refuses classes outside a fixed set
 * of JDK packages. sendMap and recvMap use the two shared streams with no synchronization.
 */
package com.bs.mpsp.common;

import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Map;

/**
 * @注意线程安全！
 * 
 */
public class ObjectSocket {

	protected static UtilLog _log = new UtilLog("ObjectSocket");

	public Socket _sock = null;
	public ObjectInputStream _ois = null;
	public ObjectOutputStream _oos = null;

	/*******************************************************************************************************************
	 * 构造函数： ObjectSocket(String server,int port); 构造函数：ObjectSocket(Socket sock); recvMap():
	 * 接收MAP对象 sendMap(): 发送MAP并刷新 send2recv(): 发送MAP后等待应答
	 ******************************************************************************************************************/

	public ObjectSocket(String server, int port) throws Exception {
		_sock = new Socket(server, port);
		try {
			// If either stream cannot be created, the new socket is closed before the exception is
			// passed on.
			_oos = new ObjectOutputStream(_sock.getOutputStream());
			_ois = new MapInputStream(_sock.getInputStream());
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public ObjectSocket(Socket sock) throws Exception {
		_sock = sock;
		_oos = new ObjectOutputStream(_sock.getOutputStream());
		_ois = new MapInputStream(_sock.getInputStream());
	}

	/** 只读Map及其中java.lang, java.util, java.math的值, 其他类不反序列化 */
	static class MapInputStream extends ObjectInputStream {
		/**
		 * Accepts java.lang classes without sub-packages (java.lang.String, but not
		 * java.lang.reflect.Proxy) and any class under java.util or java.math.
		 */
		private static final String TYPES = "java\\.lang\\.[\\w$]+|java\\.(util|math)\\.[\\w$.]+";

		MapInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Arrays pass when their element type is a primitive or one of the types above, such
			// as "[I" or "[Ljava.lang.Long;"; any other name throws InvalidClassException before
			// the class is loaded.
			if (!desc.getName().matches(TYPES + "|\\[+([BCDFIJSZ]|L(" + TYPES + ");)"))
				throw new InvalidClassException(desc.getName(), "not a Map value type");
			return super.resolveClass(desc);
		}
	}

	/**
	 * Repeated calls return at once because _sock is set to null. Closing the socket also closes
	 * the streams obtained from it.
	 */
	public void close() {
		if (_sock == null)
			return;			// 已经close了
		try {
			_sock.close();
		} catch (IOException e) {
			_log.warn("close(): " + e.toString());
		} finally {
			_sock = null;
		}
		_log.debug("* " + Util.TrimClassName(getClass().getName()) + ".close()");
	}

	/**
	 * Closes the socket only if close was never called.
	 */
	public void finalize() {
		if (_sock == null)
			return;		// 已经close了
		try {
			close();
		} catch (Exception e) {
			_log.err("finalize.1(): " + e.toString());
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			_log.err("finalize.2(): " + e.toString());
		}
	}

	public static void main(String[] args) throws Exception {
		ObjectSocket _objSock = null;
		_log.debug("1, new ObjectSocket()");
		// Demo client that expects a server on local port 6000 which answers each map it receives.
		_objSock = new ObjectSocket("localhost", 6000);	// 建立连接
		_objSock.setTimeout(60);
		_log.debug("2, setTimeout()");
		Hashtable map = new Hashtable();
		map.put("MEMO", "请求");
		_objSock.sendMap(map);
		_log.debug("3, sendMap() " + map);
		Map msgMap = _objSock.recvMap();
		_log.debug("4, recvMap() " + msgMap);
		map.put("MEMO","send2recv");
		_log.debug("5, send2recv() " + map);
		Map rspMap = _objSock.send2recv(map);
		_log.debug("6, send2recv() " + rspMap);
	}

	/**
	 * Blocks until a whole object arrives, limited by any setTimeout value. An allowed object that
	 * is not a Map, such as a String, fails the cast with ClassCastException.
	 */
	public Map recvMap() throws Exception {
		Object msg = _ois.readObject();
		if( msg == null )
			throw new Exception("readObject()=NULL");
		return (Map) msg;
	}

	public Map send2recv(Map send) throws Exception {
		sendMap(send);
		return recvMap();
	}

	public void sendMap(Map aPacket) throws Exception  {
		_oos.writeObject(aPacket);
		// reset clears the stream's record of written objects. Without it, a map sent again after
		// a change, as main does with MEMO, would be written as a back-reference to the first
		// copy.
		_oos.reset();
		_oos.flush();
	}

	/**
	 * Takes seconds, so 60 becomes 60000 ms, and 0 lets reads wait without limit. Returns false
	 * only on SocketException; it must be called before close, which sets _sock to null.
	 */
	public boolean setTimeout(int timeout) {
		try {
			_sock.setSoTimeout(timeout * 1000);
			return true;
		} catch (SocketException e) {
			_log.warn("setTimeout() FAIL" + e);
			return false;
		}
	}

}
