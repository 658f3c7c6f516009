/*
 * Checks that maps survive a round trip through the flat XML codecs, the list codec, the bank
 * message codec and the mobile codec, using Chinese text and the characters & and < > that must be
 * escaped.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bs.utils.xmlInf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

public class XmlCodecTest {
	private static Map car() {
		Map m = new Hashtable();
		m.put("make", "Toyota");
		m.put("model", "中文");
		m.put("memo", "A&B <C>");
		return m;
	}

	@Test
	public void flatCodecsRoundTrip() throws Exception {
		Map m = car();
		// An empty value must come back as an empty string in the flat codecs.
		m.put("color", "");
		XmlAny any = new XmlAny();
		assertEquals(m, any.decode(new ByteArrayInputStream(any.encode("car", m, "GB2312")), "car"));
		XmlAnyJdom jdom = new XmlAnyJdom();
		assertEquals(m, jdom.decode(new ByteArrayInputStream(jdom.encode("car", m, "GB2312")), "car"));
		byte[] xml = jdom.encode_jdom("car", m, "GB2312");
		// encode_jdom adds a generator attribute, and plain decode still reads the result.
		assertTrue(new String(xml).contains("generator=\"XmlAnyJdom.encode_jdom()\""));
		assertEquals(m, jdom.decode(new ByteArrayInputStream(xml), "car"));
	}

	@Test
	public void listCodecKeepsEachListElement() throws Exception {
		Map m = car();
		// sub$n holds the element count; each field is keyed sub$n<index>$<field>.
		m.put("sub$n", "2");
		m.put("sub$n0$name", "user_a");
		m.put("sub$n1$name", "短信&内容<2>");
		m.put("sub$n1$birthdate", "20060101");
		m.put("sub$n0$birthdate", ""); // an empty field is left out
		XmlAny2 xml = new XmlAny2();
		Map back = xml.decode(new ByteArrayInputStream(xml.encode("car", m, "GB2312")), "car", new String[] { "sub" });
		m.remove("sub$n0$birthdate");
		assertEquals(m, back); // and no "sub" of its own, that would be encoded as one more <sub>
	}

	@Test
	public void bankMessageFromFileBytesAndStream() throws Exception {
		XmlBank bank = new XmlBank();
		// The file name is relative to the working directory the tests run in.
		Map m = bank.decode("XmlBank_msb.xml");
		assertEquals("0100", m.get("fcode"));
		assertEquals("20261210", m.get("dt")); // the top-level dt, not the records'
		// Fields of repeated records come back numbered, as amt#0 and amt#1.
		assertEquals("100.00", m.get("amt#0"));
		assertEquals("50.00", m.get("amt#1"));
		assertEquals(m, bank.decode(new FileInputStream("XmlBank_msb.xml")));

		// The asserts below show tc and mobile written inside <pub> and bin inside <out>.
		m.put("mp.pub", "");
		m.put("tc", "T01");
		m.put("mp.out", "");
		m.put("bin", "00FF");
		m.put("custname", "A&B <C>");
		m.put("pinkey", "K-1234");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured during encode and restored in finally, so the test can check that
		// the pinkey value is never printed.
		System.setOut(new PrintStream(printed));
		byte[] raw;
		try {
			raw = bank.encode(m, "GB2312");
		} finally {
			System.setOut(stdout);
		}
		assertFalse(printed.toString(), printed.toString().contains("K-1234"));
		String xml = new String(raw, "GB2312");
		assertTrue(xml, xml.contains("<pub>\r\n\t\t<tc>T01</tc>\r\n\t\t<mobile>13800000000</mobile>"));
		assertTrue(xml, xml.contains("<out>\r\n\t\t<bin>00FF</bin>"));
		// No <in> element is written.
		assertTrue(xml, !xml.contains("<in>"));
		Map back = bank.decode(raw);
		// Record fields read from the file survive re-encoding, Chinese text included.
		assertEquals("消费", back.get("summ#0"));
		assertEquals("充值", back.get("summ#1"));
		assertEquals("A&B <C>", back.get("custname"));
	}

	@Test
	public void mobileCodecFromFactoryKeepsRecords() throws Exception {
		// Code 130 must give a codec that keeps record fields such as msgTo#0.
		xmlInf xml = xmlFactory.getInstance(130);
		Map m = new Hashtable();
		m.put("msgNum", "2");
		m.put("msgTo#0", "13900001111");
		m.put("msgCon#0", "测试 & <b>");
		// There is no record 1, so encode writes an empty rec for it, which decode turns into no
		// keys; the maps stay equal.
		m.put("msgTo#2", "13900002222");
		Map back = xml.decode(xml.encode(m));
		assertEquals(m, back);
		try {
			// An unknown code throws an exception whose message names it.
			xmlFactory.getInstance(7);
			fail();
		} catch (Exception e) {
			assertEquals("unknown mit2=7", e.getMessage());
		}
	}
}
