/*
 * Adds no members and only inherits the Task2WorkerInf contract.
 */
package com.bs.mpsp.common;

public interface Task2Inf extends Task2WorkerInf
{
}
