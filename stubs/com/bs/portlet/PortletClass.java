// Stand-in for the maker's framework class com.bs.portlet.PortletClass (not to be had).
package com.bs.portlet;

public class PortletClass {
	/** 用当前线程的ContextClassLoader加载类 */
	public static Class forName(String name) throws ClassNotFoundException {
		return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
	}
}
