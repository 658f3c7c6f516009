/*
 * Converts between a flat Map and XML under the root XmlMobile. A plain key becomes a direct child
 * element. A key of the form name#i becomes a field inside the i-th rec element. decode numbers
 * the rec elements in document order. encode writes plain keys at once and holds record fields per
 * record number, then writes the rec blocks in ascending order after every plain element.
 */
package com.bs.mpsp.common;

import com.bs.utils.xmlInf;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <pre>
 * 手机消息的编解码: 根元素XmlMobile
 *   单值: key -> &lt;key&gt;value&lt;/key&gt;
 *   记录: name#i -> 第i个&lt;rec&gt;中的&lt;name&gt;value&lt;/name&gt;
 * </pre>
 */
public class xmlMobile implements xmlInf {

	public static final String CRLF = "\r\n";
	public static final String TAB = "\t";
	public static final String ROOT = "XmlMobile"; // 根节点
	public static final String REC = "rec"; // 记录
	public static final String ENCODING = "UTF-8";

	/**
	 * 解析XML到MAP
	 * @param p_xml = XML
	 * @return MAP
	 * @throws Exception
	 */
	public Map decode(byte[] p_xml) throws Exception {

		// A Hashtable holds no null key or value; getTextContent on an element gives a string,
		// never null.
		Map l_map = new Hashtable();

		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
		// 不加载外部实体和外部DTD
		l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document l_doc = l_dbf.newDocumentBuilder().parse(new ByteArrayInputStream(p_xml));

		// Every rec counts, even an empty one, so a field's index matches the position encode gave
		// its record.
		int l_count = 0; // rec的个数
		for (Node l_node = l_doc.getDocumentElement().getFirstChild(); l_node != null; l_node = l_node.getNextSibling()) {
			if (!(l_node instanceof Element)) {
				continue;
			}
			if (!REC.equals(l_node.getNodeName())) {
				// If an element name repeats, only the last text stays in the map.
				l_map.put(l_node.getNodeName(), l_node.getTextContent());
				continue;
			}
			for (Node l_fld = l_node.getFirstChild(); l_fld != null; l_fld = l_fld.getNextSibling()) {
				if (l_fld instanceof Element) {
					// getTextContent joins the text of nested elements into one value.
					l_map.put(l_fld.getNodeName() + "#" + l_count, l_fld.getTextContent());
				}
			}
			l_count++;
		}

		return l_map;
	}

	public byte[] encode(Map p_map) throws Exception {

		StringBuffer l_sb = new StringBuffer();
		l_sb.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\" ?>");
		l_sb.append(CRLF).append("<").append(ROOT).append(">");

		TreeMap l_recs = new TreeMap(); // 记录号 -> 记录中的域
		for (Iterator i = p_map.entrySet().iterator(); i.hasNext();) {
			Map.Entry l_entry = (Map.Entry) i.next();
			String l_key = (String) l_entry.getKey();
			int l_ix = l_key.indexOf('#');
			StringBuffer l_out = l_sb;
			String l_tab = TAB;
			if (l_ix != -1) {
				// The text after the first '#' must be an integer, so a key such as "a#x" makes
				// Integer.valueOf throw NumberFormatException.
				Integer l_rec = Integer.valueOf(l_key.substring(l_ix + 1));
				l_out = (StringBuffer) l_recs.get(l_rec);
				if (l_out == null) {
					l_out = new StringBuffer();
					l_recs.put(l_rec, l_out);
				}
				l_key = l_key.substring(0, l_ix);
				l_tab = TAB + TAB;
			}
			l_out.append(CRLF).append(l_tab).append('<').append(l_key).append('>');
			l_out.append(XmlAny.escape(l_entry.getValue()));
			l_out.append("</").append(l_key).append('>');
		}

		// 明细记录rec, 记录号连续
		int l_count = l_recs.isEmpty() ? 0 : ((Integer) l_recs.lastKey()).intValue() + 1;
		for (int i = 0; i < l_count; i++) {
			Object l_rec = l_recs.get(Integer.valueOf(i));
			l_sb.append(CRLF).append(TAB).append('<').append(REC).append(">");
			if (l_rec != null) {
				l_sb.append(l_rec);
			}
			l_sb.append(CRLF).append(TAB).append("</").append(REC).append(">");
		}

		l_sb.append(CRLF).append("</").append(ROOT).append(">");
		// The bytes use the same charset that the XML declaration names.
		return l_sb.toString().getBytes(ENCODING);
	}
}
