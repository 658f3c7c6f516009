/*
 * Tests SlidingWindow's blocking append, its age-based dropping and its capacity, and
 * SlidingLinklet's numbering, window calls and write with a single reconnect.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bs.portlet.PortletSocket;
import com.bs.utils.Util;

import java.net.ServerSocket;

import org.junit.Test;

public class SlidingTest {
	@Test
	public void appendBlocksWhileFullUntilRemoveOrTimeout() throws Exception {
		// A window named "test" with room for two entries.
		final SlidingWindow sw = new SlidingWindow("test", 2);
		sw.append(1, 100);
		sw.append(2, 100);
		TestKit.background(() -> {
			Util.sleepMSec(300);
			sw.remove(1);
			return null;
		});
		long start = System.currentTimeMillis();
		// The window is full, so this append blocks until the background remove of entry 1, about
		// 300 ms later.
		sw.append(3, 5000);
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited, waited >= 250 && waited < 4000);
		// Entries 2 and 3 remain.
		assertEquals(2, sw.getWindowSize());

		Util.sleepMSec(100);
		start = System.currentTimeMillis();
		sw.append(4, 5000, 50); // 2 and 3 are older than 50 ms: dropped, no wait
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Only entry 4 remains once the entries older than 50 ms are dropped.
		assertEquals(1, sw.getWindowSize());
	}

	/** A linklet to one peer on this machine. */
	static class TestLinklet extends SlidingLinklet {
		private final int port;

		TestLinklet(int port) {
			this.port = port;
		}

		/**
		 * Connects only when there is no socket or force is set, so a forced call always opens a
		 * new one.
		 */
		public void doConnect(boolean force) throws Exception {
			if (_sock == null || force) {
				_sock = new PortletSocket("127.0.0.1", port);
			}
		}

		/**
		 * Shutting down output makes the next write on this socket fail.
		 */
		void failNextSend() throws Exception {
			_sock.getSocket().shutdownOutput();
		}
	}

	@Test
	public void linkletNumbersWindowsAndReconnectsOnce() throws Exception {
		try (ServerSocket ss = TestKit.listen()) {
			TestLinklet link = new TestLinklet(ss.getLocalPort());
			// Sequence numbers start at 1 and go up by one on each call.
			assertEquals(1, link.getSequence());
			assertEquals(2, link.getSequence());
			link.sw_init("link", 2);
			link.sw_init("other", 9); // only the first init counts
			link.sw_append(1);
			link.sw_append(2);
			link.sw_remove(1);
			// After removing 1, only entry 2 is in the window.
			assertEquals(1, link.getSendWindow().getWindowSize());
			Util.sleepMSec(20);
			// The sleep of 20 ms makes entry 2 older than 10 ms, so it times out and leaves the
			// window empty.
			link.sw_timeout(10);
			assertTrue(link.sw_toString(), link.sw_toString().startsWith("SlidingWindow.link[0/2]"));

			// No connection is made until the first write.
			link.doWriting("one".getBytes());
			assertArrayEquals("one".getBytes(), new PortletSocket(ss.accept()).recv(3));
			link.failNextSend();
			// The failed write leads to one new connection, and "two" is sent on the connection
			// that ss then accepts.
			link.doWriting("two".getBytes());
			assertArrayEquals("two".getBytes(), new PortletSocket(ss.accept()).recv(3));
		}
	}
}
