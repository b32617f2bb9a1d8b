package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Class holds an info about source (incoming) message, and about where the/each Nictx should send retransmissions.
 */

public class TransportInfo implements Cloneable  {
    static final Logger log= LoggerFactory.getLogger("TransportInfo");

    /*
      transport specific connection object.
      UDP listen point has single socket, so for UDP this field is useless.
    */
    Object connection;

    /*
      index in addresses array, of the current InetAddress/Transport, that $this entity use.
     */
    int index;

    /*
      Every Trx (nictx/nstx/ictx/istx) sends and listen the Retransmissions (or other messages), to the specific InetAddress/Transport,
      all this addresses handled by this class: TransportInfo.
    */
    TransportHostPort[] addresses;

    ListenPoint listenPoint;

    /*
      arbitrary attached data, null data allowed.
      For received UDP datagrams this holds the raw bytes until they are parsed.
     */
    Object data;

    /**
     * Stores the caller's array itself, not a copy. The index is not checked here; an out-of-range
     * value makes getCurrentAddress return null.
     */
    public TransportInfo(TransportHostPort[] addressList, int index, ListenPoint lp, Object data) {
        this.addresses= addressList;
        this.index= index;
        this.listenPoint= lp;
        this.data= data;
        log.debug("constructor to debugging: ti:"+toStringDebug());
    }



    /*
      constructor for incoming message (single remote address and lp)
     */
    public TransportInfo(InetAddress remoteHost, int remotePort, ListenPoint lp) {
        // Index 0 makes the one remote address current. Its transport is taken from the listen
        // point, so the transport test in checkCurrentAddress passes.
        this.index= 0;
        this.addresses= new TransportHostPort[]{ new TransportHostPort(lp.getTransport(), remoteHost, remotePort) };
        this.listenPoint= lp;
        log.debug("constructor for incoming message (single remote address and lp) ti:"+toStringDebug());
    }

    /*
    constructor for DNS resolving.
     */
    public TransportInfo(TransportHostPort[] addressList) {
        // Guarantees at least one address. Index stays 0 and listenPoint null, so
        // checkCurrentAddress reports an error until a search sets a listen point.
        if(addressList == null || addressList.length == 0)
            throw new IllegalArgumentException("TransportInfo: addresses cannot be null/empty");
        this.addresses= addressList;
        log.debug("constructor for DNS resolving. ti:"+toStringDebug());
    }

    public ListenPoint getCurrentAddressListenPoint() {
        return listenPoint;
    }

    public void setData(Object data) {
        this.data= data;
    }

    public Object getData() {
        return this.data;
    }

    public Object getConnection() {
        return connection;
    }

    public void setConnection(Object connection) {
        this.connection = connection;
    }


    /*
      get a pointer to the current address, whose the index points.
      not correct index must be an error, so we return null when:
      if index< 0, or index >= addresses.length
     */
    public TransportHostPort getCurrentAddress() {
        // -1 is the "no usable address" marker set by a failed search; returning early avoids
        // throwing and catching for it.
        if(this.index< 0)
            return null;
        try {
            TransportHostPort address= this.addresses[this.index];
            return address;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }



    /*
      correct TransportInfo have address, and listenPoint,
      this method return null or a string error "desc"
     */
    public String checkCurrentAddress() {
        return checkCurrentAddress(null);
    }

    /*
      correct TransportInfo have address, and listenPoint,
      this method return null or a string error "desc"
     */
    public String checkCurrentAddress(Transport txp) {
        // Checks run in this order because each later test dereferences what the earlier ones
        // proved non-null.
        TransportHostPort curAddr= getCurrentAddress();
        if(curAddr== null) {
            log.error("no current address error:"+toStringDebug());
            return "TransportInfo: no current address. index="+this.index;
        }
        if(this.listenPoint== null) {
            log.error("no listen point error:"+toStringDebug());
            return "TransportInfo: no listen point set for current address";
        }
        if(this.listenPoint.isClosed()) {
            log.error("listen point closed error:"+toStringDebug());
            return "TransportInfo: listen point is closed";
        }

        boolean addrIPv6= curAddr.isIPv6();
        boolean lstIPv6= this.listenPoint.isIPv6();
        if(addrIPv6!= lstIPv6) {
            log.error("listen point and current address IPv4/IPv6 mismatch: "+toStringDebug());
            return "TransportInfo: address: "+(addrIPv6?"IPv6":"IPv4")
                    +" listen point: "+(lstIPv6?"IPv6":"IPv4");
        }
        Transport addrTxp=curAddr.getTransport();
        Transport lstTxp= this.listenPoint.getTransport();
        // Transport values are enum constants, so identity comparison is exact.
        if(addrTxp!= lstTxp) {
            log.error("listen point and current address transport mismatch: "+toStringDebug());
            return "TransportInfo: address transport: "+addrTxp.name()
                    +" listen point: "+lstTxp.name();
        }
        // A null txp skips this test; the no-argument overload relies on that.
        if(txp!= null && txp!= addrTxp) {
            log.error("transport error: "+toStringDebug());
            return "TransportInfo: address transport: "+addrTxp.name()+" sending by: "+ txp.name();
        }
        return null;
    }

    /*
      set the index to the first usable address that has a listen point for its IP version/transport.
      Later when another endpoint should be used, use searchRoundNextRemoteAddress().
      return false when no usable address found, the index is then set to -1.
     */
    public boolean searchFirstUsableAddress(Boolean requestedAddrIPv6, Transport txp) {
        // Locked so index and listenPoint are always updated together with respect to other
        // searches on this instance.
        synchronized (this) {
            log.debug("searchFirstUsableAddress isIPv6=" +
                    (requestedAddrIPv6 != null ? requestedAddrIPv6.toString() : "null") +
                    " transport=" +
                    (txp != null ? txp.name() : "null") +
                    " ti:" + toStringDebug());
            int len = this.addresses.length;
            for (int i = 0; i < len; ++i) {
                TransportHostPort thp = this.addresses[i];
                // A null filter means any IP version or any transport.
                if (requestedAddrIPv6 != null && thp.isIPv6() != requestedAddrIPv6.booleanValue()) continue;
                if (txp != null && thp.getTransport() != txp) continue;
                // The listen point is chosen by this address's own IP version and transport, not
                // the previous listenPoint.
                ListenPoint lp = TransportManager.getFirstListenPoint(thp.isIPv6(), thp.getTransport());
                if (lp == null) continue;
                this.index = i;
                this.listenPoint = lp;
                log.debug("searchFirstUsableAddress success, ti: " + toStringDebug());
                return true;
            }
            // On failure listenPoint keeps its old value; only index == -1 marks the failure.
            this.index = -1;
            log.error("searchFirstUsableAddress failed, ti:" + toStringDebug());
            return false;
        }
    }

    /**
     * ti must have a current address, since its IP version and transport are read directly.
     */
    public boolean searchFirstUsableAddress(TransportInfo ti) {
        TransportHostPort thp= ti.getCurrentAddress();
        return searchFirstUsableAddress(thp.isIPv6(), thp.getTransport());
    }

    public boolean searchFirstUsableAddress() {
        return searchFirstUsableAddress(null, null);
    }

    /*
      move the current address to the next remote address in the address list (round robin)
      that uses the given transport and has a listen point.

      @param index, the index where the search stops (usually where it started).
      @param transport, the transport only for we search addresses.
      @return false if not find usable address.
     */
    public boolean searchRoundNextRemoteAddress(int index, Transport transport) {
        synchronized (this) {
            log.debug("searchRoundRemoteAddress startIndex="+
                    Integer.toString(index)+" transport="+
                    (transport!= null? transport.name(): "null")+" ti:"+toStringDebug());
            if(transport== null)
                throw new IllegalArgumentException("transport cannot be null");
            // -1 has no successor, so searchFirstUsableAddress must have succeeded first.
            if(this.index== -1) {
                log.error("searchRoundRemoteAddress failed, because index==-1");
                return false;
            }
            for(;;) {
                // Wraps around; with 3 addresses, index 2 moves to 0. The stop test runs before
                // the address is examined, so the address at the stop index is never picked. On
                // failure index is left at the stop index, not -1, and listenPoint is unchanged.
                this.index= (this.index+1)% this.addresses.length;
                if(this.index== index) {
                    log.error("searchRoundRemoteAddress failed, ti:"+toStringDebug());
                    return false;
                }
                TransportHostPort thp= this.addresses[this.index];
                // Only the transport is filtered; the IP version may differ from the previous
                // address.
                if(thp.getTransport()!= transport) {
                    continue;
                }
                ListenPoint lp= TransportManager.getFirstListenPoint(thp.isIPv6(),thp.getTransport());
                if(lp!= null) {
                    this.listenPoint= lp;
                    log.debug("searchRoundRemoteAddress success, ti:"+toStringDebug());
                    break;
                }
            }
            return true;
        }
    }

    public int getCurrentAddressIndex() {
        return index;
    }

    /**
     * No range check; an out-of-range value makes getCurrentAddress return null.
     */
    public void setCurrentAddressIndex(int curAddrIndex) {
        this.index= curAddrIndex;
    }

    public Transport getCurrentAddressTransport() {
        TransportHostPort l= getCurrentAddress();
        if(l== null) return null;
        return l.getTransport();
    }

    public boolean isCurrentAddressIPv6() {
        TransportHostPort l= getCurrentAddress();
        if(l== null) return false;
        return l.isIPv6();
    }

    public boolean isUDP() {
        Transport t= getCurrentAddressTransport();
        return t== Transport.UDP;
    }

    public boolean isTCP() {
        Transport t= getCurrentAddressTransport();
        return t== Transport.TCP;
    }

    public boolean isTLS() {
        Transport t= getCurrentAddressTransport();
        return t==Transport.TLS;
    }

    public boolean isWS() {
        Transport t= getCurrentAddressTransport();
        return t==Transport.WS;
    }

    public boolean isWSS() {
        Transport t= getCurrentAddressTransport();
        return t==Transport.WSS;
    }


    /**
     * Only UDP counts as unreliable; TCP, TLS, WS and WSS do not.
     */
    public boolean isNotReliable() {
        return isUDP();
    }

    /**
     * WS and WSS are not counted as streams here.
     */
    public boolean isStream() {
        Transport t= getCurrentAddressTransport();
        return (t== Transport.TCP || t== Transport.TLS);
    }

    /**
     * The clone gets its own array, so replacing an entry in one does not affect the other. The
     * TransportHostPort entries, listenPoint, connection and data are shared.
     */
    public Object clone() {
        try {
            TransportInfo clone= (TransportInfo)super.clone();
            clone.addresses= new TransportHostPort[this.addresses.length];
            System.arraycopy(this.addresses, 0,   clone.addresses, 0,   this.addresses.length);
            return clone;
        } catch(CloneNotSupportedException cnse) {
            throw new InternalError(); // should never happen
        }
    }


    public String toString() {
        // An invalid instance prints as its error text, and checkCurrentAddress also writes an
        // error log.
        String err= checkCurrentAddress();
        if(err!= null)
            return err;
        StringBuffer sb= new StringBuffer();
        sb.append("TransportInfo ");
        sb.append('[');
        for(int i= 0; i< this.addresses.length; ++i) {
            TransportHostPort thp= this.addresses[i];
            if(i!= 0)
                sb.append(' ');
            if(i==index) sb.append('>');
            sb.append(thp.toString());
            if(i==index) sb.append('<');
        }
        sb.append(']');
        sb.append(" lp="+listenPoint);
        return sb.toString();
    }

    public String toStringDebug() {
        StringBuffer sb= new StringBuffer();
        // Tolerates null addresses and an unset listen point, because the constructors call it
        // before every field is set.
        if(this.addresses!= null) {
            sb.append(" [");
            for(int i= 0; i< this.addresses.length; ++i) {
                TransportHostPort thp= this.addresses[i];
                if(i!= 0)
                    sb.append(' ');
                if(i==index) sb.append('>');
                sb.append(thp.toString());
                if(i==index) sb.append('<');
            }
            sb.append(']');
            if(index== -1) {
                sb.append(" (index==-1) ");
            }
        } else
            sb.append(" address is null");
        sb.append(" lp="+listenPoint);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Only the current address and the listen point's local host take part, matching equals.
        // Both must be non-null.
        return getCurrentAddress().hashCode()*17+listenPoint.localHost.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof TransportInfo))
            return false;
        TransportInfo oo= (TransportInfo)o;
        // Other addresses, index, connection and data are ignored, so infos with different lists
        // but the same current address are equal.
        if(!getCurrentAddress().equals(oo.getCurrentAddress()))
            return false;
        if(!listenPoint.equalsLocalHost(oo.listenPoint))
            return false;
        return true;
    }

}
