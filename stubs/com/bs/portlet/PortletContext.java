// Stand-in for the maker's framework class com.bs.portlet.PortletContext (not to be had): one shared map of objects.
package com.bs.portlet;

import java.util.Hashtable;
import java.util.Map;

public class PortletContext {
	private static final Map objs = new Hashtable();
	private static final PortletContext instance = new PortletContext();
	private final PortletParams params = new PortletParams();

	public static Object getObj(String key) {
		return objs.get(key);
	}

	public static void setObj(String key, Object obj) {
		objs.put(key, obj);
	}

	public static PortletContext getInstance() {
		return instance;
	}

	public PortletParams getParams() {
		return params;
	}
}
