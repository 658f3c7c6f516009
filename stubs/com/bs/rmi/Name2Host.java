// Stand-in for the maker's framework class com.bs.rmi.Name2Host (not to be had):
// reads a properties file (nodeID=XMOP://host:port) from a URL.
package com.bs.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Name2Host {
	private final Properties names = new Properties();

	public Name2Host(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			names.load(in);
		}
	}

	/** 未知的nodeID返回null */
	public NameUri getUriByNodeID(String nodeID) {
		String uri = names.getProperty(nodeID);
		return uri == null ? null : new NameUri(uri);
	}
}
