/*
 * Converts between a flat Map and a one-level XML document, using JDOM for parsing and offering
 * two encoders. decode builds the tree with SAXBuilder, with external entities and DTD loading
 * switched off, and stores each child of the document root under its name with its trimmed text.
 * encode writes that shape by string concatenation, passing values through XmlAny.escape.
 * encode_jdom builds a JDOM tree and lets XMLOutputter write it in pretty format. Neither encoder
 * handles nested keys, and both follow the map's iteration order.
 */
package com.bs.mpsp.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XmlAnyJdom {

  public static final String CRLF = "\r\n";

	/**
	 * 解析XML到MAP
	 * 只处理一级属性（不处理多级的KEY＝A.B.C）
	 * @param p_xml = XML InputStream
	 * @param p_rootName = 根节点名
	 * @return MAP
	 * @throws Exception
	 */
	public Map decode(InputStream p_xml, String p_rootName) throws Exception {

		Map l_map = new Hashtable();

		try {
			SAXBuilder l_sb = new SAXBuilder();
			// 不加载外部实体和外部DTD
			l_sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			l_sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			l_sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The root is taken from the parsed document itself, and its children are read one
			// level deep; getTextTrim keeps only each child's own text, not that of nested
			// elements.
			Document l_doc = l_sb.build(p_xml);
			// 获取根节点tree
			Element l_e = l_doc.getRootElement();
			// 获取当前节点的所有子节点
			List l_childs = l_e.getChildren();
			for (Iterator i = l_childs.iterator(); i.hasNext();) {
				Object l_objch = i.next();
				if (l_objch instanceof Element) {
					Element l_ch = (Element)l_objch;
					
					String l_name = l_ch.getName();
					String l_value = l_ch.getTextTrim();  // 获取文本中的值
					
					// A later child with the same name replaces an earlier one, so repeated
					// elements keep only the last value.
					l_map.put(l_name, l_value);
				}
			}
		}
		catch (JDOMException e) {
			e.printStackTrace();
			// Both catches only print the stack trace and rethrow; any other exception passes
			// straight to the caller through the throws clause.
			throw e;
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw e;
		} 
		
		return l_map;

	}

	/**
	 * 把MAP信息转换为XML BYTE串	
	 * 只处理一级属性（不处理多级的KEY＝A.B.C）
	 * 
	 * @param p_root_name ＝根节点名
	 * @param p_map = MAP信息
	 * @param p_encoding ＝编码集 （GB2312、UTF8）
	 * @return XML串
	 * @throws Exception 
	 */
	public byte[] encode(String p_root_name, Map p_map, String p_encoding) throws Exception {

		StringBuffer l_sb = new StringBuffer();
		l_sb.append("<?xml version=\"1.0\" encoding=\"").append(p_encoding).append("\" ?>");
		l_sb.append(CRLF).append("<").append(p_root_name);

		// Attribute values here use double quotes; decode reads child elements only and never
		// returns them.
		l_sb.append(" import=\"org.w3c.dom\"");
		l_sb.append(" generator=\"XmlAnyJdom.encode()\"");

		l_sb.append(">");

		for (Iterator l_it = p_map.keySet().iterator(); l_it.hasNext();) {
			Object l_name = l_it.next();
			Object l_value = p_map.get(l_name);

			// 单值
			l_sb.append(CRLF).append("\t");
			// Keys are written as tag names without any check, so a key that is not a legal XML
			// name yields output that decode's parser rejects.
			l_sb.append('<').append(l_name).append('>');
			l_sb.append(XmlAny.escape(l_value));
			l_sb.append("</").append(l_name).append('>');
		}

		l_sb.append(CRLF).append("</").append(p_root_name).append(">");

		// getBytes(String) throws UnsupportedEncodingException for an unknown encoding name.
		return l_sb.toString().getBytes(p_encoding);
	}

	/**
	 * 把MAP信息转换为XML BYTE串	
	 * 只处理一级属性（不处理多级的KEY＝A.B.C）
	 * 
	 * @param p_root_name ＝根节点名
	 * @param p_map = MAP信息
	 * @param p_encoding ＝编码集 （GB2312、UTF8）
	 * @return XML串
	 * @throws Exception 
	 */
	public byte[] encode_jdom(String p_root_name, Map p_map, String p_encoding) throws Exception {

		// 创建根节点
		Element l_element = new Element(p_root_name);
		l_element.setAttribute("import", "org.jdom");
		l_element.setAttribute("generator", "XmlAnyJdom.encode_jdom()");

		// 循环添加节点
		for (Iterator l_it = p_map.keySet().iterator(); l_it.hasNext();) {
			Object l_name = l_it.next();
			Object l_value = p_map.get(l_name);

			// JDOM checks the name and throws IllegalNameException for an illegal one; keys and
			// values must be Strings or the casts throw ClassCastException.
			Element l_sub = new Element((String)l_name); // 单值
			l_sub.addContent((String)l_value); // 值
			l_element.addContent(l_sub);
		}

		Document l_doc = new Document(l_element);

		StringWriter l_out = new StringWriter();  // 输出流
			try {
				Format l_format = Format.getPrettyFormat(); // 输出格式
				// The format's encoding sets the name in the XML declaration, and the return line
				// encodes the text with that same name.
				l_format.setEncoding(p_encoding);

				XMLOutputter l_xoutput = new XMLOutputter(l_format); // 输出转换器
				// This path does not call XmlAny.escape; XMLOutputter escapes text content itself
				// as it writes to the StringWriter.
				l_xoutput.output(l_doc, l_out); // 输出

				l_out.flush();
				l_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return l_out.toString().getBytes(p_encoding);
	}

		
	public static void main(String[] args) throws Exception {
		test_xml();
	}

	/**
	 * Round-trips a sample map through encode and decode, then through encode_jdom and decode,
	 * printing each stage. The second license put replaces the first, so a non-ASCII value goes
	 * into the GB2312 output.
	 */
	public static void test_xml() throws Exception {
  
		Map l_map = new Hashtable();
		l_map.put("make", "Toyota");
		l_map.put("make", "Toyota");
		l_map.put("model", "Celica");
		l_map.put("color", "green");
		l_map.put("license", "1ABC234");
		l_map.put("license", "中文");

		String l_name = "car";
		System.out.println("原始 = " + l_map);

		XmlAnyJdom l_xml = new XmlAnyJdom();

		byte[] l_byte = l_xml.encode(l_name, l_map, "GB2312");
		System.out.println("编码 = " + new String(l_byte, "GB2312"));
		
		Map l_decode = l_xml.decode(new ByteArrayInputStream(l_byte), l_name);
		System.out.println("解码 = " + l_decode);

		byte[] l_byte2 = l_xml.encode_jdom(l_name, l_map, "GB2312");
		System.out.println("编码 = " + new String(l_byte2, "GB2312"));

		Map l_decode2 = l_xml.decode(new ByteArrayInputStream(l_byte2), l_name);
		System.out.println("解码 = " + l_decode2);

	}
}
