/*
 * Converts between a map and flat XML with one level of child elements under a root. decode parses
 * the input with DOM and refuses any DOCTYPE. It then takes the first element with the given root
 * name and maps each child element's tag to the value of its first child node, or to "" when the
 * child has none. encode writes the XML declaration, the root element with two fixed attributes,
 * and one escaped element per entry, and returns the bytes in the requested charset.
 */
package com.bs.mpsp.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * 简单Xml的编解码: 只处理根元素下一层的元素。
 * </pre>
 * */
public class XmlAny {
  public final static String CRLF = "\r\n";

	/** 把rootTag下一层的元素解析成Map */
	public Map decode(InputStream is, String rootTag) throws Exception {
		// Hashtable: a repeated tag overwrites the earlier one.
		Map xml = new Hashtable();

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Parsing any document that declares a DOCTYPE throws instead of loading a DTD or external
    // entities.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // 不允许DTD/外部实体
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(is);
    // normalize merges adjacent text nodes, so the first child of an element holds its whole text.
    doc.normalize();

    NodeList nl = doc.getElementsByTagName(rootTag);
    // If no element has this name, item(0) is null and the next line throws NullPointerException.
    Element el = (Element) nl.item(0);
    nl = el.getChildNodes();
    for (int i=0; i<nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n instanceof Element) {
        el = (Element) n;
        xml.put(el.getTagName(), el.getFirstChild() == null ? "" : el.getFirstChild().getNodeValue());
      }
    }
    return xml;
	}

	/** Xml结构的编码
	 * <pre>
	RootTag:{$charset}
		<key1>value1</key1>
		<key2>value2</key2>
		</RootTag> */
	public byte[] encode(String rootTag, Map map, String enc) throws Exception {
		StringBuffer sb = new StringBuffer();
	  sb.append("<?xml version=\"1.0\" encoding=\"").append(enc).append("\" ?>");
	  sb.append(CRLF).append("<").append(rootTag);
	  sb.append(" import=\"org.w3c.dom\"");
	  sb.append(" generator=\"XmlAny.encode()\"");
	  sb.append(">");

	  // 加载字段
		for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry en = (Map.Entry) it.next();
			Object key = en.getKey();
			Object val = en.getValue();

			sb.append(CRLF).append("  ");
			sb.append('<').append(key).append('>');
			sb.append(escape(val));
			sb.append("</").append(key).append('>');
		}

		sb.append(CRLF).append("</").append(rootTag).append(">");
		// The same enc is named in the XML declaration, so the parser reads the bytes with it; an
		// unknown charset name throws UnsupportedEncodingException.
		return sb.toString().getBytes(enc);
	}

	/** 值中的 &amp; &lt; &gt; 写成实体, 解码时还原 */
	static String escape(Object val) {
		// & is replaced first so the entities added afterwards are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c".
		return String.valueOf(val).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// XTEST
	public static void main(String[] args) throws Exception {test_xml();}
	public static void test_xml() throws Exception {
		Hashtable map = new Hashtable();
	  map.put("make", "Toyota");
	  // The second put replaces the first; Hashtable iteration order also decides the element
	  // order in the encoded output.
	  map.put("make", "Toyota");
	  map.put("model", "Celica");
	  map.put("color", "green");
	  map.put("url", "http://203.0.113.25/wapportal/Default.aspx?KT_ISDN=13800000000|");
	  map.put("license", "1ABC234");
	  System.out.println("原始 = "+map);

	  XmlAny xml = new XmlAny();
	  byte[] msg = xml.encode("car", map, "GB2312");
	  System.out.println("编码 = "+new String(msg));

	  ByteArrayInputStream bais = new ByteArrayInputStream(msg);
	  Map tmp = xml.decode(bais, "car");
	  System.out.println("解码 = "+tmp);
	}
}
