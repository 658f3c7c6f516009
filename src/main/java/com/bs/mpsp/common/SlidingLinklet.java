/*
 * Adds a send window and retrying socket writes to a linklet. doWriting passes the message through
 * OnWrite and sends it, reconnecting and resending once if the first send throws. The sw_ methods
 * delegate to one SlidingWindow that sw_init creates, so sw_init must run first because SendWindow
 * starts null.
 */
package com.bs.mpsp.common;

import com.bs.portlet.LinkletGeneric;
import com.bs.utils.UtilLog;

public abstract class SlidingLinklet extends LinkletGeneric {
	private static UtilLog _log= new UtilLog("SlidingLinklet");
	/**
	 * Static, so every instance of every subclass shares this one object through getLockObject.
	 */
	protected static Object _lock= new Object();
	protected int Sequence= 1;
	protected String LinkletName= null;//自定义 名字
	protected SlidingWindow SendWindow= null;
	public int getSequence(){
		// Returns the current value and then increments it, so the first call gives 1 unless
		// setSequence changed it.
		return Sequence++;
	}
	public void doWriting(byte[] msg)throws Exception{
		doConnect(false);
		msg= OnWrite(msg);
		try{
			super._sock.send(msg);
			_log.debug("W1: "+super._sock+"..."+msg.length);
		}catch(Exception ex){
			// The same transformed message is sent again, and a second failure propagates to the
			// caller.
			doConnect(true);
			super._sock.send(msg);
			_log.debug("W2: "+super._sock+"..."+msg.length);
		}
	}
	public Object getLockObject(){
		return _lock;
	}
	public SlidingWindow getSendWindow(){
		return SendWindow;
	}
	public void setSequence(int Seq){
		Sequence= Seq;
	}
	public void sw_append(int Seq)throws Exception{
		// Waits at most 1000 ms for room; if the window is full, entries older than 180000 ms are
		// dropped first.
		SendWindow.append(Seq, 1000, 180000);
	}
	public void sw_init(String linkletName,int maxSendWindow){
		// Only the first call takes effect; later calls keep the existing name and window.
		if(LinkletName!=null){
			return ;
		}
		
		LinkletName= linkletName;
		SendWindow= new SlidingWindow(linkletName,maxSendWindow);
	}
	public void sw_remove(int Seq)throws Exception{
		SendWindow.remove(Seq);
	}
	public void sw_timeout(int timeoutMSec)throws Exception{
		SendWindow.timeout(timeoutMSec);
	}
	public String sw_toString(){
		return SendWindow.toString();
	}
	public String toString(){
		return super.toString();
	}
}
