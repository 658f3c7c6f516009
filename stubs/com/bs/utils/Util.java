// Stand-in for the maker's framework class com.bs.utils.Util (not to be had): only what this library calls.
package com.bs.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Util {
	/** 前4个字符按大端序组成int: "XMOP" = 0x584D4F50 */
	public static int str2int(String s) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (s.charAt(i) & 0xff);
		}
		return v;
	}

	public static String pi(int i) {
		return "0x" + Integer.toHexString(i);
	}

	public static String px(byte[] b) {
		return px(b, b.length);
	}

	/** 前n个字节的十六进制 */
	public static String px(byte[] b, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n && i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	public static String px0(byte[] b) {
		return b == null ? "null" : px(b);
	}

	public static String TrimClassName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void sleepSec(int sec) {
		sleepMSec(sec * 1000);
	}

	public static void sleepMSec(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String myDateTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static int getMapValue(Map map, String key, int def) {
		Object v = map.get(key);
		return v == null ? def : Integer.parseInt(v.toString().trim());
	}

	public static byte[] readBinary(String file) throws IOException {
		return Files.readAllBytes(Paths.get(file));
	}
}
