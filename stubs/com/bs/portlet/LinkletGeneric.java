// Stand-in for the maker's framework class com.bs.portlet.LinkletGeneric (not to be had): a link to one peer.
package com.bs.portlet;

public abstract class LinkletGeneric {
	protected PortletSocket _sock = null;

	/** 建立_sock; force为true时重新连接 */
	public abstract void doConnect(boolean force) throws Exception;

	/** 发送前处理消息, 缺省原样发送 */
	public byte[] OnWrite(byte[] msg) {
		return msg;
	}
}
