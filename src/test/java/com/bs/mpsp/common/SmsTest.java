package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bs.portlet.PortletSocket;

import gateway.SmsGateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class SmsTest {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private ServerSocket ss;

	/** starts the gateway stand-in on a free port; what it prints goes to printed */
	private int gateway(final String protocol) throws Exception {
		ss = TestKit.listen();
		final PrintStream out = new PrintStream(printed, true, "UTF-8");
		TestKit.background(() -> {
			SmsGateway.serve(ss, protocol, out);
			return null;
		});
		return ss.getLocalPort();
	}

	@After
	public void stop() throws Exception {
		ss.close();
	}

	/** the lines printed, each without the peer's address */
	private String[] taken() throws Exception {
		String[] lines = new String(printed.toByteArray(), "UTF-8").split("\n");
		String peer = lines[0].substring(0, lines[0].indexOf(' ') + 1);
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].replace(peer, "");
		}
		return lines;
	}

	@Test
	public void sendSM272WritesEachFormatOnOneConnection() throws Exception {
		SendSM272 sm = new SendSM272("127.0.0.1", gateway("line"));
		assertTrue(sm.sendSM("13900001111", SendSM272.FMT_English, "1234测试"));
		sm.sendSM("13900001111", SendSM272.FMT_GBK, "测试", "123");
		sm.sendSM("13900001111", SendSM272.FMT_flash_Unicode, "闪信");
		sm.sendSM("13900001111", SendSM272.FMT_blink_GBK, "闪$烁");
		sm.sendSM("13900001111", SendSM272.FMT_blink_English, "a$b#c");
		sm.setReceiver("13900002222");
		sm.setSender("app");
		sm.sendSM(null, SendSM272.FMT_English, "hi");
		assertArrayEquals(new String[] { // one peer address for all: the connection is reused
				"to=13900001111 fmt=0 text=1234测试 taken",
				"to=13900001111 fmt=8 src=123 text=测试 taken",
				"to=13900001111 fmt=24 text=闪信 taken",
				"to=13900001111 fmt=8 text=闪\u0001烁 taken",
				"to=13900001111 fmt=0 text=a\u0000b\u0001c taken",
				"to=13900002222 fmt=0 text=hi/app taken" }, taken());
	}

	@Test
	public void aNewConnectionClosesTheOldOne() throws Exception {
		int port = gateway("line");
		new SendSM272("127.0.0.1", port).sendSM("13900001111", SendSM272.FMT_English, "a");
		PortletSocket old = SendSM272._sock;
		SendSM272.doConnect("127.0.0.1", port, true);
		assertTrue(old.getSocket().isClosed());
		SendSM272._sock.close();
	}

	@Test
	public void sendSM7777IsTrueOnlyWhenTheGatewayTakesIt() throws Exception {
		SendSM7777 sm = new SendSM7777("127.0.0.1", gateway("xmop"));
		int[] formats = { SendSM7777.FMT_English, SendSM7777.FMT_Unicode, SendSM7777.FMT_GBK, SendSM7777.FMT_flash_Unicode };
		for (int i = 0; i < formats.length; i++) {
			assertTrue(sm.sendSM("13800000000", formats[i], "1234测试"));
		}
		assertFalse(sm.sendSM("not-a-phone", SendSM7777.FMT_English, "x"));
		String printed = new String(this.printed.toByteArray(), "UTF-8");
		for (int i = 0; i < formats.length; i++) {
			assertTrue(printed, printed.contains(" to=13800000000 fmt=" + formats[i] + " text=1234测试 taken\n"));
		}
		assertTrue(printed, printed.contains(" to=not-a-phone fmt=0 text=x refused\n"));
	}
}
