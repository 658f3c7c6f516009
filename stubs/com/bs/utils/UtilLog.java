// Stand-in for the maker's framework class com.bs.utils.UtilLog (not to be had): hands on to commons-logging.
package com.bs.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UtilLog {
	private final Log log;

	public UtilLog(String name) {
		log = LogFactory.getLog(name);
	}

	public void debug(String s) {
		log.debug(s);
	}

	public void info(String s) {
		log.info(s);
	}

	public void warn(String s) {
		log.warn(s);
	}

	public void err(String s) {
		log.error(s);
	}
}
