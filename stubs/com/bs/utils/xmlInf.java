// Stand-in for the maker's framework interface com.bs.utils.xmlInf (not to be had): a Map <-> XML codec.
package com.bs.utils;

import java.util.Map;

public interface xmlInf {
	Map decode(byte[] xml) throws Exception;

	byte[] encode(Map map) throws Exception;
}
