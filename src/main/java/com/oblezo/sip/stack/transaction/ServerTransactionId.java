/*
 * Derives the key used to match an incoming SIP request to its server transaction. create reads
 * the top Via and picks New when the branch starts with a fixed seven-character prefix. Otherwise
 * it picks Old, which builds a composite key from the request URL, Call-ID, tags, CSeq and a Via
 * key. Both kinds map ACK to INVITE, cache their hash lazily, and compare the same fields they
 * hash, so instances work as map keys. getModifiedToSearchCancelingTransaction returns a copy
 * rewritten to find the INVITE that a request cancels.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;

public abstract class ServerTransactionId extends TransactionId
{
  /**
   * Throws SipException when the request has no Via; a null branch, or one without the prefix,
   * leads to the Old key.
   */
  public static ServerTransactionId create(SipRequest request) throws SipException
  {
    Via topVia = request.getVia(true);

    if (topVia == null) {
      throw new SipException("ServerTransactionId: request without Via");
    }
    
    String branch = topVia.getBranch();
    
    if (branch != null && branch.startsWith("z9hG4bK"))
    {
      // New format.
      return new New(request);
    } else
    {
      // Old format.
      return new Old(request);
    }
    
  }
  
  /**
   * Only Old supports this and setUseToTag; New throws UnsupportedOperationException, so callers
   * must check isOldFormat first.
   */
  public abstract boolean hasToTag();

  public abstract void setUseToTag(boolean useToTag);
  
  public abstract ServerTransactionId getModifiedToSearchCancelingTransaction();

  public abstract boolean isOldFormat();
  
  
  public static class Old extends ServerTransactionId implements Cloneable
  {
    String requestURL;
    String callId;
    String fromTag;
    String toTag;
    /**
     * When false, the To tag is left out of hashCode, equals and toString, so this id can match
     * one stored without a To tag.
     */
    boolean useToTag;
    long sequenceNumber;
    String method;
    String topViaKey;
    /**
     * Cached hashCode, where 0 means not yet computed; code that changes a hashed field resets it
     * to 0.
     */
    int hash;
    
    /** Old format. */
    private Old(SipRequest request) throws SipException
    {
      SipURL requestURL = request.getRequestURL();
      StringBuffer sb = new StringBuffer();

      if (requestURL.hasProtocol())
      {
        sb.append(requestURL.getProtocol()).append(':');
      }
      if (requestURL.hasUserName())
      {
        sb.append(requestURL.getUserName()).append('@');
      }
      sb.append(requestURL.getHost().toLowerCase());
      if (requestURL.hasPort() && requestURL.getPort() != 5060)
      {
        sb.append(':').append(requestURL.getPort());
      }

      this.requestURL = sb.toString();
      callId = request.getCallId();
      fromTag = request.getFrom().getTag();

      toTag = request.getTo().getTag();
      useToTag = true;
      sequenceNumber = request.getCSeq().getSequenceNumber();
      method = request.getMethod();
      // ACK is keyed as INVITE so that an ACK finds the INVITE transaction it belongs to.
      if (method.equals("ACK"))
      {
        method = "INVITE";
      }

      // The Via key is the lower-cased host, then ;branch if present, then :port unless the port
      // is 5060; unlike the URL key, hasPort is not checked here.
      Via topVia = request.getVia(true);
      sb = new StringBuffer();
      sb.append(topVia.getHost().toLowerCase());
      String branch = topVia.getBranch();
      if (branch != null)
      {
        sb.append(';').append(branch);
      }
      if (topVia.getPort() != 5060)
      {
        sb.append(':').append(topVia.getPort());
      }
      topViaKey = sb.toString();
    }


    public boolean hasToTag()
    {
      return toTag != null;
    }
    
    public void setUseToTag(boolean useToTag)
    {
      // The To tag enters the hash only while useToTag is true, so a real change of the flag drops
      // the cached hash; setting the same value keeps it.
      if (this.useToTag != useToTag)
      {
        hash = 0; // Changes hash.
      }
      this.useToTag = useToTag;
    }
    
    /**
     * Returns a copy with method INVITE and no To tag, so it can equal the id of the INVITE
     * transaction being cancelled, while this instance stays unchanged.
     */
    public ServerTransactionId getModifiedToSearchCancelingTransaction()
    {
      try
      {
        Old tid = (Old) clone();
        tid.method = "INVITE";
        tid.toTag = null;
        tid.hash = 0; // Changes hash.
        
        return tid;
      }
      catch (CloneNotSupportedException e) { return null; }
    }

    
    public int hashCode()
    {
      // Each field is added in turn after multiplying by 29; the To tag adds 0 when unused or
      // null, and the sequence number is truncated to int.
      if (hash == 0)
      {
        hash = requestURL.hashCode();
        hash = hash * 29 + callId.hashCode();
        hash = hash * 29 + (int) sequenceNumber;
        hash = hash * 29 + method.hashCode();
        hash = hash * 29 + topViaKey.hashCode();
        hash = hash * 29 + (useToTag && toTag != null ? toTag.hashCode() : 0);
        hash = hash * 29 + (fromTag != null ? fromTag.hashCode() : 0);
      }
      return hash;
    }


    public boolean equals(Object obj)
    {
      if (!(obj instanceof Old))
      {
        return false;
      }
      Old other = (Old) obj;
      if (!requestURL.equals(other.requestURL))
      {
        return false;
      }
      if (!callId.equals(other.callId))
      {
        return false;
      }
      if (fromTag == null)
      {
        if (other.fromTag != null)
        {
          return false;
        }
      } else
      {
        if (!fromTag.equals(other.fromTag))
        {
          return false;
        }
      }
      // Only this instance's useToTag is consulted; the other's To tag is compared as stored.
      String toTag = useToTag ? this.toTag : null;
      if (toTag == null)
      {
        if (other.toTag != null)
        {
          return false;
        }
      } else
      {
        if (!toTag.equals(other.toTag))
        {
          return false;
        }
      }
      if (sequenceNumber != other.sequenceNumber)
      {
        return false;
      }
      if (!method.equals(other.method))
      {
        return false;
      }
      if (!topViaKey.equals(other.topViaKey))
      {
        return false;
      }
      return true;
    }


    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("stid:");
      sb.append(requestURL);
      sb.append('#');
      sb.append(callId);
      sb.append('#');
      sb.append(fromTag);
      sb.append('#');
      sb.append(useToTag ? toTag : null);
      sb.append('#');
      sb.append(sequenceNumber);
      sb.append(':');
      sb.append(method);
      sb.append('#');
      sb.append(topViaKey);
      return sb.toString();
    }


    public boolean isOldFormat()
    {
      return true;
    }

  }
  
  /**
   * Key made of the branch without its prefix, the top Via's sent-by host and port, and the
   * method.
   */
  public static class New extends ServerTransactionId implements Cloneable
  {
    String branch;
    String sendBy;
    String method;
    int hash;
    
    private New(SipRequest request) throws SipException
    {
      Via topVia = request.getVia(true);
      branch = topVia.getBranch();
      if (branch == null)
      {
        throw new SipException("ServerTransactionId.New: top Via without branch");
      }

      // Removes the seven-character prefix, which create has already checked.
      branch = branch.substring(7);

      sendBy = topVia.getHost().toLowerCase();
      // The port is appended only when the Via reports a non-default port, so a bare host and the
      // host with its default port give the same sendBy.
      if (!topVia.isDefaultPort())
      {
        sendBy += ":" + topVia.getPort();
      }
      
      method = request.getMethod();
      if (method.equals("ACK"))
      {
        method = "INVITE";
      }
    }
 
    public boolean hasToTag()
    {
      throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
    }

    public void setUseToTag(boolean useToTag)
    {
      throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
    }
    
    /**
     * Only the method is rewritten to INVITE, since To tags play no part in this key; branch and
     * sendBy then match the INVITE's.
     */
    public ServerTransactionId getModifiedToSearchCancelingTransaction()
    {
      try
      {
        New tid = (New) clone();
        tid.method = "INVITE";
        tid.hash = 0; // Changes hash.
        
        return tid;
      }
      catch (CloneNotSupportedException e) { return null; }
    }    
    
    public int hashCode()
    {
      if (hash == 0)
      {
        hash = sendBy.hashCode();
        hash = hash * 29 + branch.hashCode();
        hash = hash * 29 + method.hashCode();
      }
      return hash;
    }

    public boolean equals(Object obj)
    {
      if (!(obj instanceof New))
      {
        return false;
      }
      New other = (New) obj;
      if (!branch.equals(other.branch))
      {
        return false;
      }
      if (!sendBy.equals(other.sendBy))
      {
        return false;
      }
      if (!method.equals(other.method))
      {
        return false;
      }
      return true;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("stid:");
      sb.append(branch);
      sb.append('#');
      sb.append(sendBy);
      sb.append('#');
      sb.append(method);
      return sb.toString();
    }


    public boolean isOldFormat()
    {
      return false;
    }

  }  
}
