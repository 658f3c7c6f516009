/*
 * Sends bytes or a Map to a klogin, with an int second.
 */
package com.bs.mpsp.common;

import java.util.Map;

public interface UHSenderInf {
	void sendMsg(String klogin, byte[] msg, int second) throws Exception;
	void sendXml(String klogin, Map xml, int second) throws Exception;
}
