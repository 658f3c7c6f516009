/*
 * Single-method contract that processes one task identified by an untyped key, allowing any
 * exception.
 */
package com.bs.mpsp.common;

public interface Task2WorkerInf {

	void doTask(Object dataKey) throws Exception;

}
