/*
 * Writes comma-separated record lines to log4j categories named MPSP, INFO and SPEC. The three log
 * overloads join their fields with the separator and pass the line to logMpsp, so every record
 * goes to MPSP. Each category is looked up once and cached in its field on first use.
 */
package com.bs.mpsp.common;

import org.apache.log4j.Category;

public class LogMpsp {
  private static Category mpspCategory = null;
  private static Category infoCategory = null;
  private static Category specCategory = null;
  
  private static char separator = ',';

  /**
   * Only called from the static synchronized log methods, so the lazy fill of the cached field
   * runs under the class lock.
   */
  private static Category getMpspCategory() {
    if (mpspCategory == null) {
      mpspCategory = Category.getInstance("MPSP");
    }

    return mpspCategory;
  }

  private static Category getInfoCategory() {
    if (infoCategory == null) {
      infoCategory = Category.getInstance("INFO");
    }

    return infoCategory;
  }
  
  private static Category getSpecCategory() {
      if (specCategory == null) {
        specCategory = Category.getInstance("SPEC");
      }

      return specCategory;
    }
  
  /**
   * Produces nine fields in parameter order, for example NODE,RPID16,1 and so on. Values are not
   * escaped, so a comma inside one adds a column, and null prints as null.
   */
  public static void log(String node, String rpid, int rpstatus, String code, String cpId, String clientId, String msgId,
      String sendTime, String recvTime) {
    StringBuffer sb=new StringBuffer();
    sb.append("").append(node);
    sb.append(separator).append(rpid);
    sb.append(separator).append(rpstatus);
    sb.append(separator).append(code);
    sb.append(separator).append(cpId);
    sb.append(separator).append(clientId);
    sb.append(separator).append(msgId);
    sb.append(separator).append(sendTime);
    sb.append(separator).append(recvTime);
    
    logMpsp(sb.toString());
  }

  /**
   * Same layout as the nine-field form with cntPayment and errorCode appended, giving eleven
   * columns.
   */
  public static void log(String node, String rpid, int rpstatus, String code, String cpId, String clientId, String msgId,
      String sendTime, String recvTime, int cntPayment, String errorCode) {
    StringBuffer sb=new StringBuffer();
    sb.append("").append(node);
    sb.append(separator).append(rpid);
    sb.append(separator).append(rpstatus);
    sb.append(separator).append(code);
    sb.append(separator).append(cpId);
    sb.append(separator).append(clientId);
    sb.append(separator).append(msgId);
    sb.append(separator).append(sendTime);
    sb.append(separator).append(recvTime);
    sb.append(separator).append(cntPayment);
    sb.append(separator).append(errorCode);
    
    logMpsp(sb.toString());
  }
  
  /**
   * Six-field record led by code. It shares the MPSP category with the longer forms, so readers
   * tell them apart by column count.
   */
  public static void log(String code,String cpSdkId, String msgId, String cpNo,String msgPrice,String result) {
    StringBuffer sb=new StringBuffer();
    sb.append("").append(code);
    sb.append(separator).append(cpSdkId);
    sb.append(separator).append(msgId);
    sb.append(separator).append(cpNo);
    sb.append(separator).append(msgPrice);
    sb.append(separator).append(result);
    
    logMpsp(sb.toString());
  }
 
  public static synchronized void logInfo(String msg) {
    getInfoCategory().info(msg);
  }

  public static synchronized void logMpsp(String msg) {
    getMpspCategory().info(msg);
  }
  
  public static synchronized void logSpec(String msg) {
      getSpecCategory().info(msg);
    }

  public static void main(String args[]) {
    logInfo("main");
    // Six strings select the six-field overload, so NODE lands in the code column.
    log("NODE", "CODE", "RPID16", "0000","FROM8", "MobileID12");
    log("NODE", "RPID16",1, "0000", "FROM8","MobileID12", "MsgID", "SubmitTime","DoneTime");
    logInfo("服务器已经启动");
  }
}
