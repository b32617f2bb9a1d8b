/*
 * Manages WebSocket listen points and sends SIP messages over WS or WSS connections. Two static
 * lists hold the plain and the secure listen points. The add and remove methods are synchronized
 * on the class, and a removed point is closed. sendMessage gets its connection from the
 * TransportInfo. It resets the address when the current listen point is closed, checks address and
 * transport, and drops a closed connection. It creates a new connection only when the flags allow
 * it, opens it and starts its thread if it is new, then writes while holding a lock on the
 * connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTransport {
	
	final static Logger logSend = LoggerFactory.getLogger("WsSend");
	final static Logger logRecv = LoggerFactory.getLogger("WsRecv");
	final static Logger logConn = LoggerFactory.getLogger("WsConn");
	final static Logger logKeepAlive = LoggerFactory.getLogger("WsKeepAlive");
	
	final static AtomicInteger idGenerator = new AtomicInteger();
	/**
	 * Process-wide message counters; getMessagesNumber and clearMessagesNumber pick one by the
	 * forSend flag, where true selects the send counter.
	 */
	final static AtomicLong sendMessagesNumber = new AtomicLong();
	final static AtomicLong receiveMessagesNumber = new AtomicLong();	
	static long keepAliveSendPingMs;
	static long keepAliveWaitPongMs;
	static int connectionTimeout = 10000;
	
	final static ListenPointList wsListenPoints = new ListenPointList();
	final static ListenPointList wssListenPoints = new ListenPointList();
	
	/**
	 * Stores both keep-alive values in static fields with no range check, so zero or negative
	 * values are kept as given.
	 */
	public static void setKeepAlive(long sendPingMs, long waitPongMs) {
		keepAliveSendPingMs = sendPingMs;
		keepAliveWaitPongMs = waitPongMs;
	}
	
	/**
	 * Synchronized on the class so these adds and removes do not interleave; building the listen
	 * point may throw SipException before anything is added, otherwise the flag from
	 * addListenPoint is returned.
	 */
	public static synchronized boolean addWsListenPoint(InetAddress localInetAddress, int port) throws SipException {
		WsListenPoint lp = new WsListenPoint(localInetAddress, port);
		return wsListenPoints.addListenPoint(lp);
	}
	
	public static synchronized boolean addWssListenPoint(InetAddress localInetAddress, int port) throws SipException {
		WssListenPoint lp = new WssListenPoint(localInetAddress, port);
		return wssListenPoints.addListenPoint(lp);
	}
	
	/**
	 * The point is taken out of the list first and only then closed; when nothing matches address
	 * and port the method returns false and does nothing else.
	 */
	public static synchronized boolean removeWsListenPoint(InetAddress localInetAddress, int port) throws SipException {
		WsListenPoint lp = (WsListenPoint) wsListenPoints.removeListenPoint(localInetAddress, port);
		if (lp != null) {
			lp.close();
		}
		return lp != null;
	}
	
	public static synchronized boolean removeWssListenPoint(InetAddress localInetAddress, int port) throws SipException {
		WssListenPoint lp = (WssListenPoint) wssListenPoints.removeListenPoint(localInetAddress, port);
		if (lp != null) {
			lp.close();
		}
		return lp != null;
	}
	
	public static ListenPoint[] getWsListenPoints() {
		ListenPoint[] points = wsListenPoints.getAllListenPoints();
		return points;
	}
	
	public static ListenPoint[] getWssListenPoints() {
		ListenPoint[] points = wssListenPoints.getAllListenPoints();
		return points;
	}
	
	public static ListenPoint[] getWsListenPoints(InetAddress localInetAddress) {		
		ListenPoint[] lp = wsListenPoints.getListenPoint(localInetAddress);
		return lp;
	}
	
	public static ListenPoint[] getWssListenPoints(InetAddress localInetAddress) {		
		ListenPoint[] lp = wssListenPoints.getListenPoint(localInetAddress);
		return lp;
	}
	
	public static ListenPoint getWsListenPoint(InetAddress localInetAddress, int port) {		
		ListenPoint lp = wsListenPoints.getListenPoint(localInetAddress, port);
		return lp;
	}
	
	public static ListenPoint getWssListenPoint(InetAddress localInetAddress, int port) {		
		ListenPoint lp = wssListenPoints.getListenPoint(localInetAddress, port);
		return lp;
	}
	
	/**
	 * Walks the array fetched before any removal and removes each entry through
	 * removeWsListenPoint; any Throwable is swallowed so one failing close does not stop the
	 * remaining points.
	 */
	public static void removeAllWsListenPoints() {
		ListenPoint[] points = wsListenPoints.getAllListenPoints();
		for(ListenPoint p: points) {
			try {
				removeWsListenPoint(p.getAddress(), p.getPort());
			} catch(Throwable e) {						
			}
		}
	}
	
	public static void removeAllWssListenPoints() {
		ListenPoint[] points = wssListenPoints.getAllListenPoints();
		for(ListenPoint p: points) {
			try {
				removeWssListenPoint(p.getAddress(), p.getPort());
			} catch(Throwable e) {						
			}
		}
	}
	
	public static long getMessagesNumber(boolean forSend) {
		AtomicLong i = forSend ? sendMessagesNumber:receiveMessagesNumber;		
		return i.get();
	}
	
	public static void clearMessagesNumber(boolean forSend) {
		AtomicLong i = forSend ? sendMessagesNumber:receiveMessagesNumber;		
		i.set(0);
	}
	
	public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
		// A closed current listen point makes its connection unusable: the streams are closed, the
		// connection is detached, and the TransportInfo moves to its first usable address; if
		// there is none the send fails with SipException.
		ListenPoint currListenPoint = ti.getCurrentAddressListenPoint();
		if (currListenPoint != null && currListenPoint.isClosed()) {			
			logConn.warn("transport info: listen point is closed. Close connection");
			WebSocketConnection connWs = (WebSocketConnection) ti.getConnection();
			if (connWs != null) {
				connWs.closeStreams();
				ti.setConnection(null);
			}
			logConn.debug("transport info: reset listen point...");
			if (!ti.searchFirstUsableAddress()) {				
				throw new SipException("No exist listen point for addresses: " + ti);
			}
		}
		// Address and transport problems are thrown as SipException; failures after this point are
		// passed to TransportManager.transportError and the method returns normally.
		String err = ti.checkCurrentAddress(null);
		if (err == null) {
			Transport transport = ti.getCurrentAddressTransport();
			if (transport != Transport.WS && transport != Transport.WSS) {
				err = "Wrong transport" + transport.name() + " (must be WS or WSS)";
			}
		}
		if (err != null) {
			logSend.error("sendMessage " + err);
			throw new SipException(err);
		}		
		// A connection already in state 4 is cleared from the TransportInfo here so that, when the
		// create flag is set, a fresh one replaces it below.
		WebSocketConnection connWs = (WebSocketConnection) ti.getConnection();
		// state 4: connection is closed
		if (connWs != null && connWs.getState() == 4) {
			ti.setConnection(null);
			logConn.error("sendMessage: clear closed connection from ti");
			connWs = null;			
		}
		
		if (connWs == null) {
			// Without the create flag no connection is opened; the error goes to transportError
			// and the message is not sent.
			if (!TransportManager.isCreateFlag(flags)) {
				if (logConn.isWarnEnabled()) {
					logConn.warn("sendMessage - connection no exists (no create flag): " + ti);
				}
				RuntimeException e = new RuntimeException("Non exist ws/wss connection");
				TransportManager.transportError(flags, ti, e);
				return;
			}
			connWs = new WebSocketConnection(ti);
		}
		// Holding the connection's lock serialises the state check, any open and the write among
		// senders that share this connection.
		synchronized (connWs) {
			int state = connWs.getState();
			// 0: not opened yet, 1: ready for writing, 4: closed; other states send nothing
			switch(state) {
			case 4:
				ti.setConnection(null);
				logConn.error("sendMessage: WebSocketConnection is closed");
				TransportManager.transportError(flags, ti, new RuntimeException("WebSocketConnection is closed"));
				return;
			// A new connection is opened and then run on its own thread; if opening fails it is
			// closed, the error is reported and the message is dropped.
			case 0:
				try {
					connWs.openConnection();
				} catch (Throwable e) {
					String text = "Can't establish connection: " + connWs;
					logConn.error(text, e);
					connWs.closeConnection();
					TransportManager.transportError(flags, ti, e);
					return;
				}
				new Thread(connWs).start();
				break;
			case 1:
				break;
			// Any other state returns without writing and without reporting an error.
			default:
				return;
			}
			try {
				// A write failure is reported through transportError, and the connection stays
				// attached to the TransportInfo.
				connWs.write(message);
			} catch (Throwable e) {
				if (logConn.isWarnEnabled()) {
					logConn.warn("sendMessage write error", e);
				}
				TransportManager.transportError(flags, ti, e);
			}
			return;
		}
		
	}
}
