// Stand-in for the maker's framework class com.bs.portlet.PortletParams (not to be had).
package com.bs.portlet;

public class PortletParams {
	/** 1: 用线程的ContextClassLoader加载类 */
	public int useCCL = 0;
}
