/*
 * Registry of listen points with a cached array snapshot for lock-free readers. Writers are
 * synchronized on the list object. They drop the snapshot before changing the list, and the next
 * reader rebuilds it under the same lock. Lookups match on InetAddress.equals and port.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenPointList {
    List<ListenPoint> list = new ArrayList<ListenPoint>();
    /**
     * A copy of list taken under the lock. It is null whenever list has changed since the last
     * copy.
     */
    volatile ListenPoint[] allListenPoints = null;
    void clearSaved() {
        allListenPoints = null;
    }
    public int size() {
        ListenPoint[] all = getAllListenPoints();
        return all.length;
    }
    public ListenPoint getListenPoint(InetAddress host, int port) {
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        ListenPoint[] all = getAllListenPoints();
        for (ListenPoint it : all) {
            if (host.equals(it.localHost) && port == it.localPort) {
                return it;
            }
        }
        return null;
    }

    public ListenPoint[] getAllListenPoints() {
        ListenPoint[] all = allListenPoints;
        if (all == null) {
            // A reader that sees null takes the lock, so it waits for a writer in progress and
            // copies the finished list.
            synchronized (this) {
                all = new ListenPoint[list.size()];
                list.toArray(all);
                allListenPoints = all;
            }
        }
        return all;
    }

    /**
     * Add new listen point if it not exist.
     * @return true - if listen point was added
     *         false - if listen point already exists (with same host and port)
     */
    public synchronized boolean addListenPoint(ListenPoint k) {
        // A duplicate is detected by host and port only; transport is not compared here.
        ListenPoint lp = getListenPoint(k.getAddress(), k.getPort());
        if (lp != null) {
            return false;
        }
        // The snapshot is cleared before the list changes, so no reader can later pick up a copy
        // that misses this addition.
        clearSaved();
        list.add(k);
        return true;
    }
    public synchronized ListenPoint removeListenPoint(InetAddress host, int port) {
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        for (Iterator<ListenPoint> iterator = list.iterator(); iterator.hasNext();) {
            ListenPoint lp = iterator.next();
            if (host.equals(lp.localHost) && port == lp.localPort) {
                clearSaved();
                iterator.remove();
                return lp;
            }
        }
        return null;
    }
    /**
     * Unlike the lookups above, this reads the live list under the lock and returns a new array
     * each call, empty when nothing matches.
     */
    public ListenPoint[] getListenPoint(InetAddress localAddr) {
        synchronized (this) {
            ListenPoint[] a;
            List<ListenPoint> tmp = new ArrayList<ListenPoint>();
            for (ListenPoint it : list) {
                if (it.localHost.equals(localAddr)) {
                    tmp.add(it);
                }
            }
            a = new ListenPoint[tmp.size()];
            tmp.toArray(a);
            return a;
        }
    }
}
