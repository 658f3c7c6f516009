/*
 * Remembers the most recent ids in a bounded list kept in recency order, and reports whether an id
 * was seen before. A hit moves the id to the tail, and a miss appends it and evicts from the head.
 */
package com.bs.mpsp.common;

import java.util.LinkedList;
import java.util.List;

public class CheckRepeat implements CheckInf {
  private int maxSize = 100;
  private List repeatList = new LinkedList();

  public CheckRepeat(int maxSize_) {
    setMaxSize(maxSize_);
  }

  public boolean check(Object rpid) {
    Object[] rpids = repeatList.toArray();
    for (int i = 0; i < rpids.length; i++) {
      // Matching uses equals, so a null rpid throws once the list is non-empty.
      if (rpid.equals(rpids[i])) {
        // move the repeated id to the end of the list
        repeatList.remove(i);
        repeatList.add(rpid);
        return true;
      }
    }

    repeatList.add(rpid);
    int size = repeatList.size();
    // Removes size minus maxSize of the oldest entries. With maxSize 10, an 11th new id removes
    // one head entry. A lowered maxSize is only applied on the next miss.
    for (int i = maxSize; i < size; i++) {
      Object rs = repeatList.remove(0);
      System.out.println("remove()..." + rs);
    }

    return false;
  }

  public static void main(String args[]) throws Exception {
    CheckRepeat checker = new CheckRepeat(10);
    String rpid;
    boolean repeat;
    for (int i = 0; i < 20; i++) {
      rpid = "rpid" + i;
      repeat = checker.check(rpid);
      System.out.println(rpid + "...isRepeat()..." + repeat);
      System.out.println(checker);
    }

    for (int i = 12; i < 18; i++) {
      rpid = "rpid" + i;
      repeat = checker.check(rpid);
      System.out.println(rpid + "...isRepeat()..." + repeat);
      System.out.println(checker);
    }
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }

  public String toString() {
    StringBuffer s = new StringBuffer("CheckRepeat");
    s.append(".").append(maxSize).append(" = ").append(repeatList);
    s.append("...").append(repeatList.size());
    return s.toString();
  }
}
