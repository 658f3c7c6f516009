/*
 * Keeps a synchronized HashMap together with a LinkedList of TimedKey records that remember when
 * each key was last put, so entries can be expired oldest-first. put and remove update both
 * structures under the object's lock. This keeps the list in put-time order, with the oldest entry
 * at its head. removeTimeout looks only at that head and evicts it once it is older than the given
 * timeout, so callers drain expired entries by calling it until it returns null. getList, getMap,
 * printInfo and toString read the structures without taking the lock.
 */
package com.bs.mpsp.common;

import com.bs.utils.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 包含remove计时器的Map
 * 
 */
public class FifoMap implements FifoMapInf {
    private static final long serialVersionUID = 6942592242063259283L;
    /**
     * 数据堆
     */
    private Map map = null;
    /**
     * 时间
     */
    private LinkedList list = null;

    private String name = null;

    /**
     * 构造函数
     */
    public FifoMap() {
        map = new HashMap();
        list = new LinkedList();
        name = "FifoMap";
    }

    public synchronized void clear() {
        map.clear();
        list.clear();
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public synchronized java.util.Set entrySet() {
        return map.entrySet();
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public String getInfo() {
        return name;
    }

    public List getList() {
        return list;
    }

    public Map getMap() {
        return map;
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized java.util.Set keySet() {
        return map.keySet();
    }

    public static void main(String[] args) {
        FifoMap fm = new FifoMap();
        fm.put("1", "1111");
        Util.sleepMSec(300);
        fm.put("2", "2222222");
        Util.sleepMSec(200);
        fm.put("3", "3333333333");
        Util.sleepMSec(100);
        fm.put("4", "4444");
        Util.sleepMSec(150);
        fm.put("a", "aaa");
        Util.sleepMSec(150);
        fm.put("b", "bbbbb");
        Util.sleepMSec(150);
        System.out.println("1 " + fm.toString());
        fm.printInfo("INIT");

        // Each call evicts at most the single oldest expired entry, so the loop repeats until the
        // head is no older than 300 ms or the map is empty.
        while (fm.removeTimeout(300) != null) {
        }

        System.out.println("2 " + fm.toString());
        fm.put("5", "55555");
        fm.put("3", "333");
        fm.put("c", "ccccccc");

        System.out.println("3 " + fm.toString());

        fm.remove("5");
        fm.printInfo("END");

        System.out.println("4 " + fm.toString());
    }

    public void printInfo(String s) {
        // Walks an array snapshot of the list and looks each value up in the map by the key
        // string.
        Object[] a = list.toArray();
        StringBuffer sb = null;
        TimedKey tk = null;
        System.out.println("===== " + s + "(list=" + list.size() + "/map=" + map.size() + ") =====");

        for (int i = 0; i < a.length; i++) {
            tk = (TimedKey) a[i];
            sb = new StringBuffer(" ");
            sb.append(" ").append(tk.m_key);
            sb.append(".").append(tk.m_time);
            sb.append("\t=").append(map.get(tk.m_key));
            System.out.println(sb.toString());
        }
    }

    public synchronized Object put(Object key, Object value) {
        // Removing an equal TimedKey first drops the key's older time record, since equality
        // compares only the key string; appending then moves the key to the tail. Example: putting
        // a at 0 ms, b at 100 ms and a again at 200 ms leaves the list as [b, a], with a stamped
        // 200.
        TimedKey tk = new TimedKey(key);
        list.remove(tk);
        list.add(tk);
        return map.put(key, value);
    }

    public synchronized void putAll(Map map) {
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            put(key, map.get(key));
        }
    }

    public synchronized Object remove(Object key) {
        // A null key returns here before reaching the TimedKey constructor, which calls
        // key.toString().
        if (key == null) {
            return null;
        }

        TimedKey tk = new TimedKey(key);
        list.remove(tk);
        return map.remove(key);
    }

    public synchronized Object removeTimeout(long timeout) {
        Object first = null;

        // getFirst throws NoSuchElementException on an empty list; catching it leaves first null,
        // so an empty map just returns null.
        try {
            first = list.getFirst();
        } catch (NoSuchElementException e) {
        }

        if (first == null) {
            return null;
        } else {
            TimedKey tk = (TimedKey) first;
            long itv = System.currentTimeMillis() - tk.m_time;

            // The comparison is strict: with timeout 300, an entry put 450 ms ago is removed and
            // its value returned, while one put exactly 300 ms ago stays. Only the head is
            // checked, so at most one entry goes per call.
            if (itv > timeout) {
                return remove(tk.m_key);
            }

            return null;
        }
    }

    public synchronized int size() {
        return map.size();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("FifoMap");
        sb.append(".").append(map.size()).append("=").append(list.toString());
        return sb.toString();
    }

    public String toStringList() {
        StringBuffer sb = new StringBuffer("FifoMap=");
        sb.append(getList().toString());
        return sb.toString();
    }

    public synchronized java.util.Collection values() {
        return map.values();
    }

    /**
     * 带时间的Key
     */
    class TimedKey implements Serializable {
        private static final long serialVersionUID = 3455476245875195749L;
        public String m_key;
        public long m_time;

        /**
         * 构造函数
         * @param key
         */

        public TimedKey(Object key) {
            // Stores the key's string form and the current time; two keys with the same toString
            // count as equal here.
            m_key = key.toString();
            m_time = System.currentTimeMillis();
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof TimedKey)) {
                return false;
            }

            final TimedKey other = (TimedKey) obj;

            return m_key.equals(other.m_key);
        }

        /**
         * Built from m_key alone, matching equals, so list lookups find a record by key string
         * whatever its time.
         */
        public int hashCode() {
            final int PRIME = 31;
            int result = 1;

            result = (PRIME * result) + m_key.hashCode();
            result = (PRIME * result) + ((m_key == null) ? 0 : m_key.hashCode());

            return result;
        }

        public String toString() {
            return m_key;
        }
    }
}
