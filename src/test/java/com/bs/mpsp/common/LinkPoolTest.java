/*
 * Runs one named link through LinkPool's whole life: replaced, looked up, written to and deleted.
 * Each step uses a socket pair from TestKit.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bs.portlet.PortletSocket;

import org.junit.Test;

public class LinkPoolTest {
	@Test
	public void namedLinksAreReplacedSentToAndDeleted() throws Exception {
		PortletSocket[] old = TestKit.pair();
		PortletSocket[] ends = TestKit.pair();
		LinkPool.addLink("link", old[0]);
		// Adding a link under a name that is in use closes the socket it replaces.
		LinkPool.addLink("link", ends[0]);
		assertFalse(old[0].checkValid(60000)); // the replaced link is closed
		assertSame(ends[0], LinkPool.getLink("link"));

		LinkPool.send2Link("link", "bytes".getBytes());
		assertArrayEquals("bytes".getBytes(), ends[1].recv(5));

		LinkPool.delLink("link");
		assertFalse(ends[0].checkValid(60000));
		// Pass 0 tries getLink and pass 1 tries send2Link. After delLink, each must throw
		// MpspException with the name in its message.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0) {
					LinkPool.getLink("link");
				} else {
					LinkPool.send2Link("link", new byte[1]);
				}
				fail();
			} catch (MpspException e) {
				assertTrue(e.getMessage().contains("link"));
			}
		}
	}
}
