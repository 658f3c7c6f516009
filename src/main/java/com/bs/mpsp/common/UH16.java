/*
 * Abstract message framing with a 16-byte header followed by an optional body. The header holds a
 * 4-character protocol name, 16-bit ver2, 16-bit mit2, 32-bit len4 and 32-bit memo, which makes
 * 4+2+2+4+4 = 16 bytes. The header fields sit on the instance; the nested HeaderEncoder reads them
 * and HeaderDecoder overwrites them, and each coder is created once and reused. recvBody reads a
 * header from a PortletSocket, checks it, then reads the body that len4 announces. sendBody resets
 * the fields, marks the body as XML and sends the encoded frame. Subclasses must supply dowith.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.UDataInf;
import com.bs.utils.Util;
import com.bs.utils.decoder;
import com.bs.utils.decoderException;
import com.bs.utils.encoder;
import com.bs.utils.encoderException;

import java.io.DataInputStream;
import java.sql.Statement;

/** 可传送Xml字符串的协议体，16字节头：协议名(4),ver2,mit2,len4,memo
 */
abstract public class UH16 implements UDataInf{

	public static final int HLEN    	= 16; //头的长度
	/**
	 * The largest len4 that recvBody accepts, 40960 bytes including the header.
	 */
	public static final int MLEN       	= 1024*40;
	public static final int MIT_BIN    	= 1; // 二进制
	public static final int MIT_XML    	= 128; // xml字符串
	public static final int MIT_DES    	= 256; 	// 高位, DES
	public static final int MIT_3DES    	= 256+512; 	// 高位, 3DES
	public static final int MIT_IDEA    	= 256+512+256; 	// 高位, IDEA
	public static final int MIT_RSA    	= 32768; // 高位, RSA
	public static final int MIT_RSA_DES  = 33536; // 高位, RSA+DES

	private String protocolName;
	public short  ver2;
	public short  mit2;
	public int    len4;
	public int    memo;
	public byte[] body = null;

	/**
	 * The protocol name that decode requires, also written into outgoing headers by reset and
	 * setBody.
	 */
	protected String _protocol;

	private  HeaderEncoder headerEncoder = null;
	private  HeaderDecoder headerDecoder = null;

	static class HeaderEncoder extends encoder{

		private final UH16 owner;

		HeaderEncoder(UH16 uheader)
		{
			owner = uheader;
		}

		public byte[] encode() throws encoderException{

			String field = null;
			try{
				// field records which field is being written, so an encoder failure is rethrown
				// with that field's name added.
				field = "f1.protocol."   ; ascii(owner.protocolName,4);
				field = "f2.ver2."       ; int16(owner.ver2);
				field = "f3.mit2."       ; int16(owner.mit2);
				field = "f4.len4."       ; int32(owner.len4);
				field = "f5.memo."       ; int32(owner.memo);
				// A null body is left out, so the output is the header alone.
				if(owner.body!=null){
					field = "f6.body."  ; binary(owner.body);
				}
			}
			catch(encoderException e){
				if(field==null){
					throw e;
				}
				throw new encoderException(e+field);
			}
			return getBytes();
		}
	}
	static class HeaderDecoder extends decoder{

		private final UH16 owner;

		HeaderDecoder(UH16 header){
			owner = header;
		}

		public void decode() throws decoderException{

			String field = null;
			try{
				// 解码
				field = " f1.protocol.";owner.protocolName=ascii(4);
				field = " f2.ver2.";owner.ver2=(short)int16();
				field = " f3.mit2.";owner.mit2=(short)int16();
				field = " f4.len4.";owner.len4=int32();
				field = " f5.memo.";owner.memo=int32();
				// 校验
				field = " f1.Check...";
				// The name is checked only after all five fields are read, so a rejected header
				// has already overwritten this object's fields.
				if(!owner._protocol.equals(owner.protocolName)){
					throw new decoderException(owner.protocolName + " is NOT excepted " + owner._protocol);
				}
			}
			catch(decoderException e){
				if(field == null){
					throw e;
				}
				else{
					throw new decoderException(e + field);
				}
			}
		}

		public void set(byte[] bytes){

			super.setBytes(bytes);
		}
	}
	public UH16(){
		_protocol = "XMOP";
	}

	public UH16(String prop){
		_protocol = prop;
	}

	public void decode(byte[] bytes) throws decoderException{

		if( headerDecoder == null){
			headerDecoder = new HeaderDecoder(this);
		}
		// The same decoder is reused, and set gives it the new input bytes.
		headerDecoder.set(bytes);
		headerDecoder.decode();
	}
	abstract public byte[] dowith(Statement sql) throws Exception;

	public byte[] encode() throws encoderException{

		if( headerEncoder == null){
			headerEncoder = new HeaderEncoder(this);
		}
		// The reused encoder is reset before each encode.
		headerEncoder.reset();
		return headerEncoder.encode();
	}
	public byte[] encode(byte[] src) throws Exception {

		setBody(src,UH16.MIT_XML);
		return encode();
	}
	public void printData(String hint){

		// Prints the encoder object, which is "null" until encode has been called once.
		System.out.println(hint+"RECEIVED: " + headerEncoder);
	}
	public void printInfo(String tag){

		System.out.println("=== UH16Header.printInfo === "+tag + " ===");
		System.out.println(" UH16Header.protocol= "+ protocolName);
		System.out.println(" UH16Header.ver2    = "+ ver2);
		System.out.println(" UH16Header.mit2    = "+ Util.pi(mit2));
		System.out.println(" UH16Header.len4    = "+ len4);
		System.out.println(" UH16Header.memo    = "+ Util.pi(memo));
		if(body==null) return;
		// A body starting with '<' is taken as XML and printed as text; any other body is printed
		// in hex with its length.
		if(body.length>0 && body[0]=='<'){
			System.out.println(" UH16Header.body    = "+ new String(body));
		}else{
			System.out.println(" UH16Header.body    = "+ Util.px(body)+"..."+body.length);
		}
	}
	/** 先从DataInputStream中读取头，再根据头的内容读取包
	 */
	public byte[] recvBody(PortletSocket sock) throws Exception{

		DataInputStream dis = sock.getDataInputStream();
		byte[] buf = new byte[HLEN];

		dis.readFully(buf);

		// 解码
		decode(buf);
		// len4 counts header plus body, so len4 = 116 reads 100 body bytes.
		if (len4 > MLEN) throw new decoderException("to large length:" + len4);
		// Any len4 of 16 or less means a header-only frame. It returns null and leaves the body
		// field unchanged.
		if (len4 <= HLEN) return null; // 只有头, null说明是Active包

		buf = new byte[len4-HLEN];

		dis.readFully(buf);
		body = buf;

		return body;
	}
	public void reset(){
		protocolName = _protocol;
		ver2 = 0x0313;
		mit2 = (short)0xffff;
		len4 = 0;
		memo = 0;
		body = null;
	}
	public void sendBody(PortletSocket sock,byte[] bytes) throws Exception {

		reset();
		setBody(bytes,MIT_XML);
		sock.send(encode());
	}
	public void setBody(byte[] bytes,int xMit){

		protocolName = _protocol;
		ver2 = 0x0313;
		mit2 = (short)xMit;
		if (bytes != null)
		{
			// len4 includes the header: a 100-byte body gives 116, and a null body gives 0.
			len4 = HLEN + bytes.length;
		}
		else
		{
			len4 = 0;
		}
		body = bytes;
		memo = 0x11119999;
	}
}
