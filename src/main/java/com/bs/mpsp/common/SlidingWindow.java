/*
 * Tracks outstanding sequence numbers in a bounded map from each sequence to the time it was
 * added. append holds back callers while the window has _maxSize entries: it first purges entries
 * past the timeout and then waits. remove and timeout free slots and notify one waiting thread, so
 * appenders, removers and the timeout sweep share this object's monitor.
 */
package com.bs.mpsp.common;

import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** sliding window for datagram protocol
 */
public class SlidingWindow {
	private static UtilLog _log= new UtilLog("SlidingWindow");
	private int _maxSize= 16;
	private Map _window= null;
	private String _name= null;
  public SlidingWindow(String name, int maxSize) {
    _name= name;
    setMaxSize(maxSize);
    // Hashtable rejects null keys and values and synchronizes each single call.
    _window= new Hashtable(maxSize);
  }
  private Object newKey(int Seq){
    return new Integer(Seq);
  }
  /** 
 * @param Seq sequence to append, blocks while the window is full
 * @param iMilliSecWait
 * @throws InterruptedException
	 */
	public void append(int Seq, int iMilliSecWait)
    throws InterruptedException{
		append(Seq, iMilliSecWait, 180000);
  }
	/** 
	 * @param Seq:  sequence to append, blocks while the window is full
	 * @param iMilliSecWait
	 * @param iMilliSecTimeout:  default 180000
	 * @throws InterruptedException
	 */
	public void append(int Seq, int iMilliSecWait, int iMilliSecTimeout)
    throws InterruptedException{
	  // Checked outside the monitor; the purge and the wait each take the lock separately.
	  if(_window.size() >= _maxSize){
		  timeout_lock(iMilliSecTimeout);
	  }
	  append_lock(Seq,iMilliSecWait);
  }
  protected synchronized void append_lock(int Seq, int iMilliSecWait)
    throws InterruptedException{
    // Waits only once and then adds the entry even if no slot was freed. For example, with max 4
    // and 4 entries, a 900 ms wait with no remove leaves 5 entries.
    if(_window.size() >= _maxSize){
    	_log.debug(_name+"# wait("+iMilliSecWait+")...C="+_window.size());
      wait(iMilliSecWait);
    	_log.debug(_name+"# wait("+iMilliSecWait+")ok C="+_window.size());
    }
    
    // The insertion time is what timeout_lock measures age against.
    Object v= new Long(System.currentTimeMillis());
    _window.put(newKey(Seq),v);
  }
  public int getWindowSize(){
    return _window.size();
  }
  public static void main(String args[])throws Exception{
    // Window of 4: the fifth append waits 900 ms and still adds, timeout(900) then drops the early
    // entries, and removing 0..9 ignores absent sequences.
    SlidingWindow sw= new SlidingWindow("Test",4);
    System.out.println(sw);
    for(int i= 0;i<5;i++){
      sw.append(i, 900);
      Util.sleepMSec(100);
    }
    System.out.println(sw);
    sw.timeout(900);
    System.out.println(sw);
    for(int i= 5;i<9;i++){
      sw.append(i, 900);
      Util.sleepMSec(100);
    }
    System.out.println(sw);
    for(int i= 0;i<10;i++){
      sw.remove(i);
    }
    System.out.println(sw);
  }
  /** Removes the sequence from the window and wakes one blocked appender
 * @param Seq sequence to remove
	*/
	public void remove(int Seq){
		remove_lock(Seq);
	}
  protected synchronized void remove_lock(int Seq){
	Object v= _window.remove(newKey(Seq));  
	// An unknown sequence returns without notifying anyone.
	if(v==null){
		return;
    }
    if(_window.size() < _maxSize){
      // notify wakes at most one waiting appender.
      notify();
    }
  }
  public void setMaxSize(int iMaxSize) {
    this._maxSize = iMaxSize;
  }
  /** Drops entries older than timeoutMSec and wakes one blocked appender
   */
  public void timeout(int timeoutMSec){
    timeout_lock(timeoutMSec);
  }
  protected synchronized void timeout_lock(int timeoutMSec){
    // Expired keys are collected first and removed after the loop, because removing from the map
    // while iterating its key set would make the iterator fail.
    Iterator it= _window.keySet().iterator();
    long curr= System.currentTimeMillis();
    Vector v= new Vector(_maxSize);
    while(it.hasNext()){
      Object k= it.next();
      Object t= _window.get(k);
      if(t==null){
        continue;
      }
      long time= (Long)t;
      // Strictly greater: with timeoutMSec 900, an entry aged 1000 ms is removed and one aged
      // exactly 900 ms is kept.
      if(curr - time>timeoutMSec){
        v.add(k);
      }
    }
    int len_v= 0;
    if((len_v=v.size())>0){
    	_log.debug("timeout()..."
          +len_v+"/"+_window.size());
      for(int i= 0;i<len_v;i++){
        _window.remove(v.get(i));
      }
    }
    
    // Notifies whenever the window is below max, even if nothing expired.
    if(_window.size() < _maxSize){
      notify();
    }
  }
  public String toString(){
    StringBuffer sb= new StringBuffer();
    sb.append("SlidingWindow.").append(_name);
    sb.append("[").append(_window.size()).append("/").append(_maxSize);
    // The map prints as sequence=timestamp pairs.
    sb.append("] = ").append(_window);
    return sb.toString();
  }
}
