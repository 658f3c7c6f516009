/*
 * Encodes and decodes framed messages made of a 16-byte header and a body. The header holds a
 * magic int, a version short, a type short, a total length int and a check int. The body is either
 * XML, converted to and from a Map by the shared XmlAny2 codec, or raw bytes. Decoding runs
 * decodeHead and then decodeBody on the same stream, collecting header fields as strings in a Map
 * and adding the parsed XML fields or the raw bytes under BODY. Encoding picks the type from flag
 * keys in the Map, builds the whole frame in memory and writes it out at once. RootTag serves both
 * directions, while SubTags is used only for decoding.
 */
package com.bs.mpsp.common;

import com.bs.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * MP Interface的解码和编码
 * 
 * <pre>
 * &lt;reqv&gt;
 *   &lt;msgDetail&gt;
 *       &lt;msgID&gt;&lt;/msgID&gt;
 *       &lt;linkID&gt;&lt;/linkID&gt;
 *       &lt;requestGUID&gt;&lt;/requestGUID&gt;
 *       &lt;sessionID&gt;&lt;/sessionID&gt;
 *       &lt;password&gt;&lt;/password&gt;
 *       &lt;timeStamp&gt;&lt;/timeStamp&gt;
 *       &lt;from&gt;
 *         &lt;mobileID&gt;&lt;/mobileID&gt;
 *       &lt;/from&gt;
 *       &lt;to&gt;
 *         &lt;mobileID&gt;&lt;/mobileID&gt;
 *       &lt;/to&gt;
 *       &lt;content&gt;&lt;/content&gt;
 *       &lt;error&gt;&lt;/error&gt;
 *   &lt;/msgDetail&gt;
 *   &lt;transDetail&gt;
 *       &lt;transTime&gt;&lt;/transTime&gt;
 *       &lt;transType&gt;&lt;/transType&gt;
 *       &lt;transID&gt;&lt;/transID&gt;
 *   &lt;/transDetail&gt;
 *   &lt;sub&gt;&lt;/sub&gt;
 * &lt;/reqv&gt;
 * </pre>
 * 
 */
public class MyParserUH16 extends MyParserAdaptor {
  private static transient Log log = LogFactory.getLog(MyParserUH16.class);
  public final static int XMOP = Util.str2int("XMOP");
  public final static short VERSION = 0x0611;

  /**
   * The five header fields add up to this: 4 + 2 + 2 + 4 + 4 bytes.
   */
  public final static int HLEN = 16; // 包头长度
  /**
   * Upper limit on the total frame length, header included, accepted by decodeHead.
   */
  public final static int MLEN = 40960; // 最大报文

  public final static int MIT_BIN = 0x01;
  public final static int MIT_ACK = 0x02;
  public final static int MIT_ACTIVE = 0x03;
  public final static int MIT_CLOSED = 0x04;

  public final static int MIT_XML = 0x80;
  public final static int MIT_DES = 0x100;
  public final static int MIT_3DES = 0x300;
  public final static int MIT_IDEA = 0x400;
  public final static int MIT_RSA = 0x8000;
  public final static int MIT_RSA_DES = MIT_3DES + MIT_RSA;

  public final static String TRANSDETAIL = "transDetail";
  public final static String MSGDETAIL = "msgDetail";

  /**
   * Tag names passed to the XML decoder as its mustTags; replaceable through set_subTags.
   */
  protected String[] SubTags = { MSGDETAIL, TRANSDETAIL, "sub" };
  protected String RootTag = "MyParserUH16"; // 解码的Tag,编码的root类名

  /**
   * One codec instance shared by every parser and by the static decodeXml and encodeXml.
   */
  private static XmlAny2 xmlCodec = new XmlAny2();

  public MyParserUH16() {
    super();
  }

  /**
   * 解码
   */
  public Object decode(InputStream is) throws Exception {
    return decodeMap(is);
  }

  /**
   * 解码Body
   * 
   * @param is
   * @param map
   * @return
   * @throws Exception
   */
  public Map decodeBody(InputStream is, Map map) throws Exception {
    DataInputStream di = new DataInputStream(is);
    int len = getBodyLen(map);
    int mit = Util.getMapValue(map, "MIT", 0);

    byte[] b = null;
    // With a zero body length b stays null; readFully blocks until all len bytes arrive or throws
    // EOFException if the stream ends early.
    if (len > 0) {
      b = new byte[len];
      di.readFully(b);
    }
    // XML and binary frames require a body, while other types such as ACK store BODY as null.
    if (mit == MIT_XML) {
      if (b == null) {
        throw new RuntimeException("BODY=null");
      }

      if (log.isDebugEnabled()) {
        log.debug("decodeBody() = " + new String(b));
      }
      // Parsed XML fields are merged into the map that already holds the header fields, so an XML
      // field with a header key name replaces it.
      map.putAll(decodeXml(b, RootTag, SubTags));
    } else {
      if (mit == MIT_BIN && b == null) {
        throw new RuntimeException("BODY=null");
      }
      map.put("BODY", b);
    }

    return map;
  }

  /**
   * 解码Head
   */
  public Map decodeHead(InputStream is) throws Exception {
    DataInputStream di = new DataInputStream(is);

    // Field order and widths here must match the writes in encodeMap.
    int xmop = di.readInt();
    short version = di.readShort();
    short type = di.readShort();
    int len = di.readInt(); // 包的总长度(含包头)
    int mac = di.readInt();

    // A wrong magic value or an oversize length aborts decoding, while a mismatched check value
    // only logs a warning and the frame is still used.
    if (xmop != XMOP) {
      throw new RuntimeException("Head[" + Util.pi(xmop) + "]: Not startsWith(XMOP)");
    } else if (len > MLEN) {
      throw new RuntimeException("to large length:" + len);
    } else if (mac != doMac(version, type, len)) {
      log.warn("警告：MAC校验失败");
    }

    Map map = new HashMap();
    // Header values are stored as strings; getBodyLen later reads LEN back from this map.
    map.put("VER", Util.pi(version));
    map.put("MIT", Integer.toString(type));
    map.put("LEN", Integer.toString(len));
    map.put("MAC", Integer.toString(mac));

    // Control types get a Boolean flag key, the same keys encodeMap tests when it picks the type
    // of an outgoing frame.
    switch (type) {
    case MIT_ACK:
      map.put("ACK", Boolean.TRUE);
      break;
    case MIT_ACTIVE:
      map.put("ACTIVE", Boolean.TRUE);
      break;
    case MIT_CLOSED:
      map.put("CLOSED", Boolean.TRUE);
      break;
    }

    return map;
  }

  /**
   * 解码成Map
   */
  public Map decodeMap(InputStream is) throws Exception {
    Map map = decodeHead(is);
    return decodeBody(is, map);
  }

  /**
   * 解码XML
   * @param b
   * @param rootTag
   * @param mustTags
   * @return
   */
  public static Map decodeXml(byte[] b, String rootTag, String[] mustTags) throws ParserConfigurationException,
      SAXException, IOException {
    InputStream is = new ByteArrayInputStream(b);
    try {
      return xmlCodec.decode(is, rootTag, mustTags);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(new String(b));
      throw e;
    }
  }

  /**
   * 计算MAC校验码
   */
  protected int doMac(short version, short type, int len) throws Exception {
    // XOR of the three header fields, each widened to int. Example: version 0x0611, type 0x80 and
    // length 116 (0x74) give 0x06E5.
    return version ^ type ^ len;
  }

  public void encode(Object obj, OutputStream os) throws Exception {
    if (obj instanceof Map) {
      encodeMap((Map) obj, new DataOutputStream(os));
    } else {
      // Objects that are not a Map are logged and nothing is written.
      log.warn("encode(obj,os)...Not " + Map.class);
    }
  }

  /**
   * 编码Map到OutputStream中
   * 
   * @param map
   * @param os
   * @throws Exception
   */
  protected void encodeMap(Map map, DataOutputStream os) throws Exception {
    // Drops the decoded version string from the caller's map, which is changed in place, so it is
    // not passed into encodeXml with the other fields.
    map.remove("VER");

    byte[] body = null;
    int type = 0;
    int len = HLEN;
    int mac = 0;

    // Flag keys are tested in this order, so a map holding both ACK and BIN is sent as an ACK with
    // no body. A map with none of these keys becomes an XML frame, encoded in GB2312 from all its
    // entries.
    if (map.containsKey("ACK")) {
      type = MIT_ACK;
    } else if (map.containsKey("ACTIVE")) {
      type = MIT_ACTIVE;
    } else if (map.containsKey("CLOSED")) {
      type = MIT_CLOSED;
    } else if (map.containsKey("BIN")) {
      type = MIT_BIN;
      body = (byte[]) map.get("BIN");
    } else {
      type = MIT_XML;
      body = encodeXml(map, RootTag, "GB2312");
    }
    if (body != null) {
      // The length counts the header too: a 100-byte body gives 116.
      len += body.length;
    }

    mac = doMac(VERSION, (short) type, len);
    if (log.isDebugEnabled() && body != null) {
      log.debug("encodeMap() = " + new String(body));
    }

    // Building the frame in a byte buffer first lets it reach the target stream in one writeTo
    // call.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);

    dout.writeInt(XMOP);
    dout.writeShort(VERSION);
    dout.writeShort(type);
    dout.writeInt(len);
    dout.writeInt(mac);
    if (body != null) {
      dout.write(body, 0, body.length);
    }

    out.writeTo(os);
    out.flush();
    os.flush();
  }

  /**
   * 编码XML
   * @param map
   * @param rootTag
   * @param encoding
   * @return
   */
  public static byte[] encodeXml(Map map, String rootTag, String encoding) {
    return xmlCodec.encode(rootTag, map, encoding);
  }

  public int getBodyLen(Map map) {
    // Reads LEN with HLEN passed as the default, so a missing LEN yields a body length of 0, and
    // LEN 116 yields 100.
    return Util.getMapValue(map, "LEN", HLEN) - HLEN;
  }

  /**
   * 设定XML的根Tag
   * @param tag
   */
  public void set_rootTag(String tag) {
    // Null or empty tags are ignored and the previous root stays.
    if (tag != null && tag.length() > 0) {
      RootTag = tag;
    }
  }

  /**
   * 设定XML定义的Tag
   * @param tags
   */
  public void set_subTags(String tags) {
    if (tags != null) {
      // The list is split on commas with no trimming, so spaces around commas become part of the
      // tag names.
      SubTags = tags.split(",");
    }
  }

}
