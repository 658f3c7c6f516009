// Stand-in for the maker's framework class com.bs.run.TickletUpdate (not to be had): the context property
// that names the properties file is, in this stand-in, the system property of the same name.
package com.bs.run;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TickletUpdate {
	/** name所指的properties文件中key的值, 没有时返回null */
	public static String getCtxProperty(String name, String key) throws IOException {
		String file = System.getProperty(name);
		if (file == null) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p.getProperty(key);
	}
}
