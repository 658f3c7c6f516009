/*
 * Encodes and decodes a fixed-schema XML message rooted at <mp>, converting between its elements
 * and a flat Map of strings. MP_FIELDS lists single values under the root. REC_FIELDS lists fields
 * of repeated <rec> records, stored as name#index. PUB_FIELDS, IN_FIELDS and OUT_FIELDS fill the
 * optional pub, in and out sections that encode writes. decode reads root and rec fields only.
 * encode writes root fields in table order, then recnum-many rec blocks, then each section whose
 * mp.<name> marker key is present.
 */
package com.bs.mpsp.common;

import com.bs.utils.Util;
import com.bs.utils.xmlInf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlBank implements xmlInf {

	public static final String CRLF = "\r\n";
	public static final String TAB = "\t";

	/**
	 * Tag names below double as map keys: a root field's value is stored under its bare tag name,
	 * such as amt.
	 */
	public static final String MP = "mp"; // 根节点
	public static final String PUB = "pub";
	public static final String IN = "in";
	public static final String OUT = "out";

	// 根节点下单值
	public static final String FCODE = "fcode"; // 功能号
	public static final String RCODE = "rcode"; // 返回码
	public static final String MEMO = "memo"; // 备注（提示信息）
	public static final String TRACE = "trace";
	public static final String BTrace = "btrace";
	public static final String CONFIRMSEQ = "oldtrace"; // 原交易流水
	public static final String DT = "dt"; // 交易日期
	public static final String TM = "tm"; // 交易时间
	public static final String MOBILENO = "mobile"; // 手机号
	public static final String ACCOUNTTYPE = "accounttype";
	public static final String BANKACCOUNT = "account"; // 帐号
	public static final String EXPIREDDATE = "expireddate";
	public static final String DAYPAYLTD = "daypayltd";
	public static final String TIMEPAYLTD = "timepayltd";
	public static final String REGPOINTTAG = "regpointtag";
	public static final String CUSTNAME = "custname";
	public static final String CARDTYPE = "cardtype";
	public static final String CARDID = "cardid";
	public static final String SALEDEPID = "saledepid";
	public static final String OPID = "opid";
	public static final String MTYPE = "mtype";
	public static final String AMT = "amt"; // 交易金额
	public static final String MSGCON = "msgcon";
	public static final String MERID = "merid"; // 商户ID
	public static final String MOBILESPID = "spid";
	public static final String MOBILEPOSID = "posid";
	public static final String DESTID = "destid";
	public static final String AREA = "area";
	public static final String BALANCE = "curbal"; // 当前结存
	public static final String MAXCASH = "valbal"; // 可取现
	public static final String MERNAME = "merName";
	public static final String LINKMAN = "linkMan";
	public static final String LINKMANTEL = "linkManTel";
	public static final String LINKMANFAX = "linkManFax";
	public static final String MAILADDR = "mailAddr"; // 联络人邮件
	public static final String PINKEY = "pinkey"; // 密钥
	public static final String MACKEY = "mackey"; // 密钥
	public static final String SALECODE = "salecode";
	public static final String BUYCODE = "buycode";
	public static final String ACCDT = "accdt"; // 记帐日期
	public static final String COUNT = "count"; // 交易笔数
	public static final String STARTDT = "startdt"; // 新起日期
	public static final String ENDDT = "enddt"; // 结束日期
	public static final String RATE = "rate"; // 比率文件标识
	public static final String RECNUM = "recnum"; // 明细数
	public static final String CURTYPE = "curtype";

	public static final String BDATE = "bdate"; // 原始交易日期
	public static final String CHGBUYPRICE = "chgbuyprice"; // 汇率文件修改指令
	public static final String CHGSALEPRICE = "chgsaleprice"; // 汇率文件修改指令
	public static final String CURBUYPRICE = "curbuyprice";
	public static final String CURSALEPRICE = "cursaleprice";
	public static final String CONVERTTAG = "converttag";
	public static final String DOLLARPRICE = "dollarprice";

	// 域值名
	private static String[] MP_FIELDS = {
			FCODE, TRACE, DT, TM, RCODE, MTYPE, CURTYPE, MOBILENO, ACCOUNTTYPE,
			BANKACCOUNT, EXPIREDDATE, DAYPAYLTD, TIMEPAYLTD, REGPOINTTAG, CUSTNAME,
			CARDTYPE, CARDID, SALEDEPID, OPID, CONFIRMSEQ, AMT, MSGCON,
			BALANCE, MAXCASH,PINKEY,MACKEY, SALECODE, BUYCODE, COUNT, RATE, BTrace, BDATE, MEMO,
			AREA, MERID, MOBILEPOSID, MOBILESPID, MERNAME, LINKMAN, LINKMANTEL, 
			LINKMANFAX, MAILADDR,DESTID,RECNUM,ACCDT,STARTDT,ENDDT, 
			CONVERTTAG, CHGBUYPRICE,CHGSALEPRICE, CURBUYPRICE, CURSALEPRICE, DOLLARPRICE
	};

	/**
	 * Each <rec> is a detail record whose fields appear in the map as name#index with a zero-based
	 * index, such as amt#0.
	 */
	public static final String REC = "rec"; // 记录
	public static final String SUMM = "summ";
	public static final String SORT = "sort";
	public static final String TERM = "term";
	
	// 记录中域名
	private static String[] REC_FIELDS = {
		DT, TM, SUMM, TRACE, MOBILENO, AMT, CURTYPE, SORT, TERM, RATE
	};

	public static final String TC = "tc";
	public static final String SERNO = "serno";
	public static final String FR = "fr";
	public static final String TID = "tid";
	public static final String AMOUNT = "amount";
	public static final String RTN = "rtn"; // 交易结果

	/**
	 * Children of the optional pub section. encode looks them up under bare names, so mobile and
	 * dt come from the same entries as the root-level fields.
	 */
	private static String[] PUB_FIELDS = {
		TC, MOBILENO, SERNO, DT, FR, TID, AMOUNT, RTN
	};

	/**
	 * bin is the only child of both the in and out sections, and each is filled from the single
	 * map key bin.
	 */
	public static final String BIN = "bin";
	// 接收数据
	private static String[] IN_FIELDS = {
		BIN
	};

	// 发送数据
	private static String[] OUT_FIELDS = {
		BIN
	};

	/**
	 * 解析XML到MAP
	 * @param p_xml = XML InputStream
	 * @return MAP
	 * @throws Exception
	 */
	public Map decode(InputStream p_xml) throws Exception {

		Map l_map = new Hashtable();

		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
		// 不加载外部实体和外部DTD
		l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder l_db = l_dbf.newDocumentBuilder();
		Document l_doc = l_db.parse(p_xml);
		l_doc.normalize();

		// 根节点
		NodeList l_mpnodes = l_doc.getElementsByTagName(MP);
		// The first <mp> in the document is used; with none, item(0) is null and the loop below
		// throws NullPointerException.
		Element l_mp = (Element) l_mpnodes.item(0);

		// 根节点下面字段
		for (int i = 0; i < MP_FIELDS.length; i++) {
			// getElementsByTagName searches all descendants, so a name also used inside <rec>,
			// such as dt, mobile or amt, finds those copies too.
			NodeList l_nodes = l_mp.getElementsByTagName(MP_FIELDS[i]);
			int l_k = 0; // rec中的同名域不是根节点下的域
			while (l_k < l_nodes.getLength() && REC.equals(l_nodes.item(l_k).getParentNode().getNodeName())) l_k++;
			// An absent field leaves no key, while a present but empty one is stored as an empty
			// string, so the two cases stay distinguishable.
			if (l_k < l_nodes.getLength()) {

				Node l_node = l_nodes.item(l_k).getFirstChild();
				if (l_node != null) {
					l_map.put(MP_FIELDS[i], l_node.getNodeValue().trim());
				}
				else {
					l_map.put(MP_FIELDS[i], "");
				}
			}
		}

		// 取rec节点
		NodeList l_nodes = l_mp.getElementsByTagName(REC);
		// The number of <rec> elements is not stored; encode later takes its record count from the
		// decoded recnum field.
		int l_count = l_nodes.getLength();

		for (int i = 0; i < l_count; i++) {
			// Records are numbered by position among all <rec> descendants, from 0, so the second
			// record's amount lands under amt#1.
			Element l_item = (Element) l_nodes.item(i);

			for (int j = 0; j < REC_FIELDS.length; j++) {
				// Only the first match for each field within a record is kept, and it may sit
				// deeper than the record's direct children.
				NodeList l_fld = l_item.getElementsByTagName(REC_FIELDS[j]);
				if (l_fld.getLength() > 0) {

					Node l_node = l_fld.item(0).getFirstChild();
					if (l_node != null) {
						l_map.put(REC_FIELDS[j] + "#" + i, l_node.getNodeValue().trim());
					}
					else {
						l_map.put(REC_FIELDS[j] + "#" + i, "");
					}
				}
			}
		}

		return l_map;
	}

	/**
	 * Reads the named file's bytes through Util.readBinary and parses them as an in-memory stream.
	 */
	public Map decode(String p_fname) throws Exception {
		byte[] l_xml = Util.readBinary(p_fname);
		return decode(new ByteArrayInputStream(l_xml));
	}

	public Map decode(byte[] p_xml) throws Exception {
		return decode(new ByteArrayInputStream(p_xml));
	}

	/**
	 * Returns p_map unchanged.
	 */
	public Map dowith(Map p_map, Statement p_stmt) throws Exception
	{
		return p_map;
	}
	
	public byte[] encode(Map p_map) throws Exception {
		// Uses the JVM's file.encoding system property both for the XML declaration and for
		// getBytes.
		return encode(p_map, System.getProperty("file.encoding"));
	}

	public byte[] encode(Map p_map, String p_encoding) throws Exception {

		StringBuffer l_sb = new StringBuffer();
		l_sb.append("<?xml version=\"1.0\" encoding=\"").append(p_encoding).append("\" ?>");
		l_sb.append(CRLF).append("<").append(MP).append(">");

		Object l_oval = null;
		int l_count = 0;
		try {
			// The record count comes from recnum. A missing key, a non-String value or non-numeric
			// text all land in the catch and give zero records. Otherwise recnum 2 writes rec
			// blocks 0 and 1 from keys such as dt#0 and dt#1.
			l_count = Integer.parseInt((String) p_map.get("recnum"));
		}
		catch (Exception e) {
			l_count = 0;
		}

		// 根节点下域值（不含rec）
		for (int i = 0; i < MP_FIELDS.length; i++) {

			// Root fields are written in MP_FIELDS order and only when their key exists, so
			// element order is fixed whatever the map's ordering; values must be Strings.
			l_oval = p_map.get(MP_FIELDS[i]);
			if (l_oval != null) {

				l_sb.append(CRLF).append(TAB);
				l_sb.append('<').append(MP_FIELDS[i]).append('>');
				l_sb.append(XmlAny.escape((String) l_oval));
				l_sb.append("</").append(MP_FIELDS[i]).append('>');
			}
		}

		// 明细记录rec
		for (int i = 0; i < l_count; i++) {

			l_sb.append(CRLF).append(TAB).append('<').append(REC).append(">");

			for (int j = 0; j < REC_FIELDS.length; j++) {

				// A record field is written only if name#i exists, so an index with no keys still
				// produces an empty <rec> element.
				l_oval = p_map.get(REC_FIELDS[j] + "#" + i);
				if (l_oval != null) {

					l_sb.append(CRLF).append("\t\t").append('<').append(REC_FIELDS[j]).append('>');
					l_sb.append(XmlAny.escape((String) l_oval));
					l_sb.append("</").append(REC_FIELDS[j]).append('>');
				}
			}

			l_sb.append(CRLF).append("\t").append("</").append(REC).append(">");
		}

		// pub
		l_oval = p_map.get(MP + "." + PUB);
		// The key mp.pub acts only as a switch: any non-null value opens the pub section, and that
		// value itself is never written.
		if (l_oval != null) {

			l_sb.append(CRLF).append("\t").append('<').append(PUB).append(">");

			for (int j = 0; j < PUB_FIELDS.length; j++) {
				// Section fields are looked up by bare name, so a map holding mobile writes it
				// both at the root and inside pub when the section is on.
				l_oval = p_map.get(PUB_FIELDS[j]);
				if (l_oval != null) {
					l_sb.append(CRLF).append("\t\t").append('<').append(PUB_FIELDS[j]).append('>');
					l_sb.append(XmlAny.escape((String) l_oval));
					l_sb.append("</").append(PUB_FIELDS[j]).append('>');
				}
			}

			l_sb.append(CRLF).append("\t").append("</").append(PUB).append(">");
		}

		// in
		l_oval = p_map.get(MP + "." + IN);
		// The in section and, below, the out section follow the same pattern, switched on by mp.in
		// or mp.out and each filled from the same bin key.
		if (l_oval != null) {

			l_sb.append(CRLF).append("\t").append('<').append(IN).append(">");

			for (int j = 0; j < IN_FIELDS.length; j++) {
				l_oval = p_map.get(IN_FIELDS[j]);
				if (l_oval != null) {
					l_sb.append(CRLF).append("\t\t").append('<').append(IN_FIELDS[j]).append('>');
					l_sb.append(XmlAny.escape((String) l_oval));
					l_sb.append("</").append(IN_FIELDS[j]).append('>');
				}
			}

			l_sb.append(CRLF).append("\t").append("</").append(IN).append(">");
		}

		// out
		l_oval = p_map.get(MP + "." + OUT);
		if (l_oval != null) {

			l_sb.append(CRLF).append("\t").append('<').append(OUT).append(">");

			for (int j = 0; j < OUT_FIELDS.length; j++) {
				l_oval = p_map.get(OUT_FIELDS[j]);
				if (l_oval != null) {
					l_sb.append(CRLF).append("\t\t").append('<').append(OUT_FIELDS[j]).append('>');
					l_sb.append(XmlAny.escape((String) l_oval));
					l_sb.append("</").append(OUT_FIELDS[j]).append('>');
				}
			}

			l_sb.append(CRLF).append("\t").append("</").append(OUT).append(">");
		}

		l_sb.append(CRLF).append("</").append(MP).append(">");

		System.out.println("- XmlBank编码：" + l_sb.length() + "字符"); // 报文中有密钥和客户资料, 不打印
		// The bytes use the same encoding name as the declaration; an unknown name raises
		// UnsupportedEncodingException.
		return l_sb.toString().getBytes(p_encoding);
	}

	/**
	 * Decodes a file resolved against the working directory, prints every entry, sets fcode to
	 * 0200 and re-encodes under the default encoding.
	 */
	public static void main(String[] args) throws Exception {

		XmlBank l_xml = new XmlBank();
		Map l_map = l_xml.decode("XmlBank_msb.xml");
		l_xml.printInfo("解析", l_map);

        System.out.println(l_map);
		l_map.put("fcode","0200");
		byte[] l_filexml = l_xml.encode(l_map);
		System.out.println("重新编码：" + new String(l_filexml));
	}
	public void printInfo(String p_info) {
		System.out.println("-----" + p_info + "-----" + "NULL");
	}
	/**
	 * Prints one key = value line per entry in the map's iteration order; keys must be Strings for
	 * the cast.
	 */
	public void printInfo(String p_info, Map p_map) {
		System.out.println("-----" + p_info + "-----");
		for (Iterator i = p_map.keySet().iterator(); i.hasNext();) {
			String l_key = (String) i.next();
			Object l_value = p_map.get(l_key);
			System.out.println(l_key + "\t= " + l_value);
		}
	}
}
