/*
 * Same 16-byte header layout as UH16 (protocol, ver2, mit2, len4, memo), but this is a concrete
 * class with its own nested coders and version 0x0002. Its encoder always writes the body field,
 * and readBody reads through sock.recv instead of a DataInputStream. encBody and decBody return
 * the body unchanged only when the high byte of mit2 is zero; otherwise they throw. main encodes a
 * sample body and decodes the result into the same object.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.UDataInf;
import com.bs.utils.Util;
import com.bs.utils.decoder;
import com.bs.utils.decoderException;
import com.bs.utils.encoder;
import com.bs.utils.encoderException;

import java.io.IOException;
import java.sql.Statement;

public class UH16Header implements UDataInf{

	public static final int HLEN    	= 16; //头的长度
	private final String expectedProtocol;

	public short  ver2;
	public short  mit2;	// 0xff00:EncryptType
	public int    len4;  // 头长度+body长度
	public int    memo;
	public byte[] body = null;
	private  HeaderEncoder headerEncoder = null;
	private  HeaderDecoder headerDecoder = null;

	/**
	 * Set from expectedProtocol before encoding, and overwritten by the received name when
	 * decoding.
	 */
	private String protocolName; // XMOP

	static class HeaderEncoder extends encoder{

		private final UH16Header owner;

		HeaderEncoder(UH16Header uheader)
		{
			owner = uheader;
		}

		public byte[] encode() throws encoderException{

			String field = null;
			try
			{
				field = "f1.protocol."   ; ascii(owner.protocolName,4);
				field = "f2.ver2."       ; int16(owner.ver2);
				field = "f3.mit2."       ; int16(owner.mit2);
				field = "f4.len4."       ; int32(owner.len4);
				field = "f5.memo."       ; int32(owner.memo);
				field = "f6.body."  ; binary(owner.body);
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
	static class HeaderDecoder extends decoder
	{
		private final UH16Header owner;

		HeaderDecoder(UH16Header uheader)
		{
			owner = uheader;
		}
		public void decode() throws decoderException
		{
			String field = null;
			try
			{
				// 解码
				field = " f1.protocol.";owner.protocolName=ascii(4);
				field = " f2.ver2.";owner.ver2=(short)int16();
				field = " f3.mit2.";owner.mit2=(short)int16();
				field = " f4.len4.";owner.len4=int32();
				field = " f5.memo.";owner.memo=int32();
				// 校验
				field = " f1.Check...";
				// The check runs after all fields are read, so a mismatch leaves the received
				// values in the owner.
				if(!owner.expectedProtocol.equals(owner.protocolName))
				{
					throw new decoderException(owner.protocolName + " is NOT excepted " + owner.expectedProtocol);
				}
			}
			catch(decoderException e)
			{
				if(field == null)
				{
					 throw e;
				}
				else
					throw new decoderException(e + field);
			}
		}

		public void set(byte[] bytes)
		{
			super.setBytes(bytes);
		}
	}

	public UH16Header(String prop){
		expectedProtocol = prop;
	}

	public byte[] decBody(byte[] body) throws Exception{
		// Example: mit2 = 0x0082 masks to 0 and the body is returned unchanged. reset's 0xffff
		// masks to 0xff00 and throws.
		int mit = mit2 & 0xff00;
		switch(mit){
		case 0:
			return body;
		}
		throw new Exception("Unknown EncryptType in MIT");
	}
	public void decode(byte[] bytes) throws decoderException{

		if( headerDecoder == null){
			headerDecoder = new HeaderDecoder(this);
		}
		headerDecoder.set(bytes);
		headerDecoder.decode();
	}
	/**	使用时需要重载该实现
	 */
	public byte[] dowith(Statement sql) throws Exception {
		throw new Exception("使用时需要重载该实现");
	}

	public byte[] encBody(byte[] body) throws Exception{
		int mit = mit2 & 0xff00;
		switch(mit){
		case 0:
			return body;
		}
		throw new Exception("Unknown EncryptType in MIT");
	}
	public byte[] encode() throws encoderException{

		if( headerEncoder == null){
			headerEncoder = new HeaderEncoder(this);
		}
		headerEncoder.reset();
		return headerEncoder.encode();
	}

	public static void main(String[] args) {
		try {

			UH16Header xhdr = new UH16Header("XMOP");
			// The body's length is 7, so len4 becomes 23 and the type is 1.
			xhdr.setBody("Request".getBytes(), 1);
			byte[] body = xhdr.encode();

			xhdr.printInfo("编码内容");
			xhdr.printData("编码结果");

			// Decodes the frame just encoded into the same object; only the five header fields are
			// read back.
			xhdr.decode(body);
			xhdr.printData("解码内容");
			xhdr.printInfo("解码结果");

		}catch(encoderException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void printData(String hint){

		System.out.println(hint+"RECEIVED: " + headerEncoder);
	}
	public void printInfo(String tag){

		System.out.println("=== UH16Header.printInfo === "+tag + " ===");
		System.out.println(" UH16Header.protocol= "+ protocolName);
		System.out.println(" UH16Header.ver2    = "+ ver2);
		System.out.println(" UH16Header.mit2    = "+ Util.pi(mit2));
		System.out.println(" UH16Header.len4    = "+ len4);
		System.out.println(" UH16Header.memo    = "+ Util.pi(memo));
	}
	/** 先从socket中读取头，再根据头的内容读取包
	 */
	public byte[] readBody(PortletSocket sock) throws Exception{

		// A null header from recv is turned into an IOException.
		byte[] buf = sock.recv(HLEN);

		if (buf==null){
			throw new IOException("readBody()...null");
		}
		// 解码
		decode(buf);
		// Only the upper bound is checked. len4 = 16 asks recv for zero body bytes.
		if (len4 > UH16.MLEN) throw new decoderException("to large length:" + len4);
		body = null;
		body = sock.recv(len4-HLEN);

		return body;
	}
	public void reset(){
		protocolName = expectedProtocol;
		ver2 = 0x0002;
		mit2 = (short)0xffff;
		len4 = 0;
		memo = 0;
		body = null;
	}
	public void sendBody(PortletSocket sock,byte[] bytes) throws Exception {

		// mit2 0x82 has a zero high byte, so encBody and decBody pass such bodies through.
		setBody(bytes,0x82);
		sock.send(encode());
	}
	public void setBody(byte[] bytes,int xMit){

		protocolName = expectedProtocol;
		ver2 = 0x0002;
		mit2 = (short)xMit;
		// bytes must not be null, since its length is read here.
		len4 = HLEN + bytes.length;
		memo = 0x11119999;
		body = bytes;
	}
}
