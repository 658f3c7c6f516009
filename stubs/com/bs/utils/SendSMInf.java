// Stand-in for the maker's framework interface com.bs.utils.SendSMInf (not to be had).
package com.bs.utils;

public interface SendSMInf {
	boolean sendSM(String phone, int format, String msg) throws Exception;

	void setReceiver(String receiver);

	void setSender(String sender);

	void setServer(String server);
}
