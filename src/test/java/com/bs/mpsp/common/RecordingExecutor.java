package com.bs.mpsp.common;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/** Test executor: records "thread:job" for each job (the queues make fresh instances, so the list is static). */
public class RecordingExecutor implements Task2Inf {
	static final List done = Collections.synchronizedList(new ArrayList());

	/**
	 * The tests expect the queue's thread to be named after the executor class.
	 */
	public void doTask(Object job) {
		done.add(Thread.currentThread().getName() + ":" + job);
	}
}
