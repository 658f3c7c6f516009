/*
 * Each send has an empty body, so calls return at once without throwing.
 */
package com.bs.mpsp.common;

import java.util.Map;

/** 不做任何发送的空实现 */
public class UHSenderNull implements UHSenderInf {
	public void sendMsg(String klogin, byte[] msg, int second) throws Exception {
	}
	public void sendXml(String klogin, Map xml, int second) throws Exception {
	}
}
