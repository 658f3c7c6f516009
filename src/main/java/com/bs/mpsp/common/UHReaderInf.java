/*
 * Extends keyed sending and object reading with receive and send directly over a PortletSocket.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletSocket;

import java.util.Map;

public interface UHReaderInf extends UHSenderInf, ObjectReaderInf {
  byte[] recvMsg(PortletSocket psock) throws Exception;
  Map recvXml(PortletSocket psock) throws Exception;

  /**
   * Socket overloads of the inherited sends, taking no klogin or second.
   */
  void sendMsg(PortletSocket psock, byte[] msg) throws Exception;
  void sendXml(PortletSocket psock, Map xml) throws Exception;
}
