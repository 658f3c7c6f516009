/*
 * Tests FifoMap's age-based removal and CheckRepeat's memory of the most recent ids.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bs.utils.Util;

import org.junit.Test;

public class FifoMapTest {
	@Test
	public void removeTimeoutDropsOnlyTheOldestPastItsAge() {
		FifoMap fm = new FifoMap();
		fm.put("1", "one");
		fm.put("2", "two");
		// The sleep makes items 1 and 2 older than the 200 ms limit, while item 3 is fresh.
		Util.sleepMSec(300);
		fm.put("3", "three");
		fm.put("1", "uno"); // put again: now the newest
		// Item 1 was put again, so the oldest is now item 2, which is past its age and is
		// returned.
		assertEquals("two", fm.removeTimeout(200));
		assertNull(fm.removeTimeout(200));
		assertEquals("[3, 1]", fm.getList().toString());
		assertEquals(2, fm.size());
	}

	@Test
	public void repeatSeenWhileAmongTheLastMaxSize() {
		CheckRepeat checker = new CheckRepeat(3);
		for (int i = 0; i < 4; i++) {
			assertFalse(checker.check("rpid" + i));
		}
		assertTrue(checker.check("rpid1")); // moved to the end
		// rpid0 dropped out of the window of 3, so it counts as new again.
		assertFalse(checker.check("rpid0")); // dropped when rpid3 came; rpid2 goes now
		assertTrue(checker.check("rpid1"));
		assertFalse(checker.check("rpid2"));
	}
}
