/*
 * Map contract for a serializable map that exposes its backing list and map and can evict entries
 * by age.
 */
package com.bs.mpsp.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface FifoMapInf extends Serializable, Map {
    public abstract List getList();

    public abstract Map getMap();

    public abstract void printInfo(String s);

    public abstract Object removeTimeout(long timeout);
}
