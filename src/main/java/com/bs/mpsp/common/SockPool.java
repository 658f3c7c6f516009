/*
 * Keeps one persistent socket per node ID in a Hashtable stored in PortletContext, alongside a
 * per-node lock object kept in a second context map. getSock reuses a pooled socket that still
 * passes its validity check. Otherwise it resolves the node's address, from the rmi.name.url
 * system property via Name2Host or from the ticklet context property rmi.name.file via NameUri,
 * then connects and stores the result. sendMsg sends through getSock and, on failure, closes the
 * node's socket and retries once on a fresh one. checkSockPool evicts sockets that no longer pass
 * validation.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletContext;
import com.bs.portlet.PortletSocket;
import com.bs.rmi.Name2Host;
import com.bs.rmi.NameUri;
import com.bs.run.TickletUpdate;
import com.bs.utils.UtilLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SockPool {
  private final static UtilLog _log = new UtilLog("SockPool");
  private static String _lockPoolKey= "UHReader.LockPool";
  private static String _sockPoolKey= "UHReader.SockPool";
  /**
   * Creates the pool map on first use; the class-level lock stops two callers from each storing a
   * different map.
   */
  private static synchronized Map sockMap(){
    Object x = PortletContext.getObj(_sockPoolKey);
    if(x == null){
      x = new Hashtable();
      PortletContext.setObj(_sockPoolKey, x);
    }
    
    return (Map)x;
  }
  /** Returns the lock object for the given node
   */
  private static synchronized Object lockFor(String nodeID){
    Object x = PortletContext.getObj(_lockPoolKey);
    Map m;
    if(x == null){
      m = new Hashtable();
      PortletContext.setObj(_lockPoolKey, m);
    } else {
      m = (Map) x;
    }
    synchronized(m){
      x = m.get(nodeID);
      if(x == null){
        m.put(nodeID, nodeID);
        x = m.get(nodeID);
      }
    }
    
    return x;
  }
  /**
   * The explicit connect timeout, in milliseconds, makes an unreachable host fail after that delay
   * instead of the system default.
   */
  private static PortletSocket connect(String host,int port, int timeout)
    throws Exception
  {
    Socket sock = new Socket();
    InetSocketAddress saddr = new InetSocketAddress(host, port);
    sock.connect(saddr, timeout);
    return new PortletSocket(sock);
  }
  /** 
   * @param idleTimeout idle timeout in milliseconds
   */
  public static void checkSockPool(int idleTimeout) throws Exception{
    Map pool= sockMap();
    //1. go through pool
    synchronized(pool){
      Set entrySet = pool.entrySet();
      Iterator it = entrySet.iterator();
      while(it.hasNext()){
        Map.Entry e = (Map.Entry)it.next();
        String k = (String)e.getKey();
        PortletSocket v=(PortletSocket)e.getValue();
        
        if(!v.checkValid(idleTimeout)){
          // The entry is removed through the iterator before close, so no caller can take the
          // socket once it is closed.
          it.remove();
          _log.debug("checkValid("+k+")..."+v);
          v.close();
        }
      }
    }
  }
  public static void closeSock(String nodeID)
    throws Exception
  {
    Map pool = sockMap();
    // Removing first keeps other callers from getting the socket while it closes. An unknown ID
    // does nothing.
    Object v = pool.remove(nodeID);
    if(v == null){
      return;
    }
    PortletSocket sock = (PortletSocket)v;
    sock.close();
  }
  public static PortletSocket getSock(String nodeID, boolean isNewSock)
    throws Exception
  {
    Map pool = sockMap();
    PortletSocket ret = null;
    Object lock = lockFor(nodeID);
    synchronized(lock){
      ret = null;
      Object o = null;
      
      // With isNewSock true, reuse is skipped and a new connection always replaces the pool entry.
      // A cached socket is kept only if checkValid(600000), ten minutes in milliseconds, succeeds.
      if(!isNewSock && (o=pool.get(nodeID))!=null){
        ret = (PortletSocket) o;
        if(ret.checkValid(600000)){
          _log.debug("getSock.1("+nodeID+")..."+ret);
          return ret;
        }
        ret.close();
        ret = null;
        pool.remove(nodeID);
      }
      //create new
      NameUri nameUri = null;
      String propName = "rmi.name.url";
      //格式一. Properties 文件URL方式 
      String propValue = System.getProperty(propName);
      // A non-empty system property takes precedence over the per-node context property.
      if(propValue == null || propValue.length() <= 0){
        //格式二. TickletContext.xml文件方式	注入配置文件名称
        propValue = TickletUpdate.getCtxProperty("rmi.name.file", nodeID);
        // Values shorter than 7 characters are rejected with IllegalArgumentException, which
        // sendMsg rethrows without retrying.
        if(propValue == null || propValue.length()<7){
        	throw new IllegalArgumentException
		        		("配置格式不对，非[XMOP://]开头 "+nodeID+"="+propValue);
        }
        if(propValue != null){
          nameUri = new NameUri(propValue);
        }
      } else {
        _log.debug(propName+" = "+propValue);
        Name2Host n2h = new Name2Host(propValue);
        nameUri = n2h.getUriByNodeID(nodeID);
      }
      _log.debug(nodeID+" => "+nameUri);
      // An unresolved node yields null rather than an exception; both callers in sendMsg turn that
      // into an IOException.
      if(nameUri == null){
        return null;
      }
      // The connect waits up to 10000 ms. The socket is pooled only after connect succeeds, so a
      // failed connect leaves no entry.
      ret = connect(nameUri.host, nameUri.port, 10000);
      ret.setTimeout(30);
      ret.setKeepAlive(true);
      pool.put(nodeID, ret);
      _log.debug("pool.put("+nodeID+")="+ret);
    }
    
    return ret;
  }
  public static void sendMsg(String nodeID, byte data[], int timeout)
    throws Exception
  {
    // getSock synchronizes on this same lock. Java monitors are reentrant, so the nested lock does
    // not block.
    Object lock = lockFor(nodeID);
    PortletSocket ws = null;
    synchronized(lock){
      try{
        ws = getSock(nodeID, false);
        if(ws==null){
        	throw new IOException("getSock("+nodeID+") NULL");
        }
        
        //checkValid(idleTimeout sec)
        boolean isValid = ws.checkValid(timeout*1000);
        if(!isValid){
          ws.close();
          ws = null;
          throw new IOException(nodeID+".checkValid("+timeout+"s) false");
        }
        ws.send(data);
        _log.debug("sendMsg.1("+nodeID+")...ok "+data.length);
      }catch(IllegalArgumentException e){
    	  e.printStackTrace();
    	  _log.warn("sendMsg() "+e);  
    	  throw e;
      }catch(Exception ex){
        _log.warn("sendMsg("+nodeID+"): "+ex+"...reconnect...");
        closeSock(nodeID);
        ws = getSock(nodeID, true);
        if(ws==null){
        	_log.warn("连接失败 getSock()="+nodeID);
        	throw new IOException("getSock("+nodeID+") NULL");
        }
        ws.send(data);
        _log.debug("sendMsg.2("+nodeID+")...ok "+data.length);
      }
    }
  }
}
