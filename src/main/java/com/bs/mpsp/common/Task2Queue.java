/*
 * A single-worker FIFO job queue. Callers add jobs with putJob; one thread running QueueLoop takes
 * them with getJob and passes each one to a Task2WorkerInf executor that is created from a class
 * name. Both putJob and getJob hold this object's monitor and talk to each other through wait and
 * notifyAll. Each job first asks getExecutor for the executor, which creates a new instance
 * whenever UtilFile.isModified reports the executor's .java/.class pair. start must be called
 * before putJob, because both methods throw unless the thread is alive. stop clears isRunning and
 * interrupts the worker, and the worker then drains the remaining jobs through flush before it
 * exits.
 */
package com.bs.mpsp.common;

import com.bs.portlet.PortletClass;
import com.bs.portlet.PortletContext;
import com.bs.portlet.PortletParams;
import com.bs.portlet.PortletThreads;
import com.bs.utils.Util;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.io.File;
import java.util.LinkedList;

public class Task2Queue {

	private static UtilLog	 	log = new UtilLog("Task2Queue");

	/**
	 * Both constructors overwrite this default: one sets 10000, the other the caller's maxSize.
	 */
	private int 			maxQueueSize = 1000;

	protected LinkedList 	m_jobs;
	protected boolean 		isRunning;
	private PortletThreads 	portletThreads = null;

	protected Task2WorkerInf	m_executor;

	protected PortletParams 	m_params=null;
	protected String 		m_executorName;
	protected String 		m_executorJava;
	protected String 		m_executorClass;

	protected Thread 		m_thread;

	/**
	 * The worker thread is created here but does not run until start is called.
	 */
	public Task2Queue(String executor) throws Exception {

		m_jobs = new LinkedList();
		isRunning = true;

		init(executor);

		setMaxQueueSize(10000);
	}

	public Task2Queue(String executor,int maxSize) throws Exception {
		m_jobs = new LinkedList();
		isRunning = true;

		init(executor);
		setMaxQueueSize(maxSize);
	}
	/** 根据className创建一个Executor
	 */
	private Object createExecutor(String className) throws Exception{
		// The portlet parameters are fetched once, on first use, and then kept.
		if(m_params==null){
			m_params = PortletContext.getInstance().getParams();
		}
		// PortletClass is used when useCCL is 1 or no executor exists yet; otherwise plain
		// Class.forName loads the class. After init, m_executor is already set, so the useCCL flag
		// decides.
		if(m_params.useCCL==1 || m_executor==null){
			return PortletClass.forName(className).newInstance();

		}else{
			return Class.forName(className).newInstance();

		}
	}
	/**
	 * Creates the worker thread and the executor.
	 * @param executorName fully qualified class name of the executor
	 */
	private void init(String executorName) throws Exception {
		// The thread takes the executor's class name as its name, which helps when reading thread
		// dumps.
		m_thread = new Thread(new QueueLoop(),executorName);

		m_executor = (Task2WorkerInf)PortletClass.forName(executorName).newInstance();
		m_executorName = executorName;
		// For "a.b.Worker" on a system whose separator is '/', this gives "a/b/Worker.java" and
		// "a/b/Worker.class". These relative paths are what getExecutor compares.
		String filename = executorName.replace('.',File.separatorChar);
		m_executorJava = filename + ".java";
		m_executorClass = filename+ ".class";

		// This may replace the executor made just above if isModified reports the pair at once.
		getExecutor();
	}

	protected void clear() {
		m_thread = null;
		m_jobs.clear();
	}

	/**
	 * If recreation fails, the error is logged and the previous executor stays in use.
	 */
	protected Task2WorkerInf getExecutor() {
		try {
			if (UtilFile.isModified(m_executorJava,m_executorClass)) {
				m_executor =(Task2WorkerInf)createExecutor(m_executorName);
			}
		}
		catch (Exception x) {
			x.printStackTrace();
			log.warn("getExecutor(): " + x.toString());
		}

		if(m_executor==null) log.warn("getExecutor()...m_executor==null");
		return m_executor;
	}
	/**
	 * @return Object from job queue
	 */
	protected synchronized Object getJob() throws InterruptedException {
		// The worker thread itself is the caller, so this only fails when the method is called
		// from outside after the thread ended or before start.
		if(m_thread==null || !m_thread.isAlive()){
			throw new java.lang.IllegalStateException("m_thread==null");
		}

		return getJobImpl();
	}

	/**
	 * The monitor is held on entry. wait(1000) releases it, wakes on putJobImpl's notifyAll or
	 * after one second, and then re-checks. stop's interrupt makes wait throw
	 * InterruptedException, and run catches it as an Exception.
	 */
	protected Object getJobImpl() throws InterruptedException {
		while (m_jobs.size() == 0) {
			wait(1000);
		}
		Object obj = m_jobs.remove(0);

		// Wakes a producer that is waiting in putJobImpl because the queue reached its limit.
		if (m_jobs.size() < maxQueueSize) {
			notifyAll();
		}
		return obj;
	}

	/**
	 * @return Returns the maxQueueSize.
	 */
	public int getMaxQueueSize() {
		return maxQueueSize;
	}
	/**
	 * @return Returns the portletThreads.
	 */
	public PortletThreads getPortletThreads() {
		// Created on the first call and returned again on later calls.
		if(portletThreads==null){
			portletThreads = new PortletThreads(m_executorName,4,4);
		}
		return portletThreads;
	}
	
	/**
	 * @return Returns the m_jobs.
	 */
	public LinkedList getQueue() {
		// Returns the live list that both producers and the worker use.
		return m_jobs;
	}
	
	/** return the number of items in the queue
	 */
	public int getQueueSize()
	{
		if(m_jobs != null)
			return m_jobs.size();
		else
			return 0;
	}

	/**
	 * True after stop, or once the worker thread's interrupt flag is set.
	 */
	protected boolean isInterrupted() {
		if (!isRunning || m_thread.isInterrupted())
			return true;

		return false;
	}
	public void join() throws java.lang.InterruptedException {
		if (m_thread!=null){
			log.debug("Task2Queue.join()...");
			m_thread.join();
			log.debug("Task2Queue.join()...ok");
		}
	}
	/**
	 * Demo with a limit of 5 and ten jobs. From the fifth job on, each putJob waits up to a second
	 * for the worker to take jobs.
	 */
	public static void main(String[] args) throws Exception {
		int max = 10;
		Task2Queue q = new Task2Queue("Task2Executor",5);
		q.start();
		for(int i=0;i<max;i++){
			q.putJob("Job#"+i);
		}
		Util.sleepSec(3);
		q.putJob("Job###");
	}
	/**
	 * Adds a job to the FIFO queue.
	 *
	 * @param job Object to process.
	 */
	public synchronized void putJob(Object job) throws InterruptedException {
		if(m_thread==null || !m_thread.isAlive()){
			throw new java.lang.IllegalStateException("Can't put job, thread is not alive or not present");
		}

		// After stop, isRunning is false, so new jobs are refused even while the thread is still
		// draining.
		if (isInterrupted()){
			throw new java.lang.IllegalStateException("Can't put job, thread was interrupted");
		}
		putJobImpl(job);
	}
	/**
	 * Appends the job to the queue; notifies all waiting threads when
	 * the queue held no other job, and waits up to one second once the
	 * queue has reached its maximal size.
	 */
	protected void putJobImpl(Object job) throws InterruptedException {

		// Example with limit 5: into an empty queue, the size becomes 1 and the waiting worker is
		// woken. When the fifth job brings the size to 5, the producer waits until notified or one
		// second passes, then returns even if the queue is still full.
		m_jobs.addLast(job);
		if (m_jobs.size() <= 1){
			notifyAll();
		}
		if (m_jobs.size() >= maxQueueSize) {
			log.debug("putJobImpl.wait(1) "+m_jobs.size());
			wait(1000);
			log.debug("putJobImpl.wait ok "+m_jobs.size());
		}
	}

	/**
	 * Sets the maxQueueSize.
	 * @param maxQueueSize The maxQueueSize to set
	 */
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}
	public int size() {
		return m_jobs.size();
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so a queue can be started
	 * only once.
	 */
	public void start() {
		if (m_thread!=null) m_thread.start();
		isRunning = true;
	}
	/**
	 * The interrupt breaks the worker out of wait. isRunning=false then ends the loop, and the
	 * loop moves on to flush.
	 */
	public synchronized void stop() {
		log.debug("Task2Queue.stop()...");
		if (m_thread!=null) {
			m_thread.interrupt();
		}
		isRunning = false;
	}

	protected class QueueLoop implements Runnable {

		/**
		 * Runs the leftover jobs in order on a refreshed executor. The first exception stops the
		 * drain and leaves any later jobs in the list.
		 */
		protected void flush() {
			try {
				getExecutor();
				log.debug("size() = "+m_jobs.size());
				while(m_jobs.size()!=0){
					Object job = m_jobs.removeFirst();
					m_executor.doTask(job);
				}
			}
			catch (Exception x) {
				x.printStackTrace();
				log.err("QueueLoop.flush() "+x.toString());
			}
		}
		public void run() {
			log.debug("QueueLoop.run()...");
			// An Exception or Error from one job is logged and the loop goes on, so only stop ends
			// it.
			while (isRunning)		{
				try {
					getExecutor().doTask(getJob());
				}
				catch (Exception x) {
					x.printStackTrace();
					log.err("QueueLoop.run() "+x.toString());
				}
				catch (Error x) {
					x.printStackTrace();
					log.err("QueueLoop.run() "+x.toString());
				}
			}
			log.info("QueueLoop.run()...余下任务"+m_jobs.size());
			flush();
			log.info("QueueLoop.run()...线程退出");
		}
	}
}
