package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/** Shared test helpers: two connected ends on 127.0.0.1, and the text one log category writes. */
class TestKit {
	static ServerSocket listen() throws Exception {
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** [0] the connecting end, [1] the accepted end */
	static PortletSocket[] pair() throws Exception {
		try (ServerSocket ss = listen()) {
			PortletSocket a = new PortletSocket("127.0.0.1", ss.getLocalPort());
			return new PortletSocket[] { a, new PortletSocket(ss.accept()) };
		}
	}

	static StringWriter capture(String category) {
		StringWriter out = new StringWriter();
		Logger.getLogger(category).addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return out;
	}
}
