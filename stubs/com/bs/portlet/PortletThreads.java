// Stand-in for the maker's framework thread pool com.bs.portlet.PortletThreads (not to be had):
// this library only constructs it, so the stand-in holds nothing.
package com.bs.portlet;

public class PortletThreads {
	public PortletThreads(String name, int min, int max) {
	}
}
