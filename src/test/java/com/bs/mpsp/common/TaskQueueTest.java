/*
 * Tests Task1Queue and Task2Queue. Jobs put before stop all run in order on the queue's one
 * thread, and the executor class is looked up by name.
 */
package com.bs.mpsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskQueueTest {
	/**
	 * Besides naming the executor, this string is the name expected for the queue's thread, since
	 * RecordingExecutor records the thread name.
	 */
	private static final String EXECUTOR = RecordingExecutor.class.getName();

	/**
	 * Builds the entries RecordingExecutor writes: the thread name, a colon, and the job.
	 */
	private static List expected(int n) {
		List jobs = new ArrayList();
		for (int i = 0; i < n; i++) {
			jobs.add(EXECUTOR + ":Job#" + i);
		}
		return jobs;
	}

	@Test
	public void task1QueueRunsJobsInOrderInItsThread() throws Exception {
		// The list is static and shared between tests, so it is cleared first.
		RecordingExecutor.done.clear();
		Task1Queue q = new Task1Queue(EXECUTOR, 3);
		q.start();
		for (int i = 0; i < 8; i++) {
			q.putJob("Job#" + i);
		}
		// stop followed by join still runs all eight queued jobs; the assert below shows none is
		// lost.
		q.stop();
		q.join();
		assertEquals(expected(8), RecordingExecutor.done);
		try {
			// A stopped queue refuses new jobs with IllegalStateException.
			q.putJob("late");
			fail();
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void task2QueueRunsJobsInOrderInItsThread() throws Exception {
		RecordingExecutor.done.clear();
		Task2Queue q = new Task2Queue(EXECUTOR, 3);
		q.start();
		for (int i = 0; i < 8; i++) {
			q.putJob("Job#" + i);
		}
		q.stop();
		q.join();
		assertEquals(expected(8), RecordingExecutor.done);
	}

	@Test
	public void mainsExecutorLogsEachJob() throws Exception {
		// A plain class name such as "Task2Executor" also resolves, and that executor logs each
		// job to its own category.
		StringWriter log = TestKit.capture("Task2Executor");
		Task2Queue q = new Task2Queue("Task2Executor", 5);
		q.start();
		q.putJob("Job#0");
		q.putJob("Job#1");
		q.stop();
		q.join();
		assertEquals("doTask(Job#0)\ndoTask(Job#1)\n", log.toString().replace("\r", ""));
	}

	@Test
	public void unknownExecutorIsRefused() throws Exception {
		try {
			// An executor class that cannot be found throws ClassNotFoundException from the
			// constructor, naming the class.
			new Task1Queue("NoSuchExecutor");
			fail();
		} catch (ClassNotFoundException e) {
			assertTrue(e.getMessage().contains("NoSuchExecutor"));
		}
	}
}
