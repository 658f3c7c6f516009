// Stand-in for the maker's framework class com.bs.utils.UtilFile (not to be had): only what this library calls.
package com.bs.utils;

import java.io.File;

public class UtilFile {
	/** 源文件存在且比class文件新 */
	public static boolean isModified(String java, String clazz) {
		File src = new File(java);
		return src.exists() && src.lastModified() > new File(clazz).lastModified();
	}
}
