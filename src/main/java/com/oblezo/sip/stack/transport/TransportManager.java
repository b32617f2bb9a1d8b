/*
 * Central static hub for the SIP transport layer: initialize reads configuration once, opens
 * listen points on the UDP, TCP, TLS, WS and WSS transport classes, and each later send,
 * listen-point query or counter call is dispatched to the matching class by its Transport value.
 * Via and Contact headers for outgoing messages are built from a listen point and can be remapped
 * through a NAT binding, while response targets are derived from the request's top Via. All
 * methods share static state (core, resolver, hooks, flags, thread pool), so initialize must run
 * before listen points are added or removed, and close resets it. Incoming messages and
 * transport-error callbacks run on a cached thread pool.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sip.resolver.IpPref;
import com.oblezo.sip.resolver.Location;
import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class TransportManager manages all transport protocols: UDP, TCP, TLS, WS, WSS.
 */
public class TransportManager {

    /**
     * Three named loggers separate general messages, Via-check timing and listen-point activity,
     * so each can be set to its own level.
     */
    private static final Logger log = LoggerFactory.getLogger("TransportManager");
    private static final Logger logVia = LoggerFactory.getLogger("CheckVia");
    private static final Logger logLp = LoggerFactory.getLogger("ListenPoint");

    /**
     * Limit in bytes for a UDP message. A calculateMessageSize result can be compared with it:
     * 1250 bytes without a Via plus the 80-byte allowance gives 1330, which is above the limit.
     */
    public static final int UDP_MESSAGE_MAX_SIZE = 1300;
    /**
     * Process-wide counter appended to each branch built by generateUniqueBranch; getAndIncrement
     * keeps values distinct across threads even when two branches are built in the same
     * millisecond from the same address.
     */
    static AtomicInteger unique = new AtomicInteger(0);
    static boolean useSipShortForm = false;
    static boolean checkUdpMessageMaxSize;
    /**
     * Set by initialize or setCore and cleared by close; null means not initialized.
     * IncomingMessageProcessing reads it when the task runs, not when the task is queued.
     */
    static CoreInterface core;
    /**
     * On by default, so checkViaReceived adds a received parameter whenever the source address
     * text differs from the Via host.
     */
    static boolean isViaReceivedCheckOn = true;
    /**
     * Read by getLocalVia: when true, each locally built UDP Via gets an empty rport parameter. It
     * defaults to false until initialize copies the configured value.
     */
    static boolean isViaRPortCheckOn;
    /**
     * When true, checkViaReceived adds rport with the source port to an incoming UDP request whose
     * top Via has no rport at all.
     */
    static boolean isForceRPort;
    static boolean natTraversalContact;
    /**
     * Default IP family preference for DNS, used by getTI; createResponseTI passes IPv4 or IPv6
     * explicitly instead.
     */
    static IpPref ipPref = IpPref.IPv6or4;
    /**
     * Created once in the static block and never replaced; it runs incoming message processing and
     * transport-error callbacks, and getThreadPool hands it out to other code.
     */
    static ExecutorService threadPool;
    /**
     * Optional; when set, getLocalVia and getLocalContact replace the local socket address with
     * the address this binding returns.
     */
    static NATBindingInterface natBinding;
    /**
     * resolveDNS calls it directly, so it has to be set before resolveDNS, resolveURL, getTI or an
     * maddr case of createResponseTI runs.
     */
    private static SipDnsResolverInterface resolver;
    /**
     * Optional hook that sendMessage calls before locking the message, so the hook may still
     * change it.
     */
    private static BeforeSendMessageInterface beforeSend;
    /**
     * Filled lazily by getWsLocalHost and then reused for every WS/WSS Via and Contact.
     */
    static String wsLocalHost;

    /**
     * Inclusive range 5060..5080, 21 ports, searched when a configured UDP, TCP or TLS listen
     * point has port 0.
     */
    private final static int AUTO_SEARCH_FIRST_PORT = 5060;
    private final static int AUTO_SEARCH_LAST_PORT = 5080;

    /**
     * Return host for WS/WSS Via field.
     */
    public synchronized static String getWsLocalHost() {
        // The method is synchronized, so concurrent first calls cannot create two different names;
        // every later call returns the name made by the first.
        if (wsLocalHost == null) {
            // Twelve random characters plus ".invalid", a top-level domain reserved so it never
            // resolves; peers therefore cannot reach this host by name and must reuse the
            // WebSocket connection.
            wsLocalHost = SipUtil.nextRandomString(12) + ".invalid";
        }
        return wsLocalHost;
    }


    static {
        // A cached pool creates threads on demand and reuses idle ones, so bursts of incoming
        // messages are not held back by a fixed thread count.
        threadPool = Executors.newCachedThreadPool();
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Used if contact in message contains the local host of the socket
     * and if contact port not equal to currently used port (socket local port).
     * <p/>
     * If this parameter is true
     * and host in contact URL is the local host of the socket
     * and local socket port (on which this message is sent) is not equal to port in contact URL
     * then local socket port will be used for contact URL in message.
     */
    public static void setNatTraversalContact(boolean natTraversalContact) {
        TransportManager.natTraversalContact = natTraversalContact;
    }

    public static boolean getUseNatTraversalContact() {
        return TransportManager.natTraversalContact;
    }

    /**
     * Preferences IPv4 or IPv6 during DNS resolving
     */
    public static void setIpPref(IpPref ipPref) {
        TransportManager.ipPref = ipPref;
    }

    public static IpPref getIpPref() {
        return ipPref;
    }

    /**
     * Only contacts whose host parses to address bytes equal to the socket's local address bytes,
     * with a different port, are changed; host names, other addresses and matching ports are left
     * alone. Example: a socket bound locally at port 5062 and a contact naming that same address
     * with port 5060 ends up with port 5062. An IPv4 socket never matches an IPv6 literal because
     * the byte arrays differ in length.
     */
    public static void doNatTraversalContact(Socket socket, SipMessage message) throws SipException {
        byte[] socketLocalHostBytes = socket.getLocalAddress().getAddress();
        int socketLocalPort = socket.getLocalPort();

        // go through all contacts,
        // check contact.host == socket.local.host && contact.port != socket.localPort -> then change port
        boolean changed = false;
        // setContacts below receives this same array, so entries replaced in it are exactly what
        // reach the message.
        Contact[] contacts = message.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            Contact contact = contacts[i];
            // Contacts without a name-address have no URL to compare and are skipped.
            if (contact.getNameAddress() != null) {
                SipURL url = contact.getNameAddress().getAddress();

                // A null result means the host was not parsed as an address, and the contact is
                // skipped.
                byte[] urlHostBytes = IPv6Utils.parseIP(url.getHost());
                if (urlHostBytes != null) {
                    if (Arrays.equals(socketLocalHostBytes, urlHostBytes)) {
                        if (socketLocalPort != url.getPort()) {
                            // change port to what is actually used, update contact information in message
                            contact = (Contact) contact.clone();
                            contact.getNameAddress().getAddress().setPort(socketLocalPort);
                            contacts[i] = contact;
                            changed = true;
                        }
                    }
                }
            }
        }

        // regenerate with edited contact
        if (changed) {
            // Unlocking first allows setContacts on a message that may already be locked;
            // regenerateIfNeed then rebuilds its serialized form so the bytes sent carry the new
            // port.
            message.unlock();
            message.setContacts(contacts); // otherwise sent old message
            message.regenerateIfNeed();
        }
    }


    /**
     * Allows to generate short-version sip form (short sip URL, short headers names).
     */
    public static void setUseSipShortForm(boolean useSipShortForm) {
        TransportManager.useSipShortForm = useSipShortForm;
    }

    public static boolean getUseSipShortForm() {
        return useSipShortForm;
    }

    /**
     * Enables automatically check UDP message max size
     */
    public static void setCheckUdpMessageMaxSize(boolean checkUdpMessageMaxSize) {
        TransportManager.checkUdpMessageMaxSize = checkUdpMessageMaxSize;
    }

    public static boolean getCheckUdpMessageMaxSize() {
        return checkUdpMessageMaxSize;
    }

    /**
     * Allowance in bytes for a Via header that is expected to be added later to a message that has
     * none yet.
     */
    private static final int VIA_SIZE = 80;

    /**
     * Returns the current serialized length, plus VIA_SIZE only when no Via is present: 1250 bytes
     * without a Via gives 1330, the same message with a Via gives 1250. Serializing can fail,
     * which is why SipException can propagate.
     */
    public static int calculateMessageSize(SipMessage message) throws SipException {
        int messageMaxSize = message.getMessageAsBytes().length;
        if (!message.hasVia()) {
            messageMaxSize += VIA_SIZE;
        }
        return messageMaxSize;
    }

    public static void setResolver(SipDnsResolverInterface resolver) {
        TransportManager.resolver = resolver;
    }

    public static SipDnsResolverInterface getResolver() {
        return resolver;
    }

    public static void setBeforeSend(BeforeSendMessageInterface beforeSend) {
        TransportManager.beforeSend = beforeSend;
    }

    public static void setNATBinding(NATBindingInterface natBinding) {
        TransportManager.natBinding = natBinding;
    }

    public static NATBindingInterface getNATBinding() {
        return natBinding;
    }

    /**
     * DNS resolving through the configured resolver
     *
     * @throws UnknownHostException
     */
    public static TransportHostPort[] resolveDNS(IpPref ipPref, String proto, String procHost, int port, String queryTransport) throws UnknownHostException {
        // Results keep the resolver's order, and getTI later searches them from the front for the
        // first usable entry.
        List<Location> locs = resolver.lookup(ipPref, proto, procHost, port, queryTransport);
        TransportHostPort[] addrs = new TransportHostPort[locs.size()];
        for (int i = 0, n = locs.size(); i < n; i++) {
            Location l = locs.get(i);
            // The resolver's transport string is upper-cased to match the Transport constants; a
            // name matching none makes valueOf throw IllegalArgumentException, which is not caught
            // here.
            Transport transport = Transport.valueOf(l.getTransport().toUpperCase());
            // getByAddress attaches procHost as the host name without another DNS lookup, so each
            // returned address carries the queried name.
            InetAddress addr = InetAddress.getByAddress(procHost, l.getAddress().getAddress());
            addrs[i] = new TransportHostPort(transport, addr, l.getPort());
        }
        return addrs;
    }

    /**
     * Extract host (or maddr-param), port and transport from the sip url and resolve them.
     *
     * @throws SipException unknown host
     */
    public static TransportHostPort[] resolveURL(IpPref ipPref, SipURL uri) throws SipException {
        // A missing port and transport are passed as 0 and null, so the lookup receives only what
        // the URL actually states.
        int port = uri.hasPort() ? uri.getPort() : 0;
        String transport = uri.hasTransport() ? uri.getTransport() : null;
        try {
            // An maddr parameter takes precedence over the URL host as the name to resolve.
            String procHost = uri.hasMAddr() ? uri.getMAddr() : uri.getHost();
            TransportHostPort[] addrs = resolveDNS(ipPref, uri.getProtocol(), procHost, port, transport);
            return addrs;
        } catch (UnknownHostException e) {
            // The UnknownHostException becomes a SipException whose text names the URL host.
            throw new SipException("Can't get address, unknown host:" + uri.getHost());
        }
    }

    /**
     * Resolve sip url (DNS) and return TI
     *
     * @return never null
     * @throws SipException unknown host or no usable address
     */
    public static TransportInfo getTI(SipURL url) throws SipException {
        // resolve addresses
        TransportHostPort[] addrs = resolveURL(ipPref, url);
        // The TransportInfo starts with every resolved address; searchFirstUsableAddress picks the
        // current one, and a false result means none can be used, so callers never receive a TI
        // without a usable address.
        TransportInfo ti = new TransportInfo(addrs);
        if (!ti.searchFirstUsableAddress()) {
            throw new SipException("No exist listen point for addresses: " + ti);
        }
        return ti;
    }


    /**
     * Passes the message to the core in the thread pool
     */
    public static void threadPoolIncomingMessage(SipMessage message, TransportInfo ti) {
        // Running the core callback on the pool frees the calling transport thread to carry on
        // while the core processes the message.
        TransportManager.IncomingMessageProcessing msgProcessing = new TransportManager.IncomingMessageProcessing(message, ti);
        getThreadPool().execute(msgProcessing);
    }

    public static void initialize(CoreInterface core) throws SipException {
        // Rejects a second initialization; close sets core back to null, after which initialize
        // can run again.
        if (TransportManager.core != null) {
            throw new SipException("TransportManager is already initialized");
        }
        // core is set before any configuration is applied, so if a later step throws,
        // isInitialized already reports true and a repeated initialize is rejected until close is
        // called.
        TransportManager.core = core;

        // UDP
        setViaReceivedCheck(SipConfiguration.getViaReceivedCheck());
        setViaRPortCheck(SipConfiguration.getViaRPortCheck());
        setForceRPort(SipConfiguration.getForceRPort());
        // All transport settings are applied before the listen point loops at the end of this
        // method open any socket.
        UdpTransport.createUdpQueue(SipConfiguration.getUdpQueueMaxSize());
        UdpTransport.setTrafficClass(SipConfiguration.getUdpTrafficClass());
        setNatTraversalContact(SipConfiguration.getNatTraversalContact());
        // TCP
        TcpTransport.setBacklog(SipConfiguration.getMaxTcpConnections());
        TlsTransport.setBacklog(SipConfiguration.getMaxTlsConnections());
        TcpTransport.setConnKeepAlive(SipConfiguration.getTcpKeepAlive());
        TlsTransport.setConnKeepAlive(SipConfiguration.getTlsKeepAlive());
        TcpTransport.setCRLFKeepAlive(SipConfiguration.getTcpCRLFKeepAlive(), SipConfiguration.getTcpCRLFKeepAliveSendPingMs(),
                SipConfiguration.getTcpCRLFKeepAliveWaitPongMs());
        TcpTransport.setAcceptIncomingConnection(SipConfiguration.getTcpAcceptIncomingConnection());
        TlsTransport.setAcceptIncomingConnection(SipConfiguration.getTlsAcceptIncomingConnection());
        TlsTransport.setCRLFKeepAlive(SipConfiguration.getTlsCRLFKeepAlive(), SipConfiguration.getTlsCRLFKeepAliveSendPingMs(),
                SipConfiguration.getTlsCRLFKeepAliveWaitPongMs());
        TcpTransport.setCleaningInterval(SipConfiguration.getTcpCleaningInterval());
        TlsTransport.setCleaningInterval(SipConfiguration.getTlsCleaningInterval());
        TcpTransport.setConnectionTimeout(SipConfiguration.getTcpConnectionTimeout());
        TlsTransport.setConnectionTimeout(SipConfiguration.getTlsConnectionTimeout());
        // Connection tables are created only after every TCP/TLS backlog, keep-alive, cleaning and
        // timeout setting above has been applied.
        TcpTransport.createConnectionTable();
        TlsTransport.createConnectionTable();
        TcpTransport.setUseNio(SipConfiguration.getUseNio());
        TlsTransport.setUseNio(SipConfiguration.getUseNio());
        // TLS
        TlsTransport.setTlsVersion(SipConfiguration.getTlsVersion());
        TlsTransport.setKeyStoreFile(SipConfiguration.getTlsKeyStoreFile());
        TlsTransport.setKeyStorePass(SipConfiguration.getTlsKeyStorePass());
        TlsTransport.setKeyStoreKeyPass(SipConfiguration.getTlsKeyStoreKeyPass());
        TlsTransport.setKeyStoreFormat(SipConfiguration.getTlsKeyStoreFormat());
        // One trusted store is registered per configured index, each with its own password; a
        // count of zero registers none.
        int trustedN = SipConfiguration.getTlsTrustedNumber();
        for (int i = 0; i < trustedN; i++) {
            TlsTransport.addTrusted(SipConfiguration.getTlsTrustedFile(i), SipConfiguration.getTlsTrustedPass(i));
        }
        TlsTransport.setCertStoreFormat(SipConfiguration.getTlsCertStoreFormat());
        TlsTransport.setKeyStoreProvider(SipConfiguration.getTlsKeyStoreProvider());
        TlsTransport.setNeedClientAuth(SipConfiguration.getTlsNeedClientAuth());
        //WS
        WebSocketTransport.setKeepAlive(SipConfiguration.getWsKeepAliveSendPingMs(), SipConfiguration.getWsKeepAliveWaitPongMs());
        // listen points
        List<TransportHostPort> udpLPs = new ArrayList<>(); //listen point addresses (udp,tcp,tls) include empty ports
        // Configured entries are copied into mutable ArrayLists because the auto-search step below
        // overwrites handled entries with null.
        udpLPs.addAll(SipConfiguration.getListenPoints(Transport.UDP));
        List<TransportHostPort> tcpLPs = new ArrayList<>();
        tcpLPs.addAll(SipConfiguration.getListenPoints(Transport.TCP));
        List<TransportHostPort> tlsLPs = new ArrayList<>();
        tlsLPs.addAll(SipConfiguration.getListenPoints(Transport.TLS));
        List<TransportHostPort> wsLPs = new ArrayList<>();
        wsLPs.addAll(SipConfiguration.getListenPoints(Transport.WS));
        List<TransportHostPort> wssLPs = new ArrayList<>();
        wssLPs.addAll(SipConfiguration.getListenPoints(Transport.WSS));

        // search free ports for udp/tcp/tls listen points without port
        addListenPointAutoSearch(udpLPs, tcpLPs, tlsLPs);
        // Null entries were already opened by the auto-search and are skipped here.
        for (TransportHostPort udpLP : udpLPs) {
            if (udpLP != null) {
                UdpTransport.addListenPoint(udpLP.getAddress(), udpLP.getPort());
            }
        }

        for (TransportHostPort tcpLP : tcpLPs) {
            if (tcpLP != null) {
                TcpTransport.addListenPoint(tcpLP.getAddress(), tcpLP.getPort());
            }
        }

        for (TransportHostPort tlsLP : tlsLPs) {
            if (tlsLP != null) {
                TlsTransport.addListenPoint(tlsLP.getAddress(), tlsLP.getPort());
            }
        }

        // WS and WSS listen points take no part in the port search and are opened with their
        // configured port as given.
        for (TransportHostPort wsLP : wsLPs) {
            if (wsLP != null) {
                WebSocketTransport.addWsListenPoint(wsLP.getAddress(), wsLP.getPort());
            }
        }

        for (TransportHostPort wssLP : wssLPs) {
            if (wssLP != null) {
                WebSocketTransport.addWssListenPoint(wssLP.getAddress(), wssLP.getPort());
            }
        }


    }

    /**
     * Unlike initialize, this replaces the core without the already-initialized check and without
     * applying any configuration.
     */
    public static void setCore(CoreInterface core) {
        TransportManager.core = core;
    }

    public static boolean isInitialized() {
        return core != null;
    }

    /**
     * Removes listen points of every transport, then clears core so isInitialized reports false
     * and initialize may run again; the result is always true.
     */
    public static boolean close() {
        UdpTransport.removeAllListenPoints();
        TcpTransport.removeAllListenPoints();
        TlsTransport.removeAllListenPoints();
        WebSocketTransport.removeAllWsListenPoints();
        WebSocketTransport.removeAllWssListenPoints();
        core = null;
        return true;
    }

    public static boolean addListenPoint(Transport transport, InetAddress address,
                                         int port) throws SipException {
        // Requires initialize or setCore first, even though the transport classes are then called
        // directly.
        if (core == null) throw new IllegalStateException("Transport manager no initialized");
        boolean res = false;
        switch (transport) {
            case UDP:
                // A false result means the same address and port were already registered; it is
                // only logged, not turned into an exception.
                res = UdpTransport.addListenPoint(address, port);
                logLp.debug("addListenPoint UDP " + address.getHostAddress() + ":" + port + (!res ? " already added" : ""));
                break;
            case TCP:
                res = TcpTransport.addListenPoint(address, port);
                logLp.debug("addListenPoint TCP " + address.getHostAddress() + ":" + port + (!res ? " already added" : ""));
                break;
            case TLS:
                res = TlsTransport.addListenPoint(address, port);
                logLp.debug("addListenPoint TLS " + address.getHostAddress() + ":" + port + (!res ? " already added" : ""));
                break;
            case WS:
                res = WebSocketTransport.addWsListenPoint(address, port);
                logLp.debug("addListenPoint WS " + address.getHostAddress() + ":" + port + (!res ? " already added" : ""));
                break;
            case WSS:
                res = WebSocketTransport.addWssListenPoint(address, port);
                logLp.debug("addListenPoint WSS " + address.getHostAddress() + ":" + port + (!res ? " already added" : ""));
                break;
            default:
                throw new IllegalArgumentException("wrong transport value:" + transport);
        }
        return res;
    }


    /**
     * Add listen points for udp, tcp, tls. If there is that triple in the same addr we start try to add them with port range.
     */
    private static void addListenPointAutoSearch(List<TransportHostPort> udpLPs, List<TransportHostPort> tcpLPs, List<TransportHostPort> tlsLPs) throws SipException {
        // we must add the addr with same port on udp, tcp, tls
        addListenPointAutoSearchPairs(udpLPs, tcpLPs, tlsLPs, AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
        // the rest of the udp - we add with simple increase
        for (int i = 0; i < udpLPs.size(); i++) {
            // After pairing, any UDP entry still at port 0 had no TCP partner on its address and
            // gets its own free port from the range; the entry is nulled first so initialize does
            // not open it a second time. The port found is only logged.
            TransportHostPort udpLP = udpLPs.get(i);
            if (udpLP != null && udpLP.getPort() == 0) {
                udpLPs.set(i, null);
                int port = UdpTransport.addListenPointSearchFreePort(udpLP.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free UDP port= " + port + " in host=" + udpLP.getAddress());
            }
        }
        // the rest of the tcp - we add with simple increase
        for (int i = 0; i < tcpLPs.size(); i++) {
            // Same pass for TCP entries that found no UDP partner on their address.
            TransportHostPort tcpLP = tcpLPs.get(i);
            if (tcpLP != null && tcpLP.getPort() == 0) {
                tcpLPs.set(i, null);
                int port = TcpTransport.addListenPointSearchFreePort(tcpLP.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free TCP port= " + port + " in host=" + tcpLP.getAddress());
            }
        }
        // the rest of the tls - we add with simple increase
        for (int i = 0; i < tlsLPs.size(); i++) {
            // Same pass for TLS entries that did not join a UDP/TCP pair; their search also starts
            // at 5060.
            TransportHostPort tlsLP = tlsLPs.get(i);
            if (tlsLP != null && tlsLP.getPort() == 0) {
                tlsLPs.set(i, null);
                int port = TlsTransport.addListenPointSearchFreePort(tlsLP.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free TLS port= " + port + " in host=" + tlsLP.getAddress());
            }
        }
    }

    /**
     * Search the same addr for udp, tcp, tls
     */
    private static void addListenPointAutoSearchPairs(List<TransportHostPort> udpLPs, List<TransportHostPort> tcpLPs, List<TransportHostPort> tlsLPs, int startPort, int endPort) throws SipException {
        // For each UDP entry with port 0, looks for a TCP entry with port 0 on an equal address
        // and, when one exists, a TLS entry on that address too; matched entries are nulled and
        // opened together by one shared search. Example: UDP, TCP and TLS all configured for one
        // address without a port end up with UDP/TCP on one port and TLS on the next.
        for (int i = 0; i < udpLPs.size(); i++) {
            TransportHostPort udpLP = udpLPs.get(i);
            if (udpLP != null && udpLP.getPort() == 0) {
                for (int j = 0; j < tcpLPs.size(); j++) {
                    TransportHostPort tcpLP = tcpLPs.get(j);
                    if (tcpLP != null && tcpLP.getPort() == 0) {
                        // InetAddress.equals compares the raw address, so entries match by address
                        // value, not by host name text.
                        if (tcpLP.getAddress().equals(udpLP.getAddress())) {
                            udpLPs.set(i, null);
                            tcpLPs.set(j, null);
                            boolean addTls = false;
                            for (int k = 0; k < tlsLPs.size(); k++) {
                                TransportHostPort tlsLP = tlsLPs.get(k);
                                if (tlsLP != null && tlsLP.getPort() == 0) {
                                    if (tlsLP.getAddress().equals(udpLP.getAddress())) {
                                        // Only the first unmatched TLS entry on the address is
                                        // taken; further ones remain for the per-transport pass.
                                        tlsLPs.set(k, null);
                                        addTls = true;
                                        break;
                                    }
                                }
                            }
                            // The matched pair, or triple when addTls is true, is opened here by
                            // the shared port search starting at startPort.
                            addListenPointUdpTcpTls(udpLP.getAddress(), addTls, startPort, endPort);
                        }
                    }
                }
            }
        }
    }

    /**
     * Search inside host from startPort till endPort.
     * Return if udp and tcp and tls(if flag was set) success. Or exception at boundary.
     *
     * @return port
     * @throws SipException
     */
    public static int addListenPointUdpTcpTls(InetAddress address, boolean tls, int startPort,
                                              int endPort) throws SipException {
        // Each round takes the next free UDP port from port upward, binds TCP to that same port
        // and, when tls is set, TLS to the port after it; a failure releases what this candidate
        // took and the search moves on. Example for range 5060..5080: UDP and TCP free at 5060 and
        // TLS free at 5061 returns 5060.
        logLp.debug("try to search the first free UDP/TCP " + (tls ? " and TLS" : "") + " ports for host=" + address);
        int port = startPort;
        while (true) {
            // The UDP search both finds and opens the port, so it has to be removed again whenever
            // the TCP or TLS step fails below.
            port = UdpTransport.addListenPointSearchFreePort(address, port, endPort);
            try {
                // A false result, an already registered listen point, is turned into an exception
                // so both failure kinds share one cleanup path.
                if (!TcpTransport.addListenPoint(address, port)) {
                    throw new SipException("already allocated");
                }
            } catch (SipException e1) {
                // Releases the UDP port taken for this candidate before the next try; at endPort
                // the search gives up with an exception.
                UdpTransport.removeListenPoint(address, port);
                if (port < endPort) {
                    port++;
                    continue;
                } else {
                    throw new SipException("No free UDP, TCP " + (!tls ? "" : " and TLS") + " port in host=" + address);
                }
            }
            if (tls) {
                // TLS goes one port above the UDP/TCP port, e.g. 5061 when UDP/TCP use 5060; only
                // an exception from addListenPoint counts as a TLS failure here.
                int tlsPort = port + 1;
                try {
                    TlsTransport.addListenPoint(address, tlsPort);
                } catch (SipException e1) {
                    UdpTransport.removeListenPoint(address, port);
                    TcpTransport.removeListenPoint(address, port);
                    if (port < endPort) {
                        // key/certificate store errors repeat on every port, so stop searching
                        String exceptionMessage = e1.getMessage();
                        // The test matches substrings of the exception message, so the wording of
                        // TlsTransport's messages decides whether the search stops.
                        if (exceptionMessage != null && (exceptionMessage.contains("certificate-store") || exceptionMessage.contains("key-store"))) {
                            throw e1;
                        }
                        // The next candidate is the TLS port that failed: after UDP/TCP at 5060
                        // and a TLS failure at 5061, the search resumes at 5061.
                        port = tlsPort;
                        continue;
                    } else {
                        throw new SipException("No free UDP, TCP " + (!tls ? "" : " and TLS") + " port in host=" +
                                address);
                    }
                }
            }
            if (logLp.isDebugEnabled()) {
                StringBuilder b = new StringBuilder();
                b.append("found free UDP, TCP port=").append(port);
                if (tls) {
                    b.append(" (and TLS port=").append(port + 1);
                }
                b.append(" in host=").append(address);
                logLp.debug(b.toString());
            }
            // The value returned is the UDP/TCP port; the TLS port, when opened, is this value
            // plus one.
            return port;
        }
    }

    /**
     * Returns if udp and tcp and tls(if flag was set) success with the first port. Or exception at boundary.
     *
     * @return port
     * @throws SipException
     */
    public static int addListenPointUdpTcpTls(InetAddress addr1, InetAddress addr2, boolean udp, boolean tcp,
                                              boolean tls, int startPort, int endPort) throws SipException {
        // Unlike the overload above, candidates advance one port at a time and each selected
        // transport is opened on both addresses with the same port; any failure undoes everything
        // opened for that candidate before port + 1 is tried.
        logLp.debug("search the first free " + (udp ? "UDP" : "") + " " + (tcp ? "TCP" : "") + " "
                + (tls ? "TLS" : "") + " ports for host=" + addr1 + (addr2 != null ? " and host=" + addr2 : ""));
        int port = startPort;
        // With no transport selected nothing would be opened and the first port would be reported
        // as found, so this case is rejected up front.
        if (!udp && !tcp && !tls) {
            throw new SipException("at least one transport must be selected");
        }
        while (true) {
            // The bound is checked on the UDP/TCP port only, so with tls set the TLS port can
            // reach endPort + 1: range 5060..5060 with all three selected gives UDP/TCP at 5060
            // and TLS at 5061.
            if (port > endPort) {
                throw new SipException("No free UDP, TCP " + (!tls ? "" : " and TLS") + " port in host=" + addr1
                        + (addr2 != null ? " and host=" + addr2 : ""));
            }
            if (udp) {
                // Records whether addr1 is open, so the catch block removes it only when this
                // attempt opened it.
                boolean udpAddr1Added = false;
                try {
                    if (!UdpTransport.addListenPoint(addr1, port)) {
                        throw new SipException("busy: " + addr1 + ":" + port);
                    }
                    udpAddr1Added = true;
                    if (addr2 != null && !UdpTransport.addListenPoint(addr2, port)) {
                        // Cleared because addr1 is removed on the next line; the catch must not
                        // remove it a second time.
                        udpAddr1Added = false;
                        UdpTransport.removeListenPoint(addr1, port);
                        throw new SipException("busy: " + addr2 + ":" + port);
                    }
                } catch (Throwable e) {
                    // Any throwable, including a false result turned into SipException, moves on
                    // to the next port; no earlier transport of this candidate has to be undone
                    // yet.
                    logLp.warn("Can't add UDP listen point ", e);
                    if (udpAddr1Added) {
                        UdpTransport.removeListenPoint(addr1, port);
                    }
                    port++;
                    continue;
                }
            }
            if (tcp) {
                boolean tcpAddr1Added = false;
                try {
                    if (!TcpTransport.addListenPoint(addr1, port)) {
                        throw new SipException("busy: " + addr1 + ":" + port);
                    }
                    tcpAddr1Added = true;
                    if (addr2 != null && !TcpTransport.addListenPoint(addr2, port)) {
                        tcpAddr1Added = false;
                        TcpTransport.removeListenPoint(addr1, port);
                        throw new SipException("busy: " + addr2 + ":" + port);
                    }
                } catch (Throwable e) {
                    logLp.warn("Can't add TCP listen point ", e);
                    if (tcpAddr1Added) {
                        TcpTransport.removeListenPoint(addr1, port);
                    }
                    // UDP for this port was opened on both addresses before TCP was tried, so both
                    // are released before the next candidate.
                    if (udp) {
                        UdpTransport.removeListenPoint(addr1, port);
                        if (addr2 != null) {
                            UdpTransport.removeListenPoint(addr2, port);
                        }
                    }
                    port++;
                    continue;
                }
            }
            if (tls) {
                boolean tlsAddr1Added = false;
                try {
                    // TLS is placed one port above the UDP/TCP port, e.g. UDP/TCP 5070 and TLS
                    // 5071.
                    int tlsPort = port + 1;
                    if (!TlsTransport.addListenPoint(addr1, tlsPort)) {
                        throw new SipException("busy: " + addr1 + ":" + tlsPort);
                    }
                    tlsAddr1Added = true;
                    if (addr2 != null && !TlsTransport.addListenPoint(addr2, tlsPort)) {
                        tlsAddr1Added = false;
                        TlsTransport.removeListenPoint(addr1, tlsPort);
                        throw new SipException("busy: " + addr2 + ":" + tlsPort);
                    }
                } catch (SipException e1) {
                    // Only SipException is caught in this block; on it, the UDP and TCP ports of
                    // this candidate on both addresses are released before the next attempt.
                    logLp.warn("Can't add TLS listen point ", e1);
                    if (tlsAddr1Added) {
                        // The TLS port is computed again as port + 1 because tlsPort is scoped to
                        // the try block.
                        TlsTransport.removeListenPoint(addr1, port + 1);
                    }
                    if (udp) {
                        UdpTransport.removeListenPoint(addr1, port);
                        if (addr2 != null) {
                            UdpTransport.removeListenPoint(addr2, port);
                        }
                    }
                    if (tcp) {
                        TcpTransport.removeListenPoint(addr1, port);
                        if (addr2 != null) {
                            TcpTransport.removeListenPoint(addr2, port);
                        }
                    }
                    // key/certificate store errors repeat on every port, so stop searching
                    String exceptionMessage = e1.getMessage();
                    // Matched on message text as in the other overload, so both searches stop at
                    // the first store error instead of trying every port.
                    if (exceptionMessage != null && (exceptionMessage.contains("certificate-store") || exceptionMessage.contains("key-store"))) {
                        throw e1;
                    }
                    // Unlike the other overload, the next candidate here is always port + 1.
                    port++;
                    continue;
                }
            }
            if (logLp.isDebugEnabled()) {
                StringBuilder b = new StringBuilder();
                b.append("found ");
                if (udp) {
                    b.append("UDP");
                }
                if (tcp) {
                    if (udp) {
                        b.append('/');
                    }
                    b.append("TCP");
                }
                // Produces a line such as "found UDP/TCP port=5060, TLS port=5061 in host=..."
                // with the second host appended when given.
                if (udp || tcp) {
                    b.append(" port=").append(port);
                }
                if (tls) {
                    if (udp || tcp) {
                        b.append(", ");
                    }
                    b.append("TLS port=").append(port + 1);
                }
                b.append(" in host=").append(addr1);
                if (addr2 != null) {
                    b.append(" and host=").append(addr2);
                }
                logLp.debug(b.toString());
            }
            // Returns the UDP/TCP port, or, when only TLS is selected, the value one below the TLS
            // port that was opened.
            return port;
        }
    }

    public static boolean removeListenPoint(Transport transport, InetAddress address,
                                            int port) throws SipException {
        // Same precondition as addListenPoint; a false result means nothing was registered at that
        // address and port, which is only logged.
        if (core == null) throw new IllegalStateException("Transport manager no initialized");
        boolean res = false;
        switch (transport) {
            case UDP:
                res = UdpTransport.removeListenPoint(address, port);
                logLp.debug("removeListenPoint UDP " + address.getHostAddress() + ":" + port + (!res ? " listener did not exist !" : ""));
                break;
            case TCP:
                res = TcpTransport.removeListenPoint(address, port);
                logLp.debug("removeListenPoint TCP " + address.getHostAddress() + ":" + port + (!res ? " listener did not exist !" : ""));
                break;
            case TLS:
                res = TlsTransport.removeListenPoint(address, port);
                logLp.debug("removeListenPoint TLS " + address.getHostAddress() + ":" + port + (!res ? " listener did not exist !" : ""));
                break;
            case WS:
                res = WebSocketTransport.removeWsListenPoint(address, port);
                logLp.debug("removeListenPoint WS " + address.getHostAddress() + ":" + port + (!res ? " listener did not exist !" : ""));
                break;
            case WSS:
                res = WebSocketTransport.removeWssListenPoint(address, port);
                logLp.debug("removeListenPoint WSS " + address.getHostAddress() + ":" + port + (!res ? " listener did not exist !" : ""));
                break;
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
        return res;
    }

    private static ListenPoint[] concatenateListenPoints(ListenPoint[] udp, ListenPoint[] tcp,
                                                         ListenPoint[] tls, ListenPoint[] ws, ListenPoint[] wss) {
        // Result order is UDP, TCP, TLS, WS, WSS; lengths 2, 1, 0, 1, 0 place the parts at offsets
        // 0, 2, 3, 3 and 4 in an array of length 4.
        ListenPoint[] tlps = new ListenPoint[udp.length + tcp.length + tls.length + ws.length + wss.length];
        System.arraycopy(udp, 0, tlps, 0, udp.length);
        System.arraycopy(tcp, 0, tlps, udp.length, tcp.length);
        System.arraycopy(tls, 0, tlps, udp.length + tcp.length, tls.length);
        System.arraycopy(ws, 0, tlps, udp.length + tcp.length + tls.length, ws.length);
        System.arraycopy(wss, 0, tlps, udp.length + tcp.length + tls.length + ws.length, wss.length);
        return tlps;
    }

    /**
     * Returns the first listen point of the transport whose IP family matches, in the order the
     * transport class returns them, or null when none matches.
     */
    public static ListenPoint getFirstListenPoint(boolean isIPv6, Transport transport) {
        ListenPoint[] lps = getListenPoints(transport);
        for (int i = 0; i < lps.length; i++) {
            ListenPoint lp = lps[i];
            if (isIPv6 == lp.isIPv6()) {
                return lp;
            }
        }
        return null;
    }

    public static ListenPoint[] getListenPoints() {
        return concatenateListenPoints(UdpTransport.getListenPoints(), TcpTransport.getListenPoints(),
                TlsTransport.getListenPoints(), WebSocketTransport.getWsListenPoints(), WebSocketTransport.getWssListenPoints());
    }

    public static ListenPoint[] getListenPoints(Transport transport) {
        switch (transport) {
            case UDP:
                return UdpTransport.getListenPoints();
            case TCP:
                return TcpTransport.getListenPoints();
            case TLS:
                return TlsTransport.getListenPoints();
            case WS:
                return WebSocketTransport.getWsListenPoints();
            case WSS:
                return WebSocketTransport.getWssListenPoints();
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
    }

    /**
     * Same dispatch as getListenPoints(Transport), limited to listen points on the given address.
     */
    public static ListenPoint[] getListenPoints(Transport transport, InetAddress addr) {
        switch (transport) {
            case UDP:
                return UdpTransport.getListenPoints(addr);
            case TCP:
                return TcpTransport.getListenPoints(addr);
            case TLS:
                return TlsTransport.getListenPoints(addr);
            case WS:
                return WebSocketTransport.getWsListenPoints(addr);
            case WSS:
                return WebSocketTransport.getWssListenPoints(addr);
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
    }

    /**
     * Combines every transport's listen points on one address, in the same order as
     * concatenateListenPoints.
     */
    public static ListenPoint[] getListenPoints(InetAddress addr) {
        return concatenateListenPoints(UdpTransport.getListenPoints(addr), TcpTransport.getListenPoints(addr),
                TlsTransport.getListenPoints(addr), WebSocketTransport.getWsListenPoints(addr),
                WebSocketTransport.getWssListenPoints(addr));
    }

    public static ListenPoint getListenPoint(Transport transport, InetAddress addr, int port) {
        switch (transport) {
            case UDP:
                return UdpTransport.getListenPoint(addr, port);
            case TCP:
                return TcpTransport.getListenPoint(addr, port);
            case TLS:
                return TlsTransport.getListenPoint(addr, port);
            case WS:
                return WebSocketTransport.getWsListenPoint(addr, port);
            case WSS:
                return WebSocketTransport.getWssListenPoint(addr, port);
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
    }


    /**
     * Fallback four bytes encoded into the branch when no local address is given, which is the
     * case for WS and WSS Vias built by getLocalVia.
     */
    private static final byte[] localAddr = {127, 0, 0, 1};

    /**
     * The branch is the fixed prefix, then Base64 of the local address bytes followed by the low
     * five bytes of the current time in milliseconds, lowest byte first, then "-" and the counter.
     * Four IPv4 bytes plus five time bytes make 9 bytes, which Base64 turns into 12 characters; an
     * IPv6 address gives 21 bytes and 28 characters.
     */
    public static String generateUniqueBranch(InetAddress localAddr) {
        // Mask for one byte, applied to id before each eight-bit shift.
        long max = 0xffl;
        // need to generate different branch each time
        long id = System.currentTimeMillis();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
            Base64EncoderStream enc = new Base64EncoderStream(baos);
            enc.write(localAddr != null ? localAddr.getAddress() : TransportManager.localAddr);
            // Five bytes hold 2^40 milliseconds, roughly 34 years; higher bytes of the time are
            // dropped.
            for (int i = 0; i < 5; i++) {
                enc.write((int) (id & max));
                id >>= 8;
            }

            // flush pushes the encoder's buffered bytes into baos before its text is read.
            enc.flush();
            // "/" from the Base64 alphabet is replaced by "_" so the value stays within characters
            // a Via parameter token accepts; the counter suffix keeps branches built in the same
            // millisecond from the same address apart.
            return "z9hG4bK" + baos.toString().replace('/', '_') + "-" + unique.getAndIncrement();
        } catch (final IOException e) {
            // An IOException from the in-memory stream is rethrown unchecked, so callers need no
            // IOException handling.
            throw new RuntimeException("Can't build unique branch");
        }
    }

    /**
     * Make Via from TI (Transport info)
     */
    public static Via getLocalVia(TransportInfo ti) throws SipException {
        // checkCurrentAddress returns an error text, or null when the current address can be used;
        // the text becomes the exception message.
        String res = ti.checkCurrentAddress();
        if (res != null) {
            throw new SipException(res);
        }
        return getLocalVia(ti.getCurrentAddressListenPoint());
    }

    /**
     * Generates Via from listen point.
     * For UDP the address from listen point will be replaced with NAT binding address (if used).
     */
    public static Via getLocalVia(ListenPoint lp) throws SipException {
        // Uses the listen point's own transport and socket address, so the Via matches the socket
        // the message leaves from.
        return getLocalVia(lp.getTransport(), lp.getSocketAddress());
    }

    /**
     * Via host is the NAT-mapped address for UDP when a binding is set, the random ".invalid" name
     * for WS/WSS, and otherwise the listen point address, bracketed for IPv6. Port is omitted (-1)
     * when it equals the transport default: TCP on 5060 gives no port, UDP on 5062 keeps it, and
     * WS/WSS never carry one.
     */
    public static Via getLocalVia(Transport transport, InetSocketAddress address) throws SipException {
        // use NAT binding - if it set
        if (natBinding != null) {
            if (transport == Transport.UDP) {
                // Only UDP is mapped, for IPv4 and IPv6 alike; a null binding is reported as an
                // error instead of falling back to the local address.
                InetSocketAddress newLocalIsa = natBinding.getSipBinding(address);
                if (newLocalIsa == null) {
                    throw new SipException("natBindingInterface(" + address + ") returns null");
                }
                address = newLocalIsa;
            }
        }

        // WS/WSS use the generated local host
        InetAddress inetAddr = null;
        String host = null;
        int port = -1;
        // inetAddr stays null for WS/WSS, so the branch below is built from the fallback loopback
        // bytes.
        if (transport == Transport.WS || transport == Transport.WSS) {
            host = getWsLocalHost();
        } else {
            inetAddr = address.getAddress();
            host = IPv6Utils.toString(inetAddr);
            if (inetAddr instanceof Inet6Address) {
                host = "[" + host + "]";
            }
            port = address.getPort();
            if (port == getDefaultPortForTransport(transport)) {
                // do not keep port if it equal to default port
                port = -1;
            }
        }
        // transport.name() gives the upper-case transport text, such as "UDP", placed in the Via
        // sent-by part.
        Via via = new Via(transport.name(), host, port);
        // Each call produces a fresh branch, so two Vias built from the same listen point never
        // share one.
        via.setBranch(generateUniqueBranch(inetAddr));

        // rport for UDP
        if (isViaRPortCheckOn) {
            // An empty rport is added to UDP Vias only, and only while the rport check flag is on.
            if (transport == Transport.UDP) {
                via.setRPort();
            }
        }

        return via;
    }


    /**
     * Creates Contact from the listen point of the current address of TI.
     */
    public static Contact getLocalContact(TransportInfo ti, String userName) throws SipException {
        // Same current-address check as getLocalVia(TransportInfo), raised as a SipException
        // carrying the error text.
        String res = ti.checkCurrentAddress();
        if (res != null) {
            throw new SipException(res);
        }
        return getLocalContact(ti.getCurrentAddressListenPoint(), userName);
    }

    public static Contact getLocalContact(ListenPoint lp, String userName) throws SipException {
        return getLocalContact(lp.getTransport(), lp.getSocketAddress(), userName);
    }

    /**
     * Generate contact from transport address.
     * If username is not null, contact sip:user@...
     * If address is IPv6 -> insert addr into [].
     */
    public static Contact getLocalContact(Transport transport, InetSocketAddress address,
                                          String userName) throws SipException {
        // NAT binding is applied here only to IPv4 UDP, unlike getLocalVia, which maps any UDP
        // address; an IPv6 UDP contact keeps its local address.
        InetAddress inetAddr = address.getAddress();

        // use NAT binding - if it set
        if (natBinding != null) {
            if (transport == Transport.UDP && inetAddr instanceof Inet4Address) {
                InetSocketAddress newLocalIsa = natBinding.getSipBinding(address);
                if (newLocalIsa == null) {
                    throw new SipException("natBindingInterface(" + address + ") returns null");
                }
                address = newLocalIsa;
                inetAddr = address.getAddress();
            }
        }

        // set host
        SipURL url = new SipURL();
        url.setProtocol("sip");
        // WS/WSS contacts use the same random name as the Via and carry no port.
        if (transport == Transport.WS || transport == Transport.WSS) {
            url.setHost(getWsLocalHost());
        } else {
            String host = IPv6Utils.toString(inetAddr);
            if (inetAddr instanceof Inet6Address) {
                host = "[" + host + "]";
            }
            url.setHost(host);
            int port = address.getPort();
            // Port is written only when it differs from the default: TLS on 5061 is left out, TLS
            // on 5062 is written.
            if (port != getDefaultPortForTransport(transport)) {
                url.setPort(port);
            }
        }

        // transport parameter
        if (transport == Transport.UDP) {
            url.setTransport("udp");
        } else if (transport == Transport.TCP) {
            url.setTransport("tcp");
        } else if (transport == Transport.TLS) {
            url.setTransport("tls");
        } else if (transport == Transport.WS) {
            url.setTransport("ws");
        } else if (transport == Transport.WSS) {
            url.setTransport("ws");
        }

        // user
        if (userName != null) {
            // Without a user name the URL holds only host, port and transport.
            url.setUserName(userName);
        }

        // The contact gets an empty display name around the URL.
        return new Contact(new NameAddress("", url));
    }

    /**
     * These defaults decide when getLocalVia and getLocalContact drop the port, and give the
     * response port in createResponseTI when the Via has none.
     */
    public static int getDefaultPortForTransport(Transport transport) {
        switch (transport) {
            case UDP:
            case TCP:
                return 5060;
            case TLS:
                return 5061;
            case WS:
                return 80;
            case WSS:
                return 443;
            default:
                throw new IllegalArgumentException("illegal transport " + transport);
        }
    }

    public static void setViaReceivedCheck(boolean isViaReceivedCheckOn) {
        TransportManager.isViaReceivedCheckOn = isViaReceivedCheckOn;
    }

    public static boolean getViaReceivedCheck() {
        return isViaReceivedCheckOn;
    }

    public static void setViaRPortCheck(boolean isViaRPortCheckOn) {
        TransportManager.isViaRPortCheckOn = isViaRPortCheckOn;
    }

    public static boolean getViaRPortCheck() {
        return isViaRPortCheckOn;
    }

    public static boolean isForceRPort() {
        return isForceRPort;
    }

    public static void setForceRPort(boolean isForceRPort) {
        TransportManager.isForceRPort = isForceRPort;
    }

    /**
     * Calculates Transport Info for response to local end point
     *
     * @param requestTI Transport info of incoming request
     * @throws SipException
     */
    public static TransportInfo createResponseTI(SipRequest request, TransportInfo
            requestTI) throws SipException {
        Via via = request.getVia(true);
        return createResponseTI(via, requestTI);
    }

    /**
     * Calculates Transport Info for response by Via
     *
     * @param via       Incoming request vias
     * @param requestTI Transport info of incoming request
     * @throws SipException
     */
    public static TransportInfo createResponseTI(Via via, TransportInfo requestTI) throws SipException {
        // Port rule: for a UDP request with rport, its value or, if empty, the source port;
        // otherwise the Via port; otherwise the transport default. Example: a UDP request from
        // source port 40000 with empty rport yields 40000; a TCP Via without port yields 5060.
        String res = requestTI.checkCurrentAddress();
        if (res != null) {
            throw new SipException("Wrong request TI: " + res);
        }
        InetAddress addr = null;
        TransportHostPort ta = requestTI.getCurrentAddress();
        Transport t = ta.getTransport();
        ListenPoint listenPoint = requestTI.getCurrentAddressListenPoint();
        int port = -1;
        // rport counts only when the request arrived over UDP; over TCP or TLS it is ignored even
        // when present.
        if (via.hasRPort() && requestTI.isUDP()) {
            port = via.getRPort();
            if (port == -1) {
                // rport - without value
                port = requestTI.getCurrentAddress().getPort();
            }
        } else if (via.hasPort()) {
            port = via.getPort();
        } else {
            port = getDefaultPortForTransport(t);
        }
        // maddr is honoured only for UDP and is resolved with the same IP family as the request's
        // current address.
        if (requestTI.isUDP() && via.hasMAddr()) {
            // dns lookup of via maddr
            String maddr = via.getMAddr();
            boolean isIPv6 = requestTI.isCurrentAddressIPv6();
            TransportHostPort[] addresses;
            try {
                addresses = resolveDNS(isIPv6 ? IpPref.IPv6 : IpPref.IPv4, "sip", maddr, port, "udp");
            } catch (Throwable e) {
                // Any failure of the lookup is reported as a SipException naming the maddr value.
                throw new SipException("Can't resolve DNS" + maddr);
            }
            // The first resolved entry becomes the response address.
            addr = addresses[0].getAddress();
        } else {
            addr = ta.getAddress();
        }
        // The response TI keeps the request's listen point together with the computed address and
        // port.
        return new TransportInfo(addr, port, listenPoint);
    }

    /**
     * Check received & rport (add rport too if needed)
     */
    public static void checkViaReceived(SipRequest request, TransportInfo
            requestTI) throws SipException {
        // The start time is taken only when debug logging is on, to log the elapsed time at the
        // end.
        long time = logVia.isDebugEnabled() ? System.currentTimeMillis() : 0;
        Via via = request.getVia(true);
        boolean checkReceived = false;
        if (isViaReceivedCheckOn) {
            // Compares the source address text with the Via host as strings, so a host name, or
            // another text form of the same address, also counts as different and gets received.
            checkReceived = !requestTI.getCurrentAddress().getAddress().getHostAddress().equals(via.getHost());
        }
        boolean checkRPort = false;
        // rport handling applies only to UDP Vias: an empty rport is filled in, a missing one is
        // added only under forceRPort, and an rport that already has a value is left as is.
        if (via.getTransport().equals("UDP")) {
            if (via.hasRPort()) {
                checkRPort = via.hasRPortWithoutValue();
            } else {
                checkRPort = isForceRPort();
            }
        }
        if (checkReceived || checkRPort) {
            Via[] vias = request.getVias();
            // The top Via is cloned and put back into the array so the change reaches the message
            // through setVias.
            Via via0 = (Via) vias[0].clone();
            if (checkReceived) {
                via0.setReceived(requestTI.getCurrentAddress().getAddress().getHostAddress());
            }
            if (checkRPort) {
                via0.setRPort(requestTI.getCurrentAddress().getPort());
            }
            vias[0] = via0;
            // unlock reports whether the message was locked; it is locked again only in that case,
            // so the caller's lock state is kept.
            boolean isLocked = request.unlock();
            request.setVias(vias);
            if (isLocked) {
                request.lock();
            }
        }
        if (logVia.isDebugEnabled()) {
            logVia.debug("time: " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    public static boolean setConnectionClosedCallback(ConnectionClosedCallback conCloseCallback,
                                                      TransportInfo ti) throws SipException {
        // Close callbacks exist only for the connection-based TCP and TLS transports; any other
        // transport throws.
        Transport transport = ti.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        switch (transport) {
            case TCP:
                return TcpTransport.setConnectionClosedCallback(conCloseCallback, ti);
            case TLS:
                return TlsTransport.setConnectionClosedCallback(conCloseCallback, ti);
            default:
                throw new SipException("connection closed callback used for TCP/TLS transport");
        }
    }

    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
        // calls beforeSend before "message.lock()" in order to allow message modification
        BeforeSendMessageInterface bsm = TransportManager.beforeSend;
        if (bsm != null) {
            bsm.beforeSendMessage(message, ti, flags);
        }
        // After locking, the message is treated as final for sending.
        message.lock();

        // will send
        Transport transport = ti.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        // Dispatch follows the transport of the current remote address; WS and WSS share
        // WebSocketTransport.
        switch (transport) {
            case UDP:
                UdpTransport.sendMessage(message, ti, flags);
                break;
            case TCP:
                TcpTransport.sendMessage(message, ti, flags);
                break;
            case TLS:
                TlsTransport.sendMessage(message, ti, flags);
                break;
            case WS:
            case WSS:
                WebSocketTransport.sendMessage(message, ti, flags);
                break;
            default:
                throw new IllegalArgumentException("sendMessage: illegal transport " + transport);
        }
    }

    /**
     * In normal case - send response to via using transport from ti (selected by Request)
     * May force sending via (not using transport from ti)
     */
    public static TransportInfo sendResponse(SipMessage msg, TransportInfo ti, TransportInfo viaTA)
            throws SipException {
        // Returns the TI actually used for sending: viaTA for UDP, ti for WS/WSS, and either one
        // for TCP/TLS depending on the outcome.
        Transport transport = ti.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        switch (transport) {
            case UDP:
                // anyway UDP is sent to VIA address
                sendMessage(msg, viaTA, 0);
                return viaTA;
            case TCP:
                return sendResponse(TcpTransport.useNio, TcpTransport.logConn, msg, ti, viaTA);
            case TLS:
                return sendResponse(TlsTransport.useNio, TlsTransport.logConn, msg, ti, viaTA);
            case WS:
            case WSS:
                // anyway WebSocket is sent using incoming connection
                WebSocketTransport.sendMessage(msg, ti, 0);
                return ti;
            default:
                throw new IllegalArgumentException("sendMessage: illegal transport " + transport);
        }
    }

    public static TransportInfo sendResponse(boolean useNio, final Logger vlogConn, final SipMessage msg, TransportInfo ti, final TransportInfo viaTA) throws SipException {
        // With NIO the send completes later, so failure arrives through the
        // TransportErrorInterface stored in the data field of a clone of ti; the caller's ti
        // object keeps its own data.
        if (useNio) {
            ti = (TransportInfo) ti.clone();
            ti.data =
                    new TransportErrorInterface() {
                        @Override
                        public void transportError(Throwable e) {
                            // try again with forceSending - open connection to via
                            vlogConn.warn("Try open connection for response: " + msg.toShortString(false) + " to " + viaTA);
                            try {
                                // The retry goes to the Via-derived target with the CREATE flag; a
                                // failure there is only logged.
                                sendMessage(msg, viaTA, CREATE);
                            } catch (SipException e1) {
                                vlogConn.error("Failed reopen connection for response: " + msg.toString() + " to " + viaTA);
                            }
                        }
                    };
            sendMessage(msg, ti, 0);
            return ti;
        } else {
            try {
                // The EXCEPTION flag makes a failure throw here, so the blocking path falls back
                // to viaTA with CREATE and returns viaTA instead of ti.
                sendMessage(msg, ti, EXCEPTION);
                return ti;
            } catch (SipException e) {
                sendMessage(msg, viaTA, CREATE);
                return viaTA;
            }
        }
    }

    static void transportError(int flags, TransportInfo ti, Throwable e) throws SipException {
        // With the EXCEPTION flag the error becomes a SipException carrying only the original
        // message; without it the callback route is taken and the method returns normally.
        if (TransportManager.isExceptionFlag(flags)) {
            throw new SipException(e.getMessage());
        } else {
            transportError(ti, e);
        }
    }

    /**
     * Notify TransportInfo data that transport error, if data implements TransportErrorInterface.
     * The callback is executed in the thread pool.
     */
    static void transportError(TransportInfo ti, final Throwable e) {
        // Nothing happens when the TI carries no error callback.
        if (!(ti.getData() instanceof TransportErrorInterface)) {
            return;
        }
        final TransportErrorInterface tei = (TransportErrorInterface) ti.getData();
        // The callback runs on the pool, so the reporting transport thread does not wait for it.
        threadPool.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Throwables from the callback are caught and discarded inside the
                            // task.
                            tei.transportError(e);
                        } catch (Throwable ex) {
                        }
                    }
                }
        );
    }

    public static long getMessagesNumber(Transport transport, boolean isIncoming) {
        // A null transport sums UDP, TCP and TLS only; WS and WSS are not counted, and passing
        // either of them throws IllegalArgumentException.
        if (transport == null) {
            return UdpTransport.getMessagesNumber(isIncoming)
                    + TcpTransport.getMessagesNumber(isIncoming)
                    + TlsTransport.getMessagesNumber(isIncoming);
        }
        switch (transport) {
            case UDP:
                return UdpTransport.getMessagesNumber(isIncoming);
            case TCP:
                return TcpTransport.getMessagesNumber(isIncoming);
            case TLS:
                return TlsTransport.getMessagesNumber(isIncoming);
            default:
                throw new IllegalArgumentException("Unknown transport " + transport.name());
        }
    }

    public static void clearMessagesNumber(Transport transport, boolean isIncoming) {
        // A null transport clears the UDP, TCP and TLS counters together; WS and WSS hit the
        // default branch and throw.
        if (transport == null) {
            UdpTransport.clearMessagesNumber(isIncoming);
            TcpTransport.clearMessagesNumber(isIncoming);
            TlsTransport.clearMessagesNumber(isIncoming);
        } else {
            switch (transport) {
                case UDP:
                    UdpTransport.clearMessagesNumber(isIncoming);
                    break;
                case TCP:
                    TcpTransport.clearMessagesNumber(isIncoming);
                    break;
                case TLS:
                    TlsTransport.clearMessagesNumber(isIncoming);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown transport " + transport.name());
            }
        }
    }

    /**
     * Bit flags combined with "|": 3 sets both, 0 sets neither, and the two tests below check each
     * bit on its own.
     */
    public static final int EXCEPTION = 1;
    public static final int CREATE = 2;

    public static boolean isCreateFlag(int flags) {
        return (flags & CREATE) != 0;
    }

    public static boolean isExceptionFlag(int flags) {
        return (flags & EXCEPTION) != 0;
    }

    /**
     * Implements incoming message processing in the thread pool
     */
    static class IncomingMessageProcessing implements Runnable {

        /**
         * Both fields are set once in the constructor and read when run executes.
         */
        SipMessage message;
        TransportInfo transportInfo;

        public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
            this.message = message;
            this.transportInfo = transportInfo;
        }

        @Override
        public void run() {
            // Uses the static core as it stands when the task runs, with the TI the message
            // arrived on.
            core.incomingMessage(message, transportInfo);
        }
    }


}
