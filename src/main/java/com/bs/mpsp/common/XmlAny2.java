/*
 * Converts between a flat Map of strings and a simple XML document whose root holds single-value
 * elements and repeated list elements. decode parses the bytes with DOM and stores the trimmed
 * text of each direct child of the root under its tag name. Each name passed as a list goes to
 * addElementList, which records a count key name$n and one key per field as name$n<i>$field.
 * encode reverses this. Keys without '$' become plain elements, and keys with '$' are grouped by
 * the text before the first '$' and written out as count-many repeated elements.
 */
package com.bs.mpsp.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlAny2 {

  public static final String CRLF = "\r\n";

	/**
	 * 把列表元素放到Map中 
	 *   附加信息：列表个数 和 每一个元素的属性
	 * 
	 * @param p_map ＝需要放置信息的MAP
	 * @param p_elem ＝根元素
	 * @param p_elem_name ＝列表元素名
	 */
	private void addElementList(Map p_map, Element p_elem, String p_elem_name) {

		// getElementsByTagName searches every descendant of p_elem in document order, so
		// same-named elements nested deeper also count toward the list and its numbering.
		NodeList l_node_list = p_elem.getElementsByTagName(p_elem_name);
		int l_node_count = l_node_list.getLength();

		// 放在MAP中的列表名
		String l_prefix_l = p_elem_name + "$n"; // ＝列表个数名
		//把列表的个数也放入MAP中
		p_map.put(l_prefix_l, String.valueOf(l_node_count));

		for (int i = 0; i < l_node_count; i++) {
			// For the element at i=1 named sub this gives sub$n1$, so its child <name> is stored
			// under sub$n1$name.
			String l_prefix_i = p_elem_name + "$n" + i + "$"; // 放在MAP中的
																												// 列表中每一个元素的各个属性

			Node l_node = l_node_list.item(i); // 第i个
			if (l_node instanceof Element) {

				Element l_node_item = (Element) l_node;
				NodeList l_node_item_list = l_node_item.getChildNodes();
				int l_node_item_count = l_node_item_list.getLength();

				for (int j = 0; j < l_node_item_count; j++) {

					Node l_item = l_node_item_list.item(j); // 列表元素下的每一个节点

					if (l_item instanceof Element) {

						// Only child elements that have a first child are stored, using that
						// child's trimmed value; an empty field such as <name/> leaves no key at
						// all.
						Element l_item_e = (Element) l_item;
						//把列表中每一个元素（i）的各个属性（j）放入MAP
						if (l_item_e.getFirstChild() != null)
							p_map.put(l_prefix_i + l_item_e.getTagName(), l_item_e.getFirstChild()
								.getNodeValue().trim());
					}
				}
			}

		}
	}

	/**
	 * 解析XML到MAP
	 * @param p_xml = XML 输入流
	 * @param p_rootName = 根节点名
	 * @param p_noSubNames ＝列表元素名集合
	 * @return MAP
	 */
	public Map decode(InputStream p_xml, String p_rootName, String[] p_noSubNames)
			throws ParserConfigurationException, SAXException, IOException {

		Map l_map = new Hashtable();

		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
		// 不加载外部实体和外部DTD
		l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder l_db = l_dbf.newDocumentBuilder();
		Document l_doc = l_db.parse(p_xml);
		// normalize merges adjacent text nodes, so the first child of a text-only element holds
		// its whole text, which is what getFirstChild() reads below.
		l_doc.normalize();
		NodeList l_xml_root_list = l_doc.getElementsByTagName(p_rootName);
		// The root name must occur in the document; the first match in document order is used, and
		// with none item(0) is null and the next line throws NullPointerException.
		Element l_xml_root = (Element) l_xml_root_list.item(0);
		// Only the root's direct children are scanned here; the fields inside list elements are
		// read by addElementList.
		NodeList l_list = l_xml_root.getChildNodes();

		for (int i = 0; i < l_list.getLength(); i++) {

			Node l_node = l_list.item(i); // 第i个
			if (l_node instanceof Element) {

				Element l_node_e = (Element) l_node;

				String l_item_name = l_node_e.getTagName(); // 元素名

				if (l_node_e.getFirstChild() != null && !Arrays.asList(p_noSubNames).contains(l_item_name)) // 列表元素不是单值
					l_map.put(l_item_name, l_node_e.getFirstChild().getNodeValue().trim()); // 元素值

				// Only the first occurrence of a list name expands the list. With two <sub>
				// children, the first call stores sub$n=2 plus every field, and the second <sub>
				// finds sub$n already present and is skipped.
				for (int k = 0; k < p_noSubNames.length; k++) {
					// 是否列表元素
					if (l_item_name.equals(p_noSubNames[k])
							&& !l_map.containsKey(p_noSubNames[k] + "$n")) {

						addElementList(l_map, l_xml_root, p_noSubNames[k]);
						break;

					}
				}
			}
		}

		return l_map;
	}

	/**
	 * 把MAP信息转换为XML BYTE串	
	 * 
	 * @param p_root_name ＝根节点名
	 * @param p_map = MAP信息
	 * @param p_encoding ＝编码集 （GB2312、UTF8）
	 * @return XML串
	 */
	public byte[] encode(String p_root_name, Map p_map, String p_encoding) {

		StringBuffer l_sb = new StringBuffer();
		// The declared encoding is the same name used at the end to turn the text into bytes, so
		// the declaration matches the byte form.
		l_sb.append("<?xml version=\"1.0\" encoding=\"").append(p_encoding).append("\" ?>");
		l_sb.append(CRLF).append("<").append(p_root_name);

		// These attributes are written on the root only; decode reads child elements and never
		// returns them.
		l_sb.append(" import='org.w3c.dom'");
		l_sb.append(" generator='XmlAny2.encode()'");

		l_sb.append(">");

		// Groups list keys by list name, mapping the text after the first '$' to the value: sub$n
		// becomes n and sub$n0$name becomes n0$name, both under sub.
		Map l_maplist = new Hashtable();

		Set l_set = p_map.entrySet();
		for (Iterator i = l_set.iterator(); i.hasNext(); ) {
			Map.Entry l_entry = (Map.Entry) i.next();
			String l_key = (String) l_entry.getKey();
			Object l_value = l_entry.getValue();
			int l_ix = l_key.indexOf("$");
			// A key with no '$' is written directly under the root, in the order the map's entry
			// set iterates.
			if (l_ix == -1) {

				// 单值
				l_sb.append(CRLF).append("  ");
				l_sb.append('<').append(l_key).append('>');
				l_sb.append(XmlAny.escape(l_value));
				l_sb.append("</").append(l_key).append('>');

			} else {

				// 多值
				String l_name = l_key.substring(0, l_ix);
				Map l_sub = null;
				Object l_mo = l_maplist.get(l_name);
				if (l_mo == null) {
					l_sub = new Hashtable();
					l_maplist.put(l_name, l_sub);
				} else {
					l_sub = (Map) l_mo;
				}
				l_sub.put(l_key.substring(l_ix + 1), l_value);
			}
		}

		// 列表个数
		for (Iterator l_it_field = l_maplist.entrySet().iterator(); l_it_field.hasNext(); ) {


			Map.Entry l_fld_entry = (Map.Entry) l_it_field.next();
			String l_gpName = (String) l_fld_entry.getKey(); // 列表前缀名

			Map l_gpMap = (Map) l_fld_entry.getValue(); // 某个列表所有值
			int l_count = 0;
			// The count comes from sub-key n, that is the original key name$n; a group without it
			// writes nothing, and non-numeric text makes parseInt throw NumberFormatException.
			Object l_oi = l_gpMap.get("n");
			if (l_oi == null) {
				l_count = 0;
			} else {
				l_count = Integer.parseInt((String) l_oi);
			}

			// 列表名
			for (int j = 0; j < l_count; j++) {
				l_sb.append(CRLF).append("  ").append('<').append(l_gpName).append('>');

				// 列表中元素
				Set l_set_sub = l_gpMap.entrySet();
				// Every entry of the group is scanned again for each index j; the count entry n
				// never matches because it contains no '$'.
				for (Iterator m = l_set_sub.iterator(); m.hasNext(); ) {

					Map.Entry l_sub_entry = (Map.Entry) m.next();
					String l_key_sub = (String) l_sub_entry.getKey();
					Object l_value_sub = l_sub_entry.getValue();
					String l_pre_i = "n" + j;
					// The appended '$' keeps index 1 apart from index 10. With j=1, n1$name passes
					// and n10$name fails, and the tag written is the text after n1$, here name.
					if (l_key_sub.startsWith(l_pre_i + "$")) {

						String l_key_sub_sub = l_key_sub.substring(l_pre_i.length() + 1);

						l_sb.append(CRLF).append("    ");
						l_sb.append('<').append(l_key_sub_sub).append('>');
						l_sb.append(XmlAny.escape(l_value_sub));
						l_sb.append("</").append(l_key_sub_sub).append('>');
					}
				}

				l_sb.append(CRLF).append("  ").append("</").append(l_gpName).append('>');
			}
		}

		l_sb.append(CRLF).append("</").append(p_root_name).append(">");

		// Charset.forName throws an unchecked exception for an unknown or illegal charset name.
		return l_sb.toString().getBytes(java.nio.charset.Charset.forName(p_encoding));
	}

	public static void main(String[] args) throws Exception {
		test_xml();
	}

	/**
	 * Encodes a sample map with two list groups, sub and msg, under root car in GB2312, and
	 * decodes the bytes with both names marked as lists. It then encodes the original map a second
	 * time.
	 */
	public static void test_xml() throws Exception {

		Map l_map = new Hashtable();
		l_map.put("make", "Toyota");
		l_map.put("make", "Toyota");
		l_map.put("model", "Celica");
		l_map.put("color", "green");
		l_map.put("url", "http://203.0.113.25/wapportal/Default.aspx?KT_ISDN=13800000000|");
		l_map.put("license", "1ABC234");
		l_map.put("sub$n", "2"); // 数组
		l_map.put("sub$n0$name", "user_a");
		l_map.put("sub$n0$birthdate", "19761104");
		l_map.put("sub$n1$name", "user_b");
		l_map.put("sub$n1$birthdate", "20060101");

		l_map.put("msg$n", "2"); // 数组
		l_map.put("msg$n0$sm", "短信内容2");
		l_map.put("msg$n0$date", "19761104");
		l_map.put("msg$n1$sm", "短信内容2");
		l_map.put("msg$n1$date", "20060101");
		l_map.put("msg$n1$rpt", "need");

		String[] l_nosub = {
			"sub",
			"msg" };

		String l_name = "car";
		System.out.println("原始0 = " + l_map);

		XmlAny2 l_xml = new XmlAny2();

		byte[] l_byte = l_xml.encode(l_name, l_map, "GB2312");
		System.out.println("编码1 = " + new String(l_byte, "GB2312"));

		Map l_decode = l_xml.decode(new ByteArrayInputStream(l_byte), l_name, l_nosub);
		System.out.println("解码1 = " + l_decode);

		byte[] l_byte2 = l_xml.encode(l_name, l_map, "GB2312");
		System.out.println("编码2 = " + new String(l_byte2, "GB2312"));

	}
}
