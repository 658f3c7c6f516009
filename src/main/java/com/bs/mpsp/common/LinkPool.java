/*
 * Keeps one socket per key in a shared static table, closes any socket that is replaced or
 * removed, and writes raw bytes to the socket found for a key.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;
import com.bs.utils.UtilLog;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Map;

public class LinkPool {
  private static UtilLog log = new UtilLog("LinkPool");
  protected static Map _links = new Hashtable();

  public LinkPool() {
  }

  public static void addLink(String key, PortletSocket portletSocket) {
    Object last = null;
    synchronized (_links) {
      // 先关闭以前的连接
      last = _links.put(key, portletSocket);
      log.debug("addLink(" + key + ")= " + _links);
    }

    // The displaced socket is closed after the map lock is released, so the close does not hold up
    // other table operations.
    if (last != null) {
      portletSocket = (PortletSocket) last;
      portletSocket.close();
    }
  }

  public static void delLink(String key) {
    Object last = null;
    synchronized (_links) {
      last = _links.remove(key);
      log.debug("delLink(" + key + ")= " + _links);
    }

    if (last != null) {
      PortletSocket portletSocket = (PortletSocket) last;
      portletSocket.close();
    }
  }

  public static PortletSocket getLink(String key) throws MpspException {
    Object link = _links.get(key);
    if (link == null) {
      throw new MpspException("链路" + key + "尚未登录");
    }

    return (PortletSocket) link;
  }

  /**
   * Returns the live table itself, so callers see and can change the shared entries.
   */
  public static Map getLinks() {
    return _links;
  }

  public static String getLinksToString() {
    return _links.toString();
  }

  public static void send2Link(String key, byte[] bi) throws Exception {
    PortletSocket conn = null;

    synchronized (_links) {
      try {
        conn = getLink(key);
      } catch (MpspException e) {
        log.warn("getLink(" + key + ") = null");
        log.warn(e.toString());
        throw e;
      }
    }

    // Locking the socket keeps two sends to the same key from interleaving their bytes. A missing
    // key has already thrown MpspException.
    synchronized (conn) {
      DataOutputStream dos = conn.getDataOutputStream();
      dos.write(bi, 0, bi.length);
      dos.flush();
    }
  }
}
