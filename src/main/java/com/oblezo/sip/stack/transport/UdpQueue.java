package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * FIFO queue of received datagrams. It grows parser threads on demand up to maxUdpParsers, and a
 * periodic job shrinks idle ones toward minUdpParsers.
 */
public class UdpQueue {
	static final int STATISTICS_SIZE = 20;

  private static final Logger logParserThread = UdpTransport.logParserThread;
  private int maxSize;
  private LinkedList<TransportInfo> list;
  private int maxUdpParsers;
	private int minUdpParsers;
	private int runningUdpParsers;
  private int waitingUdpParsers;
  private int terminatingUdpParsers;
  private int minWaitingUdpParsers;

  /* The interval between 2 consecutive
     UDP parsers load analysis */
  int udpInspectionInterval;
  private int lastWrote;
  private int measuredMaxSize;
	private int runningUdpParsersStatistics[] = new int[STATISTICS_SIZE];
	private int udpQueueSizeStatistics[] = new int[STATISTICS_SIZE];

  /**
   * Creates the queue and schedules the periodic parser load inspection.
   */
  public UdpQueue(int maxsize) {
    this.maxUdpParsers = SipConfiguration.getMaxUdpParsers();
    this.minUdpParsers = SipConfiguration.getMinUdpParsers();
    this.udpInspectionInterval = SipConfiguration.getUdpInspection();

    this.maxSize = maxsize;
    this.list = new LinkedList<>();
    // The first load inspection runs after udpInspectionInterval, in SipTimer's units.
    SipTimer.insert(new UdpParserTerminatorJob(), udpInspectionInterval);
  }
  


  /** If the queue length is less than maximum, adds the specified
	object at first position of the linked list.
	Otherwise, calls notify and throws IOException. */
  public synchronized void put(TransportInfo ti) throws IOException {
		// A thread is added only when none is idle. The counter rises before start so the
		// following puts do not start duplicates. This runs even if the put then overflows.
		if (waitingUdpParsers == 0) {
			// there isn't a waiting thread so a new thread is needed.
			if (runningUdpParsers < maxUdpParsers) {
        if (logParserThread.isDebugEnabled())
				  logParserThread.debug("UdpQueue.put: there isn't a waiting UdpParserThread, so create a new one");
        ++runningUdpParsers;
        new UdpParserThread(this).start();
      }
		}
		
		int currentSize = list.size();
    // When full the datagram is dropped. Notify wakes a parser so the backlog keeps draining.
    if (currentSize >= maxSize) {
			// it is possible for the UdpParserThreads to retrieve messages 
			// from the queue after notified here.
			notify();
      throw new IOException("UDP queue overflow, max size is "+maxSize);
		}

		// Measured before the add, so it excludes this entry.
		measuredMaxSize = Math.max(measuredMaxSize, currentSize);
    // addFirst here and removeLast in get give FIFO order.
    list.addFirst(ti);
    notify();
  }



  /** blocks until returned ti is available in the queue,
      ti can be null (when UdpParserThread must be stopped) */
  public TransportInfo get() {
    synchronized (this) {
			// Counted as idle for the whole time inside get, so put starts no thread while one is
			// here.
			++waitingUdpParsers;
      while (list.isEmpty()) {
        // Only idle threads on an empty queue take a termination. Notify passes the signal on,
        // since threadTerminator wakes only one thread.
        if (terminatingUdpParsers > 0) {
          --waitingUdpParsers;
					minWaitingUdpParsers = Math.min(minWaitingUdpParsers, waitingUdpParsers);
          --runningUdpParsers;
          --terminatingUdpParsers;
          notify(); // for the next thread
          if (logParserThread.isDebugEnabled())
						logParserThread.debug("UdpQueue.get: return null (request to terminate UdpParserThread)");
					return null;
        }
        try {
          // Interrupts are ignored; the loop rechecks the queue.
          wait();
        } catch (InterruptedException e) {
        }
      }
      --waitingUdpParsers;
			minWaitingUdpParsers = Math.min(minWaitingUdpParsers, waitingUdpParsers);
      return (TransportInfo)list.removeLast();
    }
  }
  
	/* 
		Records statistics and asks idle parser threads above the minimum to terminate.
	 */
	public synchronized void threadTerminator() {
		addUdpStatistics();
		// Based on the lowest idle count since the last run, not on running threads. Example:
		// lowest idle 7 with minUdpParsers 2 gives 5, halved to 2; a value of 1 stays 1.
		int allowedTerminationsCount = minWaitingUdpParsers - minUdpParsers;
		/* smoothing: never close more than half (at least 1) */
		if (allowedTerminationsCount > 1)
			allowedTerminationsCount /= 2;
		
		if (allowedTerminationsCount > 0) {
      if (logParserThread.isDebugEnabled())
				logParserThread.debug("UdpQueue.threadTerminator: should terminate "+
					allowedTerminationsCount+" UdpParserThread");
			// Replaces any count not yet consumed rather than adding to it.
			terminatingUdpParsers = allowedTerminationsCount;
			notify();
		}
		// Starts a new measurement window.
		minWaitingUdpParsers = waitingUdpParsers;
	}
  
  
  //--------------------------------------------
  
  
  /**
   * @return  Returns the maximum queue size
   */
  public int getMaxSize() {
    return maxSize;
  }
  
  /**
   * @param maxSize  The maxSize to set.
   */
  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }
  
  public int getSize() {
    return list.size();
  }
  
  public synchronized void clearUdpQueue() {
    list.clear();
  }
  
  public int getMinUdpParsers() {
  	return minUdpParsers;
  }
  
  public int getMaxUdpParsers() {
  	return maxUdpParsers;
  }
  
  public void setMinUdpParsers(int minUdpParsers) {
  	this.minUdpParsers = minUdpParsers;
  }
  
  public void setMaxUdpParsers(int maxUdpParsers) {
  	this.maxUdpParsers = maxUdpParsers;
  }
  
  public int getUdpInspectionInterval() {
  	return udpInspectionInterval;
  }
  
  public void setUdpInspectionInterval(int udpInspectionInterval) {
  	this.udpInspectionInterval = udpInspectionInterval;
  }
  	
  public String getRunningUdpParsersStatistics() {
    if (!UdpTransport.isOn())
      return "UDP transport is OFF-LINE";
		StringBuffer b = new StringBuffer();
		synchronized (this) {
			int i = lastWrote;
			for (int inx = 0; inx < STATISTICS_SIZE;) {
				// Reads the ring oldest first. With lastWrote 5 it prints slots 6..19 then 0..5.
				i = (i + 1) % STATISTICS_SIZE;
				if (inx != 0)
					b.append(' ');
				b.append(runningUdpParsersStatistics[i]);
				inx++;
			}
		}

		return b.toString();
  }

  public String getUdpQueueSizeStatistics() {
    if (!UdpTransport.isOn())
      return "UDP transport is OFF-LINE";
		StringBuffer b = new StringBuffer();
		synchronized (this) {
			int i = lastWrote;
			for (int inx = 0; inx < STATISTICS_SIZE;) {
				i = (i + 1) % STATISTICS_SIZE;
				if (inx != 0)
					b.append(' ');
				b.append(udpQueueSizeStatistics[i]);
				inx++;
			}

		}
		return b.toString();
  }

	private void addUdpStatistics() {
		lastWrote = (lastWrote + 1) % STATISTICS_SIZE;
		runningUdpParsersStatistics[lastWrote] = runningUdpParsers;
		udpQueueSizeStatistics[lastWrote] = measuredMaxSize;
		// The next window's maximum starts from the current size.
		measuredMaxSize = getSize();
	}
}
