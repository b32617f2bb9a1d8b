/*
 * Holds the state, initial request and timer jobs shared by all SIP transactions, while subclasses
 * supply message handling and report whether they are client, server or INVITE transactions. Three
 * timer jobs (timeout, retransmission and removal) are scheduled through SipTimer and kept in
 * fields so they can be cancelled. clean cancels all three. Two static settings, content-length
 * use and the default Max-Forwards, apply to every transaction in the process.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Transaction implements TransportErrorInterface
{
  protected static final Logger log = LoggerFactory.getLogger("Transaction");
  
  /**
   * Static, so a change affects all transactions, existing and new.
   */
  static boolean useAlwaisContentLength = false;
  static int defaultMaxForwards = 70;

  TransactionState state = TransactionState.CREATED;
  Object substate;
  boolean inTransactionTable;
  SipRequest initialRequest;
  TransactionId transactionId;
  TimeoutJob timeoutJob;
  RemoveTransactionJob removeTransactionJob;
  TransportInfo initialRequestTI;
  TransmissionJob transmissionJob;
  Object userData;
    
  public static void setUseAlwaisContentLength(boolean useAlwaisContentLength)
  {
    Transaction.useAlwaisContentLength = useAlwaisContentLength;
  }

  
  public static boolean getUseAlwaisContentLength()
  {
    return useAlwaisContentLength;
  }

  public static void setDefaultMaxForwards(int defaultMaxForwards)
  {
    Transaction.defaultMaxForwards = defaultMaxForwards;
  }

 
  public static int getDefaultMaxForwards()
  {
    return defaultMaxForwards;
  }


  Transaction(SipRequest initialRequest, TransactionId id, TransportInfo ti) throws SipException
  {
    // For a client transaction with a predefined route, the request is unlocked, the Route header
    // is added with the true flag, and the transport target becomes the route's address in place
    // of the ti argument.
    if (isClientTransaction() && com.oblezo.sip.stack.SipUserAgent.hasPredefinedRoute())
    {
      // Prepend the predefined Route header.
      initialRequest.unlock();
      Route route = com.oblezo.sip.stack.SipUserAgent.getPredefinedRoute();
      initialRequest.addHeader(route, true);
      ti = TransportManager.getTI(route.getNameAddress().getAddress());
    }
    this.initialRequest = initialRequest;
    this.transactionId = id;
    this.initialRequestTI = ti;
  }

  
  public boolean isInTransactionTable()
  {
    return inTransactionTable;
  }

  public void setInTransactionTable(boolean inTransactionTable)
  {
    this.inTransactionTable = inTransactionTable;
  }

  public TransactionState getState()
  {
    return state;
  }
  
  public Object getSubstate()
  {
    return substate;
  }
  
  /**
   * Sets transaction state. If substate is null then the current substate is kept.
   */
  public void setState(TransactionState newState, Object newSubstate)
  {
    state = newState;
    if (newSubstate != null)
    {
      substate = newSubstate;
    }
  }

  public TransactionId getTransactionId()
  {
    return transactionId;
  }

  
  public void setTransactionId(TransactionId id)
  {
    this.transactionId = id;
  }
  
  public Object getUserData()
  {
    return userData;
  }

  public void setUserData(Object userData)
  {
    this.userData = userData;
  }


  public SipRequest getInitialRequest()
  {
    return initialRequest;
  }

  public TransportInfo getInitialRequestTI()
  {
    return initialRequestTI;
  }

  public abstract void copyTimeoutsFrom(Transaction other);
  
  public abstract void incomingMessage(SipMessage message, TransportInfo ti) throws SipException;

  public boolean isClientTransaction()
  {
    return false;
  }

  public boolean isInviteTransaction()
  {
    return false;
  }

  public boolean isServerTransaction()
  {
    return false;
  }

  
  /**
   * Each stop method returns early when its job is absent, so clean may be called repeatedly.
   */
  public void clean()
  {
    stopTimeoutJob();
    stopTransmissionJob();
    stopRemoveTransactionJob();
  }

  
  public void startRemoveTransactionJob(int interval)
  {
    // Any earlier removal job is cancelled first, so at most one is pending per transaction;
    // startTimeoutJob follows the same rule.
    stopRemoveTransactionJob();
    this.removeTransactionJob = new RemoveTransactionJob(this);
    SipTimer.insert(removeTransactionJob, interval);  
  }

  
  void stopRemoveTransactionJob()
  {
    if (removeTransactionJob == null)
    {
      return;
    }
    SipTimer.remove(removeTransactionJob);
    removeTransactionJob = null;
  }
  
  void startTransmissionJob(SipMessage request, TransportInfo ti, int initialInterval, int maxInterval, int maxDuration)
  {
    // Unlike the timeout and removal jobs, a second start is rejected, so stopTransmissionJob must
    // run before a restart.
    if (transmissionJob != null)
    {
      throw new IllegalStateException("transmission job already started");
    }
    transmissionJob = new TransmissionJob(request, ti, initialInterval, maxInterval, maxDuration);
    // The first firing comes after initialInterval; maxInterval and maxDuration are handed to the
    // TransmissionJob itself.
    SipTimer.insert(transmissionJob, initialInterval);
  }
  
  /**
   * Does nothing when no transmission job is running.
   */
  void setTransmissionIntervalToMax()
  {
    if (transmissionJob != null)
    {
      transmissionJob.setIntervalToMax();
    }
  }

  public void stopTransmissionJob()
  {
    if (transmissionJob == null)
    {
      return;
    }
    SipTimer.remove(transmissionJob);
    transmissionJob = null;
  }
  
  /**
   * Clears the field once the job has fired, so a later stopTimeoutJob does not try to remove it
   * from SipTimer.
   */
  void timeoutCallback()
  {
    this.timeoutJob = null;
  }
  
  void startTimeoutJob(int interval)
  {
    stopTimeoutJob();
    this.timeoutJob = new TimeoutJob(this);
    SipTimer.insert(timeoutJob, interval);
  }

  
  void stopTimeoutJob()
  {
    if (timeoutJob == null)
    {
      return;
    }
    SipTimer.remove(timeoutJob);
    timeoutJob = null;
  }


  public String toString()
  {
    return toString(true);
  }
  
  /**
   * The output has the method, the id, then state, '*' when the transaction is in the table, and
   * the substate name in brackets, followed by each pending job's text when printTimeoutInfo is
   * true.
   */
  String toString(boolean printTimeoutInfo)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(initialRequest.getMethod()).append(" ").append(getTransactionId()).append(" ");
    
    sb.append(" [").append(state.name());
    sb.append(inTransactionTable ? '*' : ' ');
    if (substate != null)
    {
      // substate must be an Enum whenever it is non-null, or this cast throws ClassCastException.
      sb.append(' ').append(((Enum) substate).name());
    }
    sb.append("]");

    if (printTimeoutInfo)
    {
      if (removeTransactionJob != null)
      {
        sb.append(removeTransactionJob.toString());
      }
      if (transmissionJob != null)
      {
        sb.append(transmissionJob.toString());
      }
      if (timeoutJob != null)
      {
        sb.append(timeoutJob.toString());
      }
    }
    
    return sb.toString();
  }

}
