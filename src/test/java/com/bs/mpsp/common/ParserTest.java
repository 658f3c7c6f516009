package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParserTest {
	@Test
	public void oldUH16ParserRoundTripsXmlAndControlFrames() throws Exception {
		MyParserUH16_old parser = new MyParserUH16_old();
		Map m = new HashMap();
		m.put("funCode", "1111");
		Map back = (Map) parser.decode(parser.encode(m));
		assertEquals("1111", back.get("funCode"));
		assertEquals("0x80", back.get("MIT"));

		Map ack = new HashMap();
		ack.put("ACK", Boolean.TRUE);
		assertEquals(Boolean.TRUE, ((Map) parser.decode(parser.encode(ack))).get("ACK"));

		Map bin = new HashMap();
		bin.put("BIN", new byte[] { 1, 2 });
		try {
			parser.decode(parser.encode(bin)); // as written: a BIN frame with a body is refused
			fail();
		} catch (RuntimeException e) {
			assertEquals("BODY=null", e.getMessage());
		}
	}

	@Test
	public void noOpPartsDoNothing() throws Exception {
		MyParserAdaptor adaptor = new MyParserAdaptor();
		assertNull(adaptor.decode(new byte[] { 1 }));
		assertEquals(0, adaptor.encode(new HashMap()).length);
		new UHSenderNull().sendXml("node", new HashMap(), 1);
	}
}
