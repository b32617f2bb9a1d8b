/*
 * Holds a command, an id and an absolute deadline in milliseconds, and answers ScheduledFuture
 * queries from those fields. get returns null, compareTo treats all instances as equal, and equals
 * compares only the deadline.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SFuture implements ScheduledFuture<Object>
{
	long id;
	Runnable command;
	long absoluteTime;
	boolean cancelled;
	boolean done;
	
	public SFuture(long absoluteTime, long id, Runnable command)
	{
		this.absoluteTime = absoluteTime;
		this.id = id;
		this.command = command;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" id=");
		sb.append(this.id);
		if (cancelled)
			sb.append(" (CANCELLED)");
		else
		{
			sb.append(" (");
			sb.append(GeneralUtils.convertTime(getDelay(TimeUnit.MILLISECONDS)));
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	@Override
	public long getDelay(TimeUnit unit)
	{
		if (done || cancelled)
			return 0;
		
		// Gives the milliseconds left until the deadline, which turn negative once it has passed,
		// and 0 after cancel or completion. For example, a deadline 1500 ms ahead gives 1500.
		return absoluteTime - System.currentTimeMillis();
	}

	@Override
	public int compareTo(Delayed another)
	{
		return 0;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		// Returns true only on the first cancel of a future that is not yet done, so a second call
		// returns false. It marks the future done as well as cancelled.
		boolean wasDone = this.done;
		this.cancelled = true;
		this.done = true;
		
		return !wasDone;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException
	{
		return null;
	}

	@Override
	public Object get(final long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		return null;
	}

	@Override
	public boolean isCancelled()
	{
		return this.cancelled;
	}

	@Override
	public boolean isDone()
	{
		return this.done;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof SFuture == false)
			return false;
		SFuture that = (SFuture)other;
		
		return (that.absoluteTime == this.absoluteTime);
	}
}
