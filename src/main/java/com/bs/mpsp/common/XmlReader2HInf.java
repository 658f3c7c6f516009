/*
 * Callback that takes one Map and returns a Map; recv_and_send takes it as its handler.
 */
package com.bs.mpsp.common;

import java.util.Map;

public interface XmlReader2HInf {
	public Map handle(Map p_input);
}
