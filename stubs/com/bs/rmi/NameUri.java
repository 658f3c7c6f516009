// Stand-in for the maker's framework class com.bs.rmi.NameUri (not to be had): parses XMOP://host:port.
package com.bs.rmi;

public class NameUri {
	public String host;
	public int port;

	public NameUri(String uri) {
		String hp = uri.substring(uri.indexOf("://") + 3);
		int ix = hp.lastIndexOf(':');
		host = hp.substring(0, ix);
		port = Integer.parseInt(hp.substring(ix + 1).trim());
	}
}
