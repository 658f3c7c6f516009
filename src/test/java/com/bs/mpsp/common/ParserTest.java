/*
 * Checks the UH16 parsers' round trips for XML maps, control flags and binary bodies, and that the
 * no-op parser and sender do nothing.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParserTest {
	@Test
	public void uh16ParsersRoundTripXmlBinAndControlFrames() throws Exception {
		MyParserUH16_old parser = new MyParserUH16_old();
		Map m = new HashMap();
		m.put("funCode", "1111");
		Map back = (Map) parser.decode(parser.encode(m));
		assertEquals("1111", back.get("funCode"));
		// decode adds an MIT entry that the map given to encode did not have.
		assertEquals("0x80", back.get("MIT"));

		Map ack = new HashMap();
		ack.put("ACK", Boolean.TRUE);
		// A map holding only ACK comes back as a flag, not as XML fields.
		assertEquals(Boolean.TRUE, ((Map) parser.decode(parser.encode(ack))).get("ACK"));

		Map bin = new HashMap();
		bin.put("BIN", new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((Map) parser.decode(parser.encode(bin))).get("BIN"));
		MyParserUH16 uh16 = new MyParserUH16();
		// MyParserUH16 returns the binary body under BODY, where MyParserUH16_old uses BIN.
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((Map) uh16.decode(uh16.encode(bin))).get("BODY"));
		assertEquals(Boolean.TRUE, ((Map) uh16.decode(uh16.encode(ack))).get("ACK"));
	}

	@Test
	public void noOpPartsDoNothing() throws Exception {
		MyParserAdaptor adaptor = new MyParserAdaptor();
		// The adaptor decodes anything to null and encodes any map to zero bytes.
		assertNull(adaptor.decode(new byte[] { 1 }));
		assertEquals(0, adaptor.encode(new HashMap()).length);
		new UHSenderNull().sendXml("node", new HashMap(), 1);
	}
}
