package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/** Shared test helpers: ends on 127.0.0.1, a node file, a call in the background, the text a log category writes. */
class TestKit {
	static ServerSocket listen() throws Exception {
		// Port 0 lets the system choose a free port, and the listener is bound to the loopback
		// address only.
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** [0] the connecting end, [1] the accepted end */
	static PortletSocket[] pair() throws Exception {
		// The listener closes after one accept, but both connected ends stay open.
		try (ServerSocket ss = listen()) {
			PortletSocket a = new PortletSocket("127.0.0.1", ss.getLocalPort());
			return new PortletSocket[] { a, new PortletSocket(ss.accept()) };
		}
	}

	static StringWriter capture(String category) {
		StringWriter out = new StringWriter();
		// "%m%n" writes only the message and a line end, so tests can compare plain text.
		Logger.getLogger(category).addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return out;
	}

	/** a properties file of nodeID=XMOP://127.0.0.1:port lines */
	static File nodes(String node, int port) throws Exception {
		File f = File.createTempFile("nodes", ".properties");
		// The file is removed when the JVM exits.
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write(node + "=XMOP://127.0.0.1:" + port + "\n");
		}
		return f;
	}

	static <T> FutureTask<T> background(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		Thread t = new Thread(task);
		// A daemon thread blocked on a socket does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return task;
	}
}
