/*
 * Schedules MVTimerJob instances on one shared ScheduledExecutorService held in static state.
 * initialize must run before insert, because the scheduler starts as null. It uses a scheduler
 * passed to setCustomScheduledExecutorService if one was set beforehand, and otherwise creates a
 * new pool. insert stores the due time and the ScheduledFuture on the job, and remove later uses
 * that future to cancel it.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipTimer
{
	private final static int DEFAULT_TIMER_QUEUE_THREADS_NUMBER = 10;
	private final static int MAX_TIMER_THREADS = 1000;
	protected final static Logger log = LoggerFactory.getLogger("SipTimer");
	static ScheduledExecutorService customScheduler;
	static ScheduledExecutorService scheduler = null;
	static long maxDelayMs = 60000L;

	public static void setMaxDelayMs(long maxDelayMs) { 
		if (maxDelayMs < 0) {
			throw new IllegalArgumentException("max delay cannot be negative");
		}
		SipTimer.maxDelayMs = maxDelayMs; 
	}
	
	public static void setCustomScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) { 
		customScheduler = scheduledExecutorService; 
	}
	
	public static void initialize()
	{
		initialize(DEFAULT_TIMER_QUEUE_THREADS_NUMBER);
	}

	/**
	 * initializes SipTimer       
	 * 
	 * @param threadnum number of threads in thread pool
	 */
	public static void initialize(int threadnum)
	{
		// threadnum is checked against 1 to 1000 even when a custom scheduler is set and the count
		// goes unused.
		if(threadnum <= 0 || threadnum > MAX_TIMER_THREADS) 
			throw new IllegalArgumentException ("Wrong value of argument: timer queue threads number="+threadnum);
		ScheduledExecutorService customScheduler = SipTimer.customScheduler;
		if (customScheduler == null) {
			scheduler = Executors.newScheduledThreadPool(threadnum);
		} else {
			scheduler = customScheduler;
		}
	}
	
	public static boolean isInitialized()
	{
		return (scheduler != null);
	}
	
	/**
	 * schedules the timer job to run after delayMs milliseconds
	 * 
	 * @param job MVTimerJob
	 */

	public static void insert(final MVTimerJob job, final long delayMs)
	{
		// The due time is wall-clock time plus the delay, so a 500 ms delay at time T gives T+500;
		// remove resets it to 0.
		job.absoluteTimeMs = System.currentTimeMillis() + delayMs;
		job.scheduledFuture = scheduler.schedule(job, delayMs, TimeUnit.MILLISECONDS);
		if (log.isDebugEnabled()) {
			log.debug("Timer insert:" + job + ", wait:" + delayMs);
		}
	}

	public static void remove(final MVTimerJob job)
	{
		if (job == null) {
			log.debug("timer job is null");
			return;
		}
		job.absoluteTimeMs = 0;
		ScheduledFuture scheduledFuture = job.scheduledFuture;
		if (scheduledFuture == null) {
			log.debug("scheduledFuture is null");
			return;
		}
		// cancel(false) does not interrupt a run already in progress, so a job may finish its
		// current run after removal.
		scheduledFuture.cancel(false);
	}

	
}
