/*
 * Reads and writes framed messages over byte streams. Each frame is a 16-byte big-endian header
 * (marker int, version short, type short, total length int, check int) followed by an optional
 * body. decode goes through decode_map, which checks the header and turns the body into map
 * entries by type, parsing XML bodies with XmlAny2 and SubTags. encode goes through encode_map,
 * which picks the type from the map's keys; both sides compute the check value with encode_mac.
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

public class MyParserUH16_old extends MyParserAdaptor {
  
  private static Log _log=LogFactory.getLog(MyParserUH16.class);

  
  /**
   * +------------------------------+ <br>
   * | XMOP(4字节) | VER(2字节) | MIT(2字节) | 长 度(4字节)|MAC(4字节)| <br>
   * +------------------------------+ <br>
   * | MSG(可选) | <br>
   * +------------------------------+ <br>
   */
  public final static int XMOP = Util.str2int("XMOP"); // 0x584D4F50

  /**
   * Written into every encoded header; decode_map copies whatever version arrives into the map
   * without comparing it to this value.
   */
  public final static short VERSION = 0x0611;

  public final static int HLEN = 16; // 包头长度：4+2+2+4+4

  /**
   * Upper bound on body length (40960 bytes), checked only when decoding.
   */
  public final static int MLEN = 1024 * 40;    // 最大消息体长度！

  /**
   * Type codes for the header's MIT field; decode_map accepts only 1, 2, 3, 4 and 0x80 and throws
   * on any other code.
   */
  public final static int MIT_BIN = 0x01; // 1
  public final static int MIT_ACK = 0x02; // 2
  public final static int MIT_ACTIVE = 0x03; 	// 3
  public final static int MIT_CLOSED = 0x04; 	// 4
  public final static int MIT_XML = 0x80; // 0x80=128
  public final static int MIT_DES = 0x100;
  public final static int MIT_3DES = 0x300; 
  public final static int MIT_IDEA = 0x400; 
  public final static int MIT_RSA = 0x8000;
  public final static int MIT_RSA_DES = 0x8300;
  
  public final static String TRANSDETAIL = "transDetail";
  public final static String MSGDETAIL = "msgDetail";
  /**
   * Element names handed to XmlAny2 when parsing XML bodies; set_subtags replaces the whole array.
   */
  protected String[] SubTags=new String[]{"msgDetail","transDetail","sub"};

  
  
  public MyParserUH16_old() {
  }

  /**
   * Splits a comma-separated list, so "a,b" gives {"a","b"}; a null argument keeps the current
   * tags.
   */
  public void set_subtags(String tags) throws Exception{
	if(tags==null) return;
	SubTags=tags.split(",");
  }
  
  public Object decode(InputStream is) throws Exception {
    return decode_map(new DataInputStream(is));
  }

  /**
   * Parses an XML body into a Map; on failure prints the stack trace and the body decoded with the
   * platform charset, then rethrows.
   */
  public static Map decode_body(byte[] buf,String[] sub_tags) throws ParserConfigurationException, SAXException, IOException {
    XmlAny2 bodyParse = new XmlAny2();
    ByteArrayInputStream bodyStream = new ByteArrayInputStream(buf);
    try{
      return bodyParse.decode(bodyStream, "XmlAny2",sub_tags);
    }catch(Exception e){
    	e.printStackTrace();
        System.err.println(new String(buf));
        throw e;
    }
  }

  /**
   * Reads exactly one frame. The header length counts the 16 header bytes too, so a value of 116
   * yields a 100-byte body. A wrong marker or a body over MLEN throws, but a check-value mismatch
   * only logs a warning. The body is read before the type switch, so the stream stays aligned even
   * for types that ignore it.
   */
  protected Map decode_map(DataInputStream dis) throws Exception {
    int xmop = dis.readInt();
    short ver = dis.readShort();
    short mit = dis.readShort();
    int length = dis.readInt()-HLEN;	// "当前包长"
    int mac = dis.readInt();
    if (xmop != XMOP)
      throw new RuntimeException("Head["+Util.pi(xmop)+"]: Not startsWith(XMOP)");
    if (length > MLEN)
      throw new RuntimeException("to large length:" + length);
    if (mac != encode_mac(ver, mit,length+HLEN)){
    	_log.warn("警告：MAC校验失败");
    }
    Map map = new HashMap();
    map.put("VER", Util.pi(ver)); // 版本
    map.put("MIT", Util.pi(mit)); // 消息类型
    map.put("MAC", Util.pi(mac)); // 校验码
    byte[] body = null; // BODY
    // A length of 16 or less leaves body null, which BIN and XML frames reject.
    if(length>0){
    	body=new byte[length];
    	dis.readFully(body);
    }
    switch (mit) {
    case MIT_BIN: // 纯二进制：单独处理
      if( body == null )
          throw new RuntimeException("BODY=null");
      map.put("BIN", body);
      break;
    case MIT_ACK: // 确认应答
    	map.put("ACK", Boolean.TRUE);
    	break;
    case MIT_ACTIVE: // 激活信息
    	map.put("ACTIVE", Boolean.TRUE);
    	break;
    case MIT_CLOSED: // 关闭
    	map.put("CLOSED", Boolean.TRUE);
    	break;
    case MIT_XML:
        if( body == null ){
            throw new RuntimeException("BODY=null");
          }
        if(_log.isDebugEnabled()){
        	_log.debug("decode_map() = "+new String(body));       	
        }
        // Decoded entries are merged last, so they overwrite VER, MIT or MAC if the body uses
        // those keys.
        Map m=decode_body(body,SubTags);
        map.putAll(m);
    	break;  	  
    default:
      throw new RuntimeException("Unknow MIT:"+mit+"/"+Util.pi(mit));
    }
    return map;
  }

  /**
   * An object that is not a Map is logged and nothing is written.
   */
  public void encode(Object obj, OutputStream os) throws Exception {
    if (!(obj instanceof Map)){
      _log.warn("encode(obj,os)...Not "+Map.class);
      return;
    }
    DataOutputStream dos = new DataOutputStream(os);
    encode_map((Map)obj, dos);
  }

  public static byte[] encode_body(Map map,String version)
  {
    XmlAny2 xml = new XmlAny2();
    return xml.encode("XmlAny2",map,version);
  }

  /**
   * XORs the fields after widening them to int; version 0x0611, type 0x80 and length 116 give
   * 0x06E5.
   */
  protected int encode_mac(short ver,short mit,int len)throws Exception{
	  return ver ^ mit ^ len;
  }

  /**
   * Removes VER from the caller's map. The type is chosen in the order ACK, ACTIVE, CLOSED, BIN,
   * then XML; only the key's presence counts. Without a body the length is 16.
   */
  protected void encode_map(Map map, DataOutputStream dos) throws Exception {
    short ver = VERSION;
    map.remove("VER");
    byte[] body = null;
    int mit=0;
    int mac=0;
    int len = HLEN;
    
    if( map.containsKey("ACK") ){
      mit = MIT_ACK;
    }else
    	if( map.containsKey("ACTIVE") ){
      		mit = MIT_ACTIVE;
    	}else
    		if( map.containsKey("CLOSED") ){
    			mit = MIT_CLOSED;
    		}else
      if( map.containsKey("BIN") ){
        mit = MIT_BIN; // 非标准二进制（包头+BLOB）
        body = (byte[]) map.get("BIN");
      }else{
        // A map without the control keys is sent as an XML body built from all its entries and
        // encoded as GB2312.
        mit = MIT_XML;
        body = encode_body(map,"GB2312");	// GB2312,UTF-8
      }
    if (body != null) {	// 合计完整包长度
       len = HLEN + body.length;
    }
    mac=encode_mac(ver,(short)mit,len);
    if(_log.isDebugEnabled()&&(body != null))
    	_log.debug("encode_map() = "+new String(body));
    // Header and body are assembled in memory and copied to dos in one writeTo call before the
    // flush.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(baos);
    os.writeInt(XMOP); 				// 4字节包头标志
    os.writeShort(ver);
    os.writeShort(mit); 		// 1为二进制
    os.writeInt(len); 			// 包头+BODY
    os.writeInt(mac); 				// MAC
    if (body != null)				// 合并为一个整体
        os.write(body, 0, body.length);
    baos.writeTo(dos);
    dos.flush();
  }

}
