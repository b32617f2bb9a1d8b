/*
 * Takes received UDP datagrams from a UdpQueue, parses each into a SipMessage, checks it, and
 * passes it with its TransportInfo to TransportManager.core.incomingMessage. The raw bytes arrive
 * in the TransportInfo data field and are detached before parsing. When parsing fails, short runs
 * of CR, LF or NUL are logged as keep-alives and anything else as an error. A 400 response is sent
 * only when the headers parsed into a request. A null from the queue ends the loop, which is how
 * UdpQueue shrinks its parser pool.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;

/*
  this class runs in pool inside UdpQueue,
  its has infinite loop, removes the/a message from the UdpQueue,
  parses it, and gives to SipCore
*/

class UdpParserThread extends Thread {
  private static final Logger logParser = UdpTransport.logParser;
  private static final Logger logParserThread = UdpTransport.logParserThread;

  static int incrementValue= 0;

  private final UdpQueue udpQueue;

  UdpParserThread(UdpQueue udpQueue) {
    // Threads are named from a shared counter: UdpParserThread#0, #1, and so on.
    super("UdpParserThread#"+incrementValue++);
    this.udpQueue= udpQueue;
  }

  public void run() {
    if(logParserThread.isDebugEnabled())
        logParserThread.debug(getName()+" started");
    for(;;) {

      TransportInfo ti= udpQueue.get();
      // UdpQueue.get returns null when it asks this thread to terminate, so breaking here ends
      // run.
      if(ti== null) break;

      byte[] buf= (byte[])ti.getData();

      ByteArrayInputStream bais= new ByteArrayInputStream(buf);
      
      SipMessage msg= null; 
      // The TransportInfo passed on no longer holds the raw bytes, but buf keeps them for the
      // error logs below.
      ti.setData(null);
      try {
        msg= SipMessage.parseHeaders(bais, false);
        msg.parseBody(bais);

        msg.lock();

        msg.messageCheck();
        if (msg.isRequest())
            TransportManager.checkViaReceived((SipRequest)msg, ti);
      } catch(Throwable e) {
        // For example, a 4-byte CRLFCRLF packet fails parsing but counts as a keep-alive, so it is
        // logged only at debug level.
        if(isKeepAliveMessage(buf)) {
          if(logParser.isDebugEnabled()) logParser.debug(getName()+" Seems keep alive message: ### "+viewFilter(buf)+" ###");
        } else {
          logParser.error(getName()+" Parsing Error, Message is: ### "+viewFilter(buf)+" ###", e);
        }
        try {
          // msg is non-null only if parseHeaders returned, so a 400 is built only for requests
          // whose headers parsed; createResponseTI derives the destination from the message's Via.
          if(msg!= null && msg.isRequest()) {
            UdpTransport.sendMessage(SipUtil.buildResponse400((SipRequest) msg),  TransportManager.createResponseTI(msg.getVia(true), ti), 0);
          }
        } catch(Throwable ee) {
            logParser.error("can't send 400 Bad Response", ee);
        }
        continue;
      }

      try {
        // Failures in core processing are logged with the full message text, and the loop
        // continues with the next datagram.
        TransportManager.core.incomingMessage(msg, ti);
      } catch(Throwable e) {
        // all other errors
        logParser.error(getName() + " Exception during processing sip message: ----------\r\n" + new String(buf) + "\r\n--------------\r\n", e);
      }
    } // for

    if(logParserThread.isDebugEnabled())
        logParserThread.debug(getName()+" stopped");
  }


  static String viewFilter(byte[] buf) {
    // Logs the message on one line: LF becomes '.', CR becomes ','.
    return new String(buf).replace('\n','.').replace('\r',',');
  }

  /**
   * Checks if a byte array may be a keep-alive packet
   * (at most 10 bytes, all of them CR, LF or NUL)
   */
  static boolean isKeepAliveMessage(byte[] p) {
    // A 12-byte CRLF run returns false here, while an empty array passes the loop and returns
    // true.
    if(p.length > 10)
        return false;
    byte b;
      for (int i = 0; i < p.length; i++) {
          b = p[i];
          if (b != (byte) '\r' && b != (byte) '\n' && b != 0)
              return false;
      }
    return true;
  }


} // UdpParserThread
