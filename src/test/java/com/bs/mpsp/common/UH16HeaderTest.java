/*
 * Tests UH16Header and UH16Reader framing. The header is encoded as bytes, another protocol tag or
 * a short frame is refused, a body goes over a socket, and a length past MLEN is refused.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bs.portlet.PortletSocket;
import com.bs.utils.decoderException;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class UH16HeaderTest {
	@Test
	public void headerEncodesAndDecodesBigEndian() throws Exception {
		UH16Header out = new UH16Header("XMOP");
		out.setBody("Request".getBytes(), 1);
		byte[] frame = out.encode();
		// len4 is 23, the 16 header bytes plus the 7 bytes of "Request", written big-endian. The
		// mit of 1 comes from setBody.
		assertArrayEquals(new byte[] { 'X', 'M', 'O', 'P', 0, 2, 0, 1, 0, 0, 0, 23, 0x11, 0x11, (byte) 0x99, (byte) 0x99,
				'R', 'e', 'q', 'u', 'e', 's', 't' }, frame);
		UH16Header in = new UH16Header("XMOP");
		in.decode(frame);
		assertEquals(23, in.len4);
		assertEquals(1, in.mit2);
		assertEquals(0x11119999, in.memo);

		UH16 uh16 = new UH16Reader();
		frame = uh16.encode("<x/>".getBytes());
		UH16 back = new UH16Reader();
		back.decode(frame);
		assertEquals(UH16.MIT_XML, back.mit2);
		// Trace: 16 header bytes plus the 4 bytes of "<x/>" give a len4 of 20.
		assertEquals(20, back.len4);
	}

	@Test
	public void otherProtocolOrShortFrameIsRefused() throws Exception {
		UH16Header out = new UH16Header("ABCD");
		out.setBody(new byte[0], 1);
		byte[] frame = out.encode();
		// Two bad inputs: a frame tagged ABCD, and the same frame cut to 10 bytes, shorter than a
		// header.
		for (byte[] bad : new byte[][] { frame, Arrays.copyOf(frame, 10) }) {
			try {
				new UH16Header("XMOP").decode(bad);
				fail();
			} catch (decoderException e) {
			}
		}
		try {
			// UH16Reader refuses the ABCD tag as well.
			new UH16Reader().decode(frame);
			fail();
		} catch (decoderException e) {
		}
	}

	@Test
	public void bodyGoesOverASocket() throws Exception {
		PortletSocket[] ends = TestKit.pair();
		new UH16Header("XMOP").sendBody(ends[0], "hello".getBytes());
		UH16Header in = new UH16Header("XMOP");
		assertArrayEquals("hello".getBytes(), in.readBody(ends[1]));
		// sendBody marks the frame with mit2 0x82.
		assertEquals(0x82, in.mit2);
		ends[0].close();
		try {
			// Once the sender is closed, reading gives no header, and readBody throws the
			// IOException below.
			in.readBody(ends[1]);
			fail();
		} catch (IOException e) {
			assertEquals("readBody()...null", e.getMessage());
		}
		ends[1].close();
	}

	@Test
	public void lengthPastMlenIsRefusedBeforeTheBodyIsRead() throws Exception {
		PortletSocket[] ends = TestKit.pair();
		UH16Header big = new UH16Header("XMOP");
		big.setBody(new byte[0], 1);
		big.len4 = UH16.MLEN + 1;
		byte[] header = big.encode();
		// The header is sent twice, once for each reader below. No body follows, so each reader
		// must stop at the length check.
		ends[0].send(header);
		ends[0].send(header);
		ends[0].close();
		try {
			new UH16Reader().recvBody(ends[1]);
			fail();
		} catch (decoderException e) {
			assertEquals("to large length:" + (UH16.MLEN + 1), e.getMessage());
		}
		try {
			new UH16Header("XMOP").readBody(ends[1]);
			fail();
		} catch (decoderException e) {
			assertEquals("to large length:" + (UH16.MLEN + 1), e.getMessage());
		}
		ends[1].close();
	}
}
