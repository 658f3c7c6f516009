// Stand-in for the maker's framework class com.bs.portlet.PortletSocket (not to be had): a connected Socket.
package com.bs.portlet;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

public class PortletSocket {
	private final Socket sock;
	private final DataInputStream dis;
	private final DataOutputStream dos;
	private BufferedReader reader = null;
	private PrintWriter writer = null;
	private volatile long lastValid; // 最后一次使用的时间

	public PortletSocket(String host, int port) throws IOException {
		this(new Socket(host, port));
	}

	public PortletSocket(Socket s) throws IOException {
		sock = s;
		dis = new DataInputStream(s.getInputStream());
		dos = new DataOutputStream(s.getOutputStream());
		setValid();
	}

	public void send(byte[] b) throws IOException {
		dos.write(b, 0, b.length);
		dos.flush();
		setValid();
	}

	/** 收满n个字节, 流结束时返回null */
	public byte[] recv(int n) throws IOException {
		byte[] b = new byte[n];
		try {
			dis.readFully(b);
		} catch (EOFException e) {
			return null;
		}
		setValid();
		return b;
	}

	public InputStream getInputStream() {
		return dis;
	}

	public OutputStream getOutputStream() {
		return dos;
	}

	public DataInputStream getDataInputStream() {
		return dis;
	}

	public DataOutputStream getDataOutputStream() {
		return dos;
	}

	public synchronized BufferedReader getReader() {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(dis));
		}
		return reader;
	}

	/** 每次println后自动flush */
	public synchronized PrintWriter getWriter() {
		if (writer == null) {
			writer = new PrintWriter(dos, true);
		}
		return writer;
	}

	public void setTimeout(int sec) throws SocketException {
		sock.setSoTimeout(sec * 1000);
	}

	public void setKeepAlive(boolean on) throws SocketException {
		sock.setKeepAlive(on);
	}

	public Socket getSocket() {
		return sock;
	}

	public void close() {
		try {
			sock.close();
		} catch (IOException e) {
			// 已经断开
		}
	}

	public void setValid() {
		lastValid = System.currentTimeMillis();
	}

	/** 未关闭且最后一次使用距今不到ms毫秒 */
	public boolean checkValid(int ms) {
		return !sock.isClosed() && System.currentTimeMillis() - lastValid < ms;
	}
}
