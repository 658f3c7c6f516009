/*
 * Checks that each LogMpsp method writes to its own log4j category, with fields joined by commas.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class LogMpspTest {
	@Test
	public void recordsGoToTheirLogsCommaSeparated() {
		StringWriter mpsp = TestKit.capture("MPSP");
		StringWriter info = TestKit.capture("INFO");
		StringWriter spec = TestKit.capture("SPEC");
		LogMpsp.log("NODE", "RPID16", 1, "0000", "FROM8", "MobileID12", "MsgID", "SubmitTime", "DoneTime", 2, "E1");
		LogMpsp.log("CODE", "SDK", "MsgID", "CP", "0.10", "OK");
		LogMpsp.logInfo("started");
		LogMpsp.logSpec("special");
		// Removing '\r' makes the comparison pass whatever line separator the platform uses.
		assertEquals("NODE,RPID16,1,0000,FROM8,MobileID12,MsgID,SubmitTime,DoneTime,2,E1\nCODE,SDK,MsgID,CP,0.10,OK\n",
				mpsp.toString().replace("\r", ""));
		assertEquals("started", info.toString().trim());
		assertEquals("special", spec.toString().trim());
	}
}
