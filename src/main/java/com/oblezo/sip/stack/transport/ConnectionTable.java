/*
 * Keeps the live connections of one transport, keyed by TransportInfo in a ConcurrentHashMap. A
 * RemoveExpiredJob is scheduled on SipTimer at construction and rescheduled every cleanInterval.
 * On each run it closes and removes connections whose expireTime has passed. Senders use get and
 * putIfAbsent so that concurrent creators agree on one connection per key. close() cancels the job
 * and closes every remaining connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ConnectionTable {
    Logger log;
    /**
     * The key is the connection's own TransportInfo. remove() relies on c.transportInfo matching
     * the key it was stored under.
     */
    ConcurrentHashMap<TransportInfo, Connection> map;
    RemoveExpiredJob job;
    long cleanInterval;

    public ConnectionTable(Logger log, int capacity, long cleanInterval) {
        this.log = log;
        this.cleanInterval = cleanInterval;
        job = new RemoveExpiredJob(this);
        // The first sweep runs one cleanInterval after construction.
        SipTimer.insert(job, cleanInterval);
        map = new ConcurrentHashMap<TransportInfo, Connection>(capacity);
    }

    /**
     * null - if connection not exist
     */
    public Connection get(TransportInfo info) {
        return map.get(info);
    }

    public Connection putIfAbsent(TransportInfo info, Connection connection) {
        // Returns null when this connection was stored. Otherwise it returns the connection
        // already present, which the caller must use instead of its own.
        Connection old = map.putIfAbsent(info, connection);
        if (old == null) {
            if (log.isDebugEnabled()) {
                String b = "Added: " + connection.name;
                log.debug(b);
            }
        } else {
            String b = "Can't add. Already exist: " + old.name;
            log.error(b);
        }
        return old;
    }

    /**
     * Add connection to connection table.
     * Close previous connection if exist.
     * Normally previous connection should not exist.
     */
    public void put(TransportInfo info, Connection connection) {
        // Unlike putIfAbsent, this overwrites: the displaced connection is closed below so that it
        // does not linger unreferenced with open streams.
        Connection old = map.put(info, connection);
        if (old == null) {
            if (log.isDebugEnabled()) {
                String b = "Added: " + connection.name;
                log.debug(b);
            }
        } else {
            String b = "Replaced: existed " + old.name + " to new " + connection.name;
            log.error(b);
            old.closeStreams();
        }
    }

    public void remove(Connection c) {
        // Removes whatever connection is currently mapped to c's key. Nothing is logged when the
        // key is absent.
        Connection prev = map.remove(c.transportInfo);
        if (prev != null) {
            if (log.isDebugEnabled()) {
                String b = "Removed: " + c;
                log.debug(b);
            }
        }
    }

    public void removeExpiredLoop() {
        long current = System.currentTimeMillis();
        for (Iterator<Map.Entry<TransportInfo, Connection> > iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<TransportInfo, Connection> e = iterator.next();
            Connection c  = e.getValue();
            // The comparison is strict. With expireTime 1000, a sweep at 1000 keeps the
            // connection, and a sweep at 1001 closes and removes it.
            if (current > c.expireTime) {
                c.closeStreams();
                // Removal goes through the iterator, which ConcurrentHashMap allows while other
                // threads keep adding and removing entries.
                iterator.remove();
                if (log.isDebugEnabled()) {
                    String b = "Expired: " + c.toString();
                    log.debug(b);
                }
            }
        }
    }

    // for log & debug
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------ connection table ------------\n");
        for (Map.Entry<TransportInfo, Connection> e : map.entrySet()) {
            Connection s = e.getValue();
            sb.append(s.toString());
            sb.append('\n');
        }
        sb.append("------------------------------------------\n");
        return sb.toString();
    }

    public void clear() {
        for (Iterator<Map.Entry<TransportInfo, Connection> > iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<TransportInfo, Connection> e = iterator.next();
            Connection c  = e.getValue();
            c.closeStreams();
            iterator.remove();
        }
    }
    void close() {
        // The timer job is cancelled before clearing, so that no sweep runs on the table after
        // close.
        if (job != null) {
            SipTimer.remove(job);
        }
        job = null;
        clear();
    }

    static class RemoveExpiredJob extends MVTimerJob {
        ConnectionTable table;
        public RemoveExpiredJob(ConnectionTable table) {
            super(false, true);
            this.table = table;
        }
        @Override
        public long process() {
            table.removeExpiredLoop();
            return table.cleanInterval; // next iteration after period
        }
    } // RemoveExpiredJob
}
