package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bs.portlet.PortletSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class UH16ReaderAck2Test {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own socket pair, closed in
	 * close().
	 */
	private final PortletSocket[] ends;
	private final UH16ReaderAck2 client = new UH16ReaderAck2();
	private final UH16ReaderAck2 server = new UH16ReaderAck2();

	public UH16ReaderAck2Test() throws Exception {
		ends = TestKit.pair();
	}

	@After
	public void close() {
		ends[0].close();
		ends[1].close();
	}

	private static Map funCode(String code) {
		Map m = new HashMap();
		m.put("funCode", code);
		return m;
	}

	@Test
	public void sendAndRecvGetsTheHandlersResultOrItsFailure() throws Exception {
		// The handler echoes funCode and NeedRES, and it throws for "bad" so that the failure path
		// can be checked.
		XmlReader2HInf handler = in -> {
			if ("bad".equals(in.get("funCode"))) {
				throw new IllegalArgumentException("refused");
			}
			Map out = new HashMap();
			out.put("echo", in.get("funCode") + "/" + in.get("NeedRES"));
			return out;
		};
		FutureTask<Map> served = TestKit.background(() -> server.recv_and_send(ends[1], handler));
		Map res = client.send_and_recv(ends[0], funCode("短信"));
		// NeedRES is "true" on the server side, so send_and_recv added it to the request.
		assertEquals("短信/true", res.get("echo"));
		assertEquals("true", res.get("RES"));
		assertEquals("调用h.handle()成功", res.get("SUCC"));
		// The reply the client gets holds RES as the string "true", while the map the server
		// returns holds Boolean.TRUE.
		assertEquals(Boolean.TRUE, served.get(5, TimeUnit.SECONDS).get("RES"));

		TestKit.background(() -> server.recv_and_send(ends[1], handler));
		res = client.send_and_recv(ends[0], funCode("bad"));
		// The handler's exception, as its toString, comes back under FAIL, and SUCC is then left
		// out.
		assertEquals("java.lang.IllegalArgumentException: refused", res.get("FAIL"));
		assertFalse(res.containsKey("SUCC"));
	}

	@Test
	public void sendWithAckWaitsForTheAck() throws Exception {
		FutureTask<Map> got = TestKit.background(() -> server.recv_with_ack(ends[1]));
		client.send_with_ack(ends[0], funCode("2222"));
		Map in = got.get(5, TimeUnit.SECONDS);
		assertEquals("2222", in.get("funCode"));
		// send_with_ack marks the request with NeedACK "true", and it returns only after the
		// server's ACK.
		assertEquals("true", in.get("NeedACK"));
	}

	@Test
	public void readTimeoutSendsActiveThenKeepsReading() throws Exception {
		// A 1 ms read timeout makes the waiting server send an ACTIVE frame, which is decoded here
		// straight from the stream.
		ends[1].setTimeout(1);
		FutureTask<Map> got = TestKit.background(() -> server.recv_only(ends[1]));
		Map active = (Map) new MyParserUH16().decode(ends[0].getInputStream());
		assertEquals(Boolean.TRUE, active.get("ACTIVE"));
		Map ack = new HashMap();
		ack.put("ACK", Boolean.TRUE);
		client.send_only(ends[0], ack); // the answer to ACTIVE is no message
		// The server goes on reading after the ACK and returns this message.
		client.send_only(ends[0], funCode("3333"));
		assertEquals("3333", got.get(5, TimeUnit.SECONDS).get("funCode"));
	}

	@Test
	public void closedIsAnsweredWithAck() throws Exception {
		Map closed = new HashMap();
		closed.put("CLOSED", Boolean.TRUE);
		client.send_only(ends[0], closed);
		// With a null handler, a CLOSED message is marked NeedACK "closed" and is answered with an
		// ACK, which the client reads next.
		Map in = server.recv_and_send(ends[1], null);
		assertEquals("closed", in.get("NeedACK"));
		assertEquals(Boolean.TRUE, client.recv_only(ends[0]).get("ACK"));
	}
}
