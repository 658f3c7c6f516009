/*
 * Tests SockPool's per-node sockets. Addresses come from a node file given by URL or by path. A
 * socket is reused, replaced after a failed send, closed when idle, and missing for an unknown
 * node. The pool and the system properties are shared, so each test closes the sockets it opened.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Util;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class SockPoolTest {
	private static final byte[] DATA = "data".getBytes();

	@Test
	public void pooledSocketIsReusedAndReconnectedAfterAFailedSend() throws Exception {
		try (ServerSocket ss = TestKit.listen()) {
			System.setProperty("rmi.name.url", TestKit.nodes("pool", ss.getLocalPort()).toURI().toString());
			PortletSocket first = SockPool.getSock("pool", false);
			// A second lookup of the same node gives the same socket.
			assertSame(first, SockPool.getSock("pool", false));
			SockPool.sendMsg("pool", DATA, 60);
			SockPool.sendMsg("pool", DATA, 60); // both sent before the peer reads
			// The connection is accepted only now; the bytes of both sends wait in the socket
			// buffers until then.
			assertArrayEquals("datadata".getBytes(), new PortletSocket(ss.accept()).recv(2 * DATA.length));

			first.getSocket().shutdownOutput(); // the next send on it fails
			// The send fails on the old socket, so the pool reconnects and sends the data again on
			// a new connection.
			SockPool.sendMsg("pool", DATA, 60);
			assertArrayEquals(DATA, new PortletSocket(ss.accept()).recv(DATA.length));
			assertNotSame(first, SockPool.getSock("pool", false));
			SockPool.closeSock("pool");
		}
	}

	@Test
	public void addressFromTheNodeFileWhenNoUrlIsSet() throws Exception {
		try (ServerSocket ss = TestKit.listen()) {
			// With no URL property set, the pool falls back to the file named by rmi.name.file.
			System.clearProperty("rmi.name.url");
			System.setProperty("rmi.name.file", TestKit.nodes("file", ss.getLocalPort()).getPath());
			PortletSocket sock = SockPool.getSock("file", false);
			assertTrue(sock.getSocket().isConnected());
			try {
				// A node missing from a file given by path makes getSock throw
				// IllegalArgumentException. With a URL, an unknown node gives null instead.
				SockPool.getSock("unknown", false);
				fail();
			} catch (IllegalArgumentException e) {
			}
			SockPool.closeSock("file");
			assertFalse(sock.checkValid(60000));
		}
	}

	@Test
	public void idleSocketsAreDroppedAndUnknownNodesGetNone() throws Exception {
		try (ServerSocket ss = TestKit.listen()) {
			System.setProperty("rmi.name.url", TestKit.nodes("idle", ss.getLocalPort()).toURI().toString());
			PortletSocket idle = SockPool.getSock("idle", false);
			Util.sleepMSec(50);
			// After 50 ms without use, a limit of 10 ms closes the socket.
			SockPool.checkSockPool(10);
			assertFalse(idle.checkValid(60000));
			// The closed socket was removed, so the lookup opens a new one.
			assertNotSame(idle, SockPool.getSock("idle", false));
			SockPool.closeSock("idle");

			assertNull(SockPool.getSock("unknown", false));
			try {
				SockPool.sendMsg("unknown", DATA, 60); // nothing sent, and the caller is told
				fail();
			} catch (IOException e) {
				assertEquals("getSock(unknown) NULL", e.getMessage());
			}
		}
	}
}
