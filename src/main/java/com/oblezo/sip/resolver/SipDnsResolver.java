/*
 * Turns a SIP target into an ordered list of Locations, using dnsjava queries through either the
 * system's resolver or the given servers. lookup takes one of two paths. A literal address or
 * explicit port skips NAPTR and SRV. Otherwise the transports come from NAPTR, from the given
 * transport or from fixed SRV names, and SRV targets are expanded into addresses; if SRV yields
 * nothing, the host itself is resolved at the transport's default port. All paths share
 * addAddresses and query, and lookup throws UnknownHostException only when the list ends up empty.
 */
package com.oblezo.sip.resolver;

import com.oblezo.mvutil.network.IPv6Utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Locates SIP servers (RFC 3263) with dnsjava: an address literal or an explicit port is used as
 * it is; otherwise NAPTR gives the transports, SRV the targets in priority order, A/AAAA the
 * addresses. The list keeps every address, so that a failed one can be left for the next.
 */
public class SipDnsResolver implements SipDnsResolverInterface {
    private final Resolver resolver;
    /**
     * True only when no servers were given; addAddresses then falls back to
     * InetAddress.getAllByName when DNS finds nothing.
     */
    private final boolean systemResolver;

    /**
     * @param servers DNS servers as "host" or "host:port"; null for the system's
     */
    public SipDnsResolver(String[] servers) throws UnknownHostException {
        if (servers == null || servers.length == 0) {
            resolver = Lookup.getDefaultResolver();
            systemResolver = true;
            return;
        }
        List<Resolver> list = new ArrayList<Resolver>();
        for (String s : servers) {
            int colon = s.lastIndexOf(':');
            boolean hasPort = colon > 0 && s.indexOf(':') == colon;
            SimpleResolver r = new SimpleResolver(new InetSocketAddress(InetAddress.getByName(hasPort ? s.substring(0, colon) : s),
                    hasPort ? Integer.parseInt(s.substring(colon + 1)) : 53));
            // Each server gets a 3 second timeout; several servers are combined in one
            // ExtendedResolver.
            r.setTimeout(Duration.ofSeconds(3));
            list.add(r);
        }
        resolver = list.size() == 1 ? list.get(0) : new ExtendedResolver(list);
        systemResolver = false;
    }

    private static int defaultPort(String transport) {
        switch (transport) {
            case "tls":
                return 5061;
            case "ws":
                return 80;
            case "wss":
                return 443;
            default:
                return 5060;
        }
    }

    public List<Location> lookup(IpPref pref, String proto, String host, int port, String transport)
            throws UnknownHostException {
        boolean sips = "sips".equalsIgnoreCase(proto);
        // Lowercasing lets "TLS" match the cases in defaultPort and the SRV name mapping below.
        String t = transport != null ? transport.toLowerCase(Locale.ROOT) : null;
        List<Location> out = new ArrayList<Location>();
        byte[] literal = IPv6Utils.parseIP(host);
        // A literal gives one Location, while a name with a port is resolved directly. Host
        // "example.com", port 5080, no transport and scheme sip gives udp locations at 5080.
        if (literal != null || port > 0) {
            if (t == null) {
                t = sips ? "tls" : "udp";
            }
            // Port 0 means none, so a literal without a port takes the transport's default, such
            // as 5061 for tls.
            int p = port > 0 ? port : defaultPort(t);
            if (literal != null) {
                out.add(new Location(t, InetAddress.getByAddress(literal), p));
            } else {
                addAddresses(out, pref, host, t, p);
            }
        } else {
            List<String[]> services = new ArrayList<String[]>();
            if (t == null) {
                // NAPTR is queried only when no transport was named.
                services.addAll(naptr(host, sips));
                if (services.isEmpty()) {
                    // With no usable NAPTR record, the SRV names for udp, tcp and tls are tried in
                    // that order; for sips only the tls one is tried.
                    if (!sips) {
                        services.add(new String[]{"udp", "_sip._udp." + host});
                        services.add(new String[]{"tcp", "_sip._tcp." + host});
                    }
                    services.add(new String[]{"tls", "_sips._tcp." + host});
                }
            } else {
                // A named transport maps straight to one SRV name: tls to _sips._tcp, wss to
                // _sips._ws, and any other to _sip._<transport>, so tcp gives
                // "_sip._tcp.example.com".
                services.add(new String[]{t, (t.equals("tls") ? "_sips._tcp." : t.equals("wss") ? "_sips._ws." : "_sip._" + t + ".") + host});
            }
            for (String[] service : services) {
                for (Record r : sortedSrv(service[1])) {
                    SRVRecord srv = (SRVRecord) r;
                    // toString(true) drops the trailing dot from the target name. Every address of
                    // every target is added, keeping the SRV order.
                    addAddresses(out, pref, srv.getTarget().toString(true), service[0], srv.getPort());
                }
            }
            // When SRV yields no address, the host itself is resolved at the default port of the
            // named transport, or of udp (tls for sips) when none was named.
            if (out.isEmpty()) {
                if (t == null) {
                    t = sips ? "tls" : "udp";
                }
                addAddresses(out, pref, host, t, defaultPort(t));
            }
        }
        if (out.isEmpty()) {
            throw new UnknownHostException(host);
        }
        return out;
    }

    /**
     * NAPTR records of SIP services in order and preference: {transport, SRV name}.
     */
    private List<String[]> naptr(String host, boolean sips) {
        Record[] records = query(host, Type.NAPTR);
        // Records are sorted by order and then preference, both ascending, and the services are
        // walked in that order.
        Arrays.sort(records, Comparator.comparingInt((Record r) -> ((NAPTRRecord) r).getOrder())
                .thenComparingInt(r -> ((NAPTRRecord) r).getPreference()));
        List<String[]> out = new ArrayList<String[]>();
        for (Record r : records) {
            NAPTRRecord n = (NAPTRRecord) r;
            String service = n.getService().toUpperCase(Locale.ROOT);
            String t;
            // SIPS+D2T is kept for both schemes. For sips every other service is skipped; for sip
            // only the unrecognised ones are.
            if (service.equals("SIPS+D2T")) {
                t = "tls";
            } else if (sips) {
                continue;
            } else if (service.equals("SIP+D2U")) {
                t = "udp";
            } else if (service.equals("SIP+D2T")) {
                t = "tcp";
            } else if (service.equals("SIP+D2W")) {
                t = "ws";
            } else {
                continue;
            }
            out.add(new String[]{t, n.getReplacement().toString(true)});
        }
        return out;
    }

    private Record[] sortedSrv(String name) {
        Record[] records = query(name, Type.SRV);
        // Sorting is by priority ascending, then weight descending, so among equal priorities the
        // heaviest target comes first; the order is fixed, not a weighted random pick.
        Arrays.sort(records, Comparator.comparingInt((Record r) -> ((SRVRecord) r).getPriority())
                .thenComparingInt(r -> -((SRVRecord) r).getWeight()));
        return records;
    }

    private void addAddresses(List<Location> out, IpPref pref, String host, String transport, int port) {
        List<InetAddress> addrs = new ArrayList<InetAddress>();
        // With IPv6or4 both queries run and AAAA results come before A results, so IPv6 addresses
        // are tried first.
        if (pref != IpPref.IPv4) {
            for (Record r : query(host, Type.AAAA)) {
                addrs.add(((AAAARecord) r).getAddress());
            }
        }
        if (pref != IpPref.IPv6) {
            for (Record r : query(host, Type.A)) {
                addrs.add(((ARecord) r).getAddress());
            }
        }
        if (addrs.isEmpty() && systemResolver) {
            try {
                for (InetAddress a : InetAddress.getAllByName(host)) {
                    // The fallback keeps only the wanted family: IPv6or4 takes all addresses, IPv6
                    // only Inet6Address and IPv4 only the rest.
                    if (pref == IpPref.IPv6or4 || (a instanceof Inet6Address) == (pref == IpPref.IPv6)) {
                        addrs.add(a);
                    }
                }
            } catch (UnknownHostException e) {
                // no address
            }
        }
        for (InetAddress a : addrs) {
            out.add(new Location(transport, a, port));
        }
    }

    private Record[] query(String name, int type) {
        try {
            // The trailing dot makes the name absolute, so no search domain is appended to it.
            Lookup lookup = new Lookup(Name.fromString(name.endsWith(".") ? name : name + "."), type);
            lookup.setResolver(resolver);
            lookup.setCache(null);
            Record[] records = lookup.run();
            // run returns null when it finds nothing or fails; that becomes an empty array so
            // callers can loop without checks.
            return records != null ? records : new Record[0];
        } catch (TextParseException e) {
            return new Record[0];
        }
    }
}
