/*
 * A bounded producer–consumer queue served by one worker thread. putJob appends under the queue's
 * monitor and pauses up to one second when the queue is full. The QueueLoop thread takes jobs
 * through getJob and passes each to a Task2WorkerInf created by reflection from the class name.
 * start must be called before putJob, since putJob and getJob reject a thread that is not alive.
 * stop clears isRunning and interrupts the thread, after which the loop runs the jobs still
 * queued.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletClass;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.io.File;
import java.util.LinkedList;

/** 
 * Task1Queue is Blocking Queue
*/
public class Task1Queue
{
	private static UtilLog _log= new UtilLog("Task1Queue");
  /**
   * Both constructors override this default, with 10000 or the given size.
   */
  private int _maxQueueSize = 100;
  protected Thread m_thread;
  protected LinkedList m_jobs = new LinkedList();
  protected Task2WorkerInf m_executor;
  protected boolean isRunning = true;
  protected String m_executorName;
  protected String m_executorJava;
  protected String m_executorClass;
  public Task1Queue(String InstanceClassName)throws Exception{
  	init(InstanceClassName);
  	setMaxQueueSize(10000);
  }
  public Task1Queue(String InstanceClassName, int size)throws Exception{
  	init(InstanceClassName);
  	setMaxQueueSize(size);
  }
  private void init(String InstanceClassName)throws Exception{
  	// The thread is created here but not started; see start().
  	m_thread = new Thread(new QueueLoop(), InstanceClassName);
    m_executor = (Task2WorkerInf)PortletClass.forName(InstanceClassName).newInstance();
    m_executorName= InstanceClassName;
    // For example, "a.b.C" becomes "a/b/C.java" and "a/b/C.class" on a system whose separator is
    // '/'.
    String classPath= InstanceClassName.replace('.', File.separatorChar);
    m_executorJava= classPath+".java";
    m_executorClass= classPath+".class";
    getExecutor();
  }
  protected void clear()
  {
    m_thread = null;
    m_jobs.clear();
  }
  /**
   * When an executor exists, each call replaces it with a new instance of the named class, so
   * run() hands every job to a fresh executor. On failure the previous instance is kept and the
   * error is logged.
   */
  protected Task2WorkerInf getExecutor()
  {
  	try{
	  	if (m_executor != null)
	  	{
	  		//create a fresh executor instance
	    	m_executor = (Task2WorkerInf)Class.forName(m_executorName).newInstance();
	    }
  	}catch(Exception e){
  		e.printStackTrace();
  		_log.warn("getExecutor(): "+e.toString());
  	}
    return m_executor;
  }
  /**
   * Synchronized so the wait in getJobImpl releases the same monitor that putJob holds.
   */
  protected synchronized Object getJob()throws InterruptedException
  {
  	if(m_thread==null || m_thread.isAlive()==false){
  		throw new IllegalStateException("m_thread==null");
    }

    return getJobImpl();
  }
  protected Object getJobImpl()throws InterruptedException
  {
    while (m_jobs.size() == 0)
    {
      // Waits in one-second slices. An interrupt from stop() makes wait throw
      // InterruptedException, which run() catches before rechecking isRunning.
      wait(1000);
    }

    Object job = m_jobs.remove(0);

    // Wakes producers paused in putJobImpl once there is room again.
    if (m_jobs.size() < _maxQueueSize)
    {
      notifyAll();
    }

    return job;
  }
  public int getMaxQueueSize() {
    return _maxQueueSize;
  }
  protected boolean isInterrupted()
  {
    return !isRunning || m_thread.isInterrupted();
  }
  public void join()throws InterruptedException
  {
  	if(m_thread==null){
  		return;
  	}
  	_log.debug("Task1Queue.join()...");
    m_thread.join();
    _log.debug("Task1Queue.join()...ok");
  }
  public static void main(String args[])throws Exception{
  	int maxSize= 10;
  	Task1Queue tq= new Task1Queue("Task2Executor", 5);
  	tq.start();
  	for(int i= 0;i<maxSize;i++){
  		tq.putJob("Job#"+i);
  	}
  	Util.sleepSec(3);
  	tq.putJob("Job###");
  }
  public synchronized void putJob(Object job)throws InterruptedException {
  	if(m_thread==null || m_thread.isAlive()==false){
  		throw new IllegalStateException("Can't put job, thread is not alive or not present");
    }
  	if(isInterrupted()){
      throw new IllegalStateException("Can't put job, thread was interrupted");
    }
    putJobImpl(job);
  }
  protected void putJobImpl(Object job) throws InterruptedException {
    m_jobs.addLast(job);
    // The first job in an empty queue wakes a consumer waiting in getJobImpl.
    if(m_jobs.size() <= 1){
      notifyAll();
    }
    // The job is already appended, so this wait only slows the producer; it resumes on a notify or
    // after one second. With a maximum of 5, the fifth put reaches size 5 and pauses.
    if(m_jobs.size() >= _maxQueueSize){//block
    	_log.debug("putJobImpl.wait(1) "+m_jobs.size());
    	wait(1000);
    	_log.debug("putJobImpl.wait ok "+m_jobs.size());
    }
  }
  public void setMaxQueueSize(int maxSize){
  	_maxQueueSize= maxSize;
  }
  public int size()
  {
    return m_jobs.size();
  }
  public void start()
  {
  	_log.debug("Task1Queue.start()...");
    if (m_thread != null)
    {
      m_thread.start();
    }
    isRunning = true;
  }
  /**
   * Interrupting wakes the worker out of its wait, and clearing isRunning ends its loop so it
   * moves on to flushing.
   */
  public synchronized void stop()
  {
  	_log.debug("Task1Queue.stop()...");
    if (m_thread != null)
    {
      m_thread.interrupt();
    }
    isRunning = false;
  }
  protected class QueueLoop implements Runnable {
    /**
     * Runs the remaining jobs directly, with the one executor instance obtained at the start. The
     * first exception ends the flush and leaves the rest of the jobs in the list.
     */
    protected void flush(){
      try
      {        
        getExecutor();
        _log.debug("size() = " +m_jobs.size());

        while (m_jobs.size() != 0)
        {
          Object job = m_jobs.removeFirst();

          m_executor.doTask(job);
        }//while
      }
      catch(Exception x)
      {
        x.printStackTrace();
        _log.err("QueueLoop.flush() "+x.toString());
      }	
    }
    public void run()
    {
      // Exceptions and Errors from a job are logged and the loop continues, so one failing job
      // does not end the worker thread.
      while(isRunning){
        try
        {
          getExecutor().doTask(getJob());
        }
        catch (Exception x)
        {
          x.printStackTrace();
          _log.err("QueueLoop.run() "+x.toString());
        }
        catch(Error e){
          e.printStackTrace();
          _log.err("QueueLoop.run() "+e.toString());
        }
      }
      
      // Once the loop has stopped, jobs that were queued but not yet taken are handed to flush().
      _log.info("QueueLoop.run()...余下任务"+m_jobs.size());
      flush();
      _log.info("QueueLoop.run()...线程退出");
    }//run()
  }
}
