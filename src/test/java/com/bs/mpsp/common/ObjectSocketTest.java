/*
 * Tests ObjectSocket over a loopback connection: maps sent both ways, and a map holding a class
 * that the reader will not accept.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ObjectSocketTest {
	@Test(timeout = 10000) // the streams' headers must not wait for each other
	public void twoObjectSocketsExchangeMaps() throws Exception {
		try (final ServerSocket ss = TestKit.listen()) {
			// The peer answers the first map with a copy of it, MEMO changed. It then calls
			// send2recv, which sends its copy first and waits for the client's map, and it returns
			// that map.
			FutureTask<Map> peer = TestKit.background(() -> {
				ObjectSocket in = new ObjectSocket(ss.accept());
				Map req = in.recvMap();
				Map rsp = new Hashtable(req);
				rsp.put("MEMO", "reply to " + req.get("MEMO"));
				in.sendMap(rsp);
				Map second = in.send2recv(new Hashtable(rsp));
				in.close();
				return second;
			});
			// Connecting before accept is fine: the listen backlog completes the connection.
			ObjectSocket out = new ObjectSocket("127.0.0.1", ss.getLocalPort());
			Map req = new Hashtable();
			req.put("MEMO", "请求");
			out.sendMap(req);
			assertEquals("reply to 请求", out.recvMap().get("MEMO"));
			req.put("MEMO", "send2recv"); // the same map, changed, must arrive with its new contents
			// Both sides send before they read. The client gets the peer's copy ("reply to 请求")
			// and the peer gets the client's changed map.
			assertEquals("reply to 请求", out.send2recv(req).get("MEMO"));
			assertEquals("send2recv", peer.get(5, TimeUnit.SECONDS).get("MEMO"));
			out.close();
		}
	}

	@Test(timeout = 10000)
	public void aMapHoldingAnotherTypeIsNotRead() throws Exception {
		try (final ServerSocket ss = TestKit.listen()) {
			TestKit.background(() -> {
				ObjectSocket in = new ObjectSocket(ss.accept());
				Map req = new Hashtable();
				req.put("FILE", new File("x"));
				in.sendMap(req);
				return null;
			});
			ObjectSocket out = new ObjectSocket("127.0.0.1", ss.getLocalPort());
			try {
				out.recvMap();
				fail();
			} catch (InvalidClassException e) {
				assertEquals("java.io.File", e.classname);
			}
			out.close();
		}
	}
}
