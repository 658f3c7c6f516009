/*
 * Tests the UH16 reader family. Messages must get past header-only frames, mixed reader types must
 * work together, sends through SockPool to a named node must arrive, and the Ack0 reader must wait
 * for an ACK.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bs.portlet.PortletSocket;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReaderTest {
	/**
	 * Hashtable equality lets each test compare the received map with a fresh copy, record key
	 * included.
	 */
	private static Map msg(String rpid) {
		Map m = new Hashtable();
		m.put("rpid", rpid);
		m.put("msgTo#0", "13900001111");
		return m;
	}

	@Test
	public void readersCarryAMapPastKeepAliveFrames() throws Exception {
		// The last two pairs send with one reader type and receive with another, so their formats
		// must agree.
		XmlReaderInf[][] pairs = { { new UH16Reader(), new UH16Reader() }, { new UH16ReaderD(), new UH16ReaderD() },
				{ new UH16ReaderB(), new UH16ReaderB() }, { new UH16Reader(), new UH16ReaderB() },
				{ new UH16ReaderB(), new UH16ReaderD() } };
		for (XmlReaderInf[] pair : pairs) {
			PortletSocket[] ends = TestKit.pair();
			new UH16ReaderB().sendBody(ends[0], null); // header only, len4 = 16
			new UH16Reader().sendBody(ends[0], null); // header only, len4 = 0
			// The receiver has to skip both header-only frames before it returns this message.
			pair[0].sendXml(ends[0], msg("r1"));
			assertEquals(msg("r1"), pair[1].recvXml(ends[1]));
			ends[0].close();
			ends[1].close();
		}
	}

	@Test
	public void readersSendToANodeThroughThePool() throws Exception {
		try (ServerSocket ss = TestKit.listen()) {
			// Points the pool's node lookup at a one-line file that maps "reader" to this
			// listener.
			System.setProperty("rmi.name.url", TestKit.nodes("reader", ss.getLocalPort()).toURI().toString());
			new UH16Reader().sendXml("reader", msg("a"));
			PortletSocket peer = new PortletSocket(ss.accept());
			UH16Reader in = new UH16Reader();
			assertEquals(msg("a"), in.recvXml(peer));
			// All three messages arrive on the one accepted socket, so the pool uses the same
			// connection for each reader type.
			new UH16ReaderD().sendXml("reader", msg("d"));
			assertEquals(msg("d"), in.recvXml(peer));
			new UH16ReaderB().sendXml("reader", msg("b"));
			assertEquals(msg("b"), in.recvXml(peer));
			// Closes the pooled socket so that later tests connect afresh.
			SockPool.closeSock("reader");
		}
	}

	@Test
	public void ack0AnswersEachMessageWithAHeaderOnlyAck() throws Exception {
		final PortletSocket[] ends = TestKit.pair();
		// The receiving Ack0 reader runs in the background, because sendXml waits for its ACK.
		FutureTask<Map> got = TestKit.background(() -> new UH16ReaderAck0().recvXml(ends[1]));
		new UH16ReaderAck0().sendXml(ends[0], msg("ack"));
		assertEquals(msg("ack"), got.get(5, TimeUnit.SECONDS));

		// This peer answers with a full message instead of the header-only ACK, so the sender must
		// fail.
		FutureTask<Object> answer = TestKit.background(() -> {
			new UH16Reader().recvXml(ends[1]);
			new UH16Reader().sendXml(ends[1], msg("not an ack"));
			return null;
		});
		try {
			new UH16ReaderAck0().sendXml(ends[0], msg("x"));
			fail();
		} catch (IOException e) {
			assertEquals("recvMsg(): not ACK", e.getMessage());
		}
		// Waits for the peer to finish before the sockets are closed.
		answer.get(5, TimeUnit.SECONDS);
		ends[0].close();
		ends[1].close();
	}

	@Test
	public void ack0SendsToANodeThroughThePool() throws Exception {
		try (final ServerSocket ss = TestKit.listen()) {
			System.setProperty("rmi.name.url", TestKit.nodes("ack", ss.getLocalPort()).toURI().toString());
			// Accepting and receiving run in the background, since the pooled Ack0 send blocks
			// until it gets the ACK.
			FutureTask<Map> got = TestKit.background(() -> new UH16ReaderAck0().recvXml(new PortletSocket(ss.accept())));
			new UH16ReaderAck0().sendXml("ack", msg("pooled"));
			assertEquals(msg("pooled"), got.get(5, TimeUnit.SECONDS));
			SockPool.closeSock("ack");
		}
	}
}
