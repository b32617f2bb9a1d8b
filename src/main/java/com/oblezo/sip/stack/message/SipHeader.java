/*
 * Models one SIP header as a name plus body text, and converts header names between full, compact
 * and canonical spellings. Incoming names go through getNormalizedNameOrNull, which turns any
 * casing or one-letter compact form into a canonical constant. parse and getEmptyArray then
 * dispatch on that exact spelling to typed header classes. convert takes a stored entry, either
 * one header or an ArrayList of them, replaces raw SipHeader objects with parsed typed ones, and
 * splits comma-separated values into separate headers. Bodies are built lazily: getBody caches
 * generateBody's result and locks the header, after which change() throws, while clone returns a
 * writable copy whose subclass body cache is cleared.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Base of the header types. The plain class keeps a raw body string, while the typed headers
 * returned by parse build their body text through generateBody. It is Cloneable so that a locked
 * header can be copied and then edited.
 */
public class SipHeader implements Cloneable {
    /**
     * Canonical spellings of header names. getNormalizedNameOrNull returns these constants, and
     * parse, getEmptyArray, isBasicHeader and isConcatHeader compare names against them with
     * exact, case-sensitive equals.
     */
    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_CONTACT = "Accept-Contact";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    public static final String ALERT_INFO = "Alert-Info";
    public static final String ALLOW = "Allow";
    public static final String ALLOW_EVENTS = "Allow-Events";
    public static final String AUTHORIZATION = "Authorization";
    public static final String CALL_ID = "Call-ID";
    public static final String CALL_INFO = "Call-Info";
    public static final String CONTACT = "Contact";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_LANGUAGE = "Content-Language";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CSEQ = "CSeq";
    public static final String DATE = "Date";
    public static final String DIVERSION = "Diversion";
    public static final String ENCRYPTION = "Encryption";
    public static final String ERROR_INFO = "Error-Info";
    public static final String EVENT = "Event";
    public static final String EXPIRES = "Expires";
    public static final String FROM = "From";
    public static final String HISTORY_INFO = "History-Info";
    public static final String IN_REPLY_TO = "In-Reply-To";
    public static final String MAX_FORWARDS = "Max-Forwards";
    public static final String MIME_VERSION = "MIME-Version";
    public static final String MIN_EXPIRES = "Min-Expires";
    public static final String MIN_SESSION_EXPIRES = "Min-SE";
    public static final String ORGANIZATION = "Organization";
    public static final String PATH = "Path";
    public static final String PRIORITY = "Priority";
    public static final String PRIVACY = "Privacy";
    public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
    public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
    public static final String PROXY_REQUIRE = "Proxy-Require";
    public static final String P_ASSERTED_IDENTITY = "P-Asserted-Identity";
    public static final String P_PREFERRED_IDENTITY = "P-Preferred-Identity";
    public static final String RACK = "RAck";
    public static final String REASON = "Reason";
    public static final String RECORD_ROUTE = "Record-Route";
    public static final String REFERRED_BY = "Referred-By";
    public static final String REFER_TO = "Refer-To";
    public static final String REJECT_CONTACT = "Reject-Contact";
    public static final String REPLACES = "Replaces";
    public static final String REQUEST_DISPOSITION = "Request-Disposition";
    public static final String REQUIRE = "Require";
    public static final String RESPONSE_KEY = "Response-Key";
    public static final String RETRY_AFTER = "Retry-After";
    public static final String ROUTE = "Route";
    public static final String RSEQ = "RSeq";
    public static final String SERVER = "Server";
    public static final String SERVICE_ROUTE = "Service-Route";
    public static final String SESSION_EXPIRES = "Session-Expires";
    public static final String SUBJECT = "Subject";
    public static final String SUBSCRIPTION_STATE = "Subscription-State";
    public static final String SUPPORTED = "Supported";
    public static final String TIMESTAMP = "Timestamp";
    public static final String TO = "To";
    public static final String UNSUPPORTED = "Unsupported";
    public static final String USER_AGENT = "User-Agent";
    public static final String VIA = "Via";
    public static final String WARNING = "Warning";
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    /**
     * Delimiter sets for splitting header text. PARAMETER_DELIMITERS differs from DELIMITERS only
     * by the leading '=', and DELIMITERS2 keeps just ';' and ','.
     */
    static final char[] PARAMETER_DELIMITERS = new char[]{'=', ';', ' ', 9, ','};
    static final char[] DELIMITERS = new char[]{';', ' ', 9, ','};
    static final char[] DELIMITERS2 = new char[]{';', ','};
    /**
     * Zero-length arrays, one per typed header class, returned by getEmptyArray. A single shared
     * instance per type is enough because an empty array has no elements that could be changed.
     */
    static final AcceptEncoding[] acceptEncoding0 = new AcceptEncoding[0];
    static final AcceptLanguage[] acceptLanguage0 = new AcceptLanguage[0];
    static final Allow[] allow0 = new Allow[0];
    static final AllowEvents[] allowEvents0 = new AllowEvents[0];
    static final AlertInfo[] alertInfo0 = new AlertInfo[0];
    static final ErrorInfo[] errorInfo0 = new ErrorInfo[0];
    static final CallInfo[] callInfo0 = new CallInfo[0];
    static final ContentEncoding[] contentEncoding0 = new ContentEncoding[0];
    static final ContentLanguage[] contentLanguage0 = new ContentLanguage[0];
    static final InReplyTo[] inReplyTo0 = new InReplyTo[0];
    static final Warning[] warning0 = new Warning[0];
    static final Contact[] contact0 = new Contact[0];
    static final Diversion[] diversion0 = new Diversion[0];
    static final Accept[] accept0 = new Accept[0];
    static final ContentDisposition[] contentDisposition0 = new ContentDisposition[0];
    static final Via[] via0 = new Via[0];
    static final Route[] route0 = new Route[0];
    static final RecordRoute[] recordRoute0 = new RecordRoute[0];
    static final Authorization[] authorization0 = new Authorization[0];
    static final ProxyAuthorization[] proxyAuthorization0 = new ProxyAuthorization[0];
    static final Require[] require0 = new Require[0];
    static final ProxyRequire[] proxyRequire0 = new ProxyRequire[0];
    static final WWWAuthenticate[] wwwAuthenticate0 = new WWWAuthenticate[0];
    static final ProxyAuthenticate[] proxyAuthenticate0 = new ProxyAuthenticate[0];
    static final Unsupported[] unsupported0 = new Unsupported[0];
    static final Supported[] supported0 = new Supported[0];
    static final ReferTo[] referTo0 = new ReferTo[0];
    static final Event[] event0 = new Event[0];
    static final Reason[] reason0 = new Reason[0];
    static final CSeq[] cseq0 = new CSeq[0];
    static final ContentType[] contentType0 = new ContentType[0];
    static final SipDate[] sipDate0 = new SipDate[0];
    static final Expires[] expires0 = new Expires[0];
    static final From[] from0 = new From[0];
    static final To[] to0 = new To[0];
    static final MaxForwards[] maxForwards0 = new MaxForwards[0];
    static final MinExpires[] minExpires0 = new MinExpires[0];
    static final MinSE[] minSE0 = new MinSE[0];
    static final RetryAfter[] retryAfter0 = new RetryAfter[0];
    static final RSeq[] rSeq0 = new RSeq[0];
    static final RAck[] rAck0 = new RAck[0];
    static final ReferredBy[] referredBy0 = new ReferredBy[0];
    static final Replaces[] replaces0 = new Replaces[0];
    static final SubscriptionState[] subscriptionState0 = new SubscriptionState[0];
    static final SessionExpires[] sessionExpires0 = new SessionExpires[0];
    static final ServiceRoute[] serviceRoute0 = new ServiceRoute[0];
    static final TimeStamp[] timeStamp0 = new TimeStamp[0];
    static final AcceptContact[] acceptContact0 = new AcceptContact[0];
    static final RejectContact[] rejectContact0 = new RejectContact[0];
    static final RequestDisposition[] requestDisposition0 = new RequestDisposition[0];
    static final PPreferredIdentity[] pPreferredIdentity0 = new PPreferredIdentity[0];
    static final PAssertedIdentity[] pAssertedIdentity0 = new PAssertedIdentity[0];
    static final Privacy[] privacy0 = new Privacy[0];
    static final Path[] path0 = new Path[0];
    static final HistoryInfo[] historyInfo0 = new HistoryInfo[0];
    /**
     * Shared date formatter for header text. The null initializer runs before the static block
     * below, which always assigns the real formatter before any other code can use it.
     */
    static SimpleDateFormat dateFormat = null;

    /**
     * The canonical spelling when the name is known, otherwise the name exactly as it was supplied
     * to setHeaderName.
     */
    String headerName;
    /**
     * True when headerName came from the canonical table. It lets getNormalizedName() skip
     * lowercasing.
     */
    boolean normalizedName;
    /**
     * Raw text for a plain header, or cached generated text for a subclass. Null means a subclass
     * has not produced its text yet.
     */
    String body;
    /**
     * Set by lock(), by the two-argument constructor and by the first generating getBody().
     * change() checks it, and only clone() yields a copy with it cleared.
     */
    boolean readOnly;

    static {
        // English day and month names, as RFC 1123 wants on every device locale. The zone set
        // below has offset zero and id "GMT", so the 'z' field prints GMT.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    /**
     * Returns the one-letter compact form of a full header name in any per-character casing. It
     * returns null when the name has no compact form, or is null or empty. Dispatch goes by first
     * letter, then by length, so equals runs on at most two candidates. For example,
     * "Content-Type" starts with 'C' and has length 12, so it matches content-type and yields "c".
     * A name that is already compact, such as "m", gets null.
     */
    public static String getCompactNameOrNull(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        switch (name.charAt(0)) {
            case 'A':
            case 'a':
                switch (name.length()) {
                    case 12:
                        if (equals(name, "allow-events", "ALLOW-EVENTS")) {
                            return "u";
                        }
                        return null;
                    case 14:
                        if (equals(name, "accept-contact", "ACCEPT-CONTACT")) {
                            return "a";
                        }
                        return null;
                    default:
                        return null;
                }
            case 'C':
            case 'c':
                switch (name.length()) {
                    // Call-ID and Contact are both seven characters long, so the length cannot
                    // choose between them and each is tried in turn.
                    case 7:
                        if (equals(name, "call-id", "CALL-ID")) {
                            return "i";
                        }
                        if (equals(name, "contact", "CONTACT")) {
                            return "m";
                        }
                        return null;
                    case 12:
                        if (equals(name, "content-type", "CONTENT-TYPE")) {
                            return "c";
                        }
                        return null;
                    case 14:
                        if (equals(name, "content-length", "CONTENT-LENGTH")) {
                            return "l";
                        }
                        return null;
                    case 16:
                        if (equals(name, "content-encoding", "CONTENT-ENCODING")) {
                            return "e";
                        }
                        return null;
                    default:
                        return null;
                }
            case 'E':
            case 'e':
                // A letter with a single candidate needs no length switch, because equals itself
                // rejects any name of a different length.
                if (equals(name, "event", "EVENT")) {
                    return "o";
                }
                return null;
            case 'F':
            case 'f':
                if (equals(name, "from", "FROM")) {
                    return "f";
                }
                return null;
            case 'R':
            case 'r':
                switch (name.length()) {
                    case 8:
                        if (equals(name, "refer-to", "REFER-TO")) {
                            return "r";
                        }
                        return null;
                    case 11:
                        if (equals(name, "referred-by", "REFERRED-BY")) {
                            return "b";
                        }
                        return null;
                    case 14:
                        if (equals(name, "reject-contact", "REJECT-CONTACT")) {
                            return "j";
                        }
                        return null;
                    case 19:
                        if (equals(name, "request-disposition", "REQUEST-DISPOSITION")) {
                            return "d";
                        }
                        return null;
                    default:
                        return null;
                }
            case 'S':
            case 's':
                switch (name.length()) {
                    case 7:
                        if (equals(name, "subject", "SUBJECT")) {
                            return "s";
                        }
                        return null;
                    case 9:
                        if (equals(name, "supported", "SUPPORTED")) {
                            return "k";
                        }
                        return null;
                    case 15:
                        if (equals(name, "session-expires", "SESSION-EXPIRES")) {
                            return "x";
                        }
                        return null;
                    default:
                        return null;
                }
            case 'T':
            case 't':
                if (equals(name, "to", "TO")) {
                    return "t";
                }
                return null;
            case 'V':
            case 'v':
                if (equals(name, "via", "VIA")) {
                    return "v";
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Maps a header name in any casing, or a one-letter compact form, to its canonical constant.
     * It returns null when the name is unknown, null or empty. Length 1 is decided by the first
     * letter alone, so "M" and "m" both return Contact. Longer names are matched by equals against
     * their lowercase and uppercase spellings. For example, "cSeQ" has length 4, each character
     * matches one of the two forms, and the result is "CSeq".
     */
    public static String getNormalizedNameOrNull(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        switch (name.charAt(0)) {
            case 'A':
            case 'a':
                switch (name.length()) {
                    // "a" is the compact form of Accept-Contact. getCompactNameOrNull maps in the
                    // opposite direction.
                    case 1:
                        return ACCEPT_CONTACT;
                    case 5:
                        if (equals(name, "allow", "ALLOW")) {
                            return ALLOW;
                        }
                        return null;
                    case 6:
                        if (equals(name, "accept", "ACCEPT")) {
                            return ACCEPT;
                        }
                        return null;
                    // Lengths with no candidate share the null default. Every branch of this inner
                    // switch returns, so control never falls through into case 'B'.
                    case 8:
                    case 9:
                    case 11:
                    default:
                        return null;
                    case 12:
                        if (equals(name, "allow-events", "ALLOW-EVENTS")) {
                            return ALLOW_EVENTS;
                        }
                        return null;
                    case 13:
                        if (equals(name, "authorization", "AUTHORIZATION")) {
                            return AUTHORIZATION;
                        }
                        return null;
                    case 14:
                        if (equals(name, "accept-contact", "ACCEPT-CONTACT")) {
                            return ACCEPT_CONTACT;
                        }
                        return null;
                    // Accept-Encoding and Accept-Language have the same length, so both are tried.
                    case 15:
                        if (equals(name, "accept-encoding", "ACCEPT-ENCODING")) {
                            return ACCEPT_ENCODING;
                        }
                        if (equals(name, "accept-language", "ACCEPT-LANGUAGE")) {
                            return ACCEPT_LANGUAGE;
                        }
                        return null;
                    case 10:
                        if (equals(name, "alert-info", "ALERT-INFO")) {
                            return ALERT_INFO;
                        }
                        return null;
                }
            case 'B':
            case 'b':
                // Only the compact "b" is recognised under this letter. The full Referred-By
                // starts with 'r' and is matched in the 'R' branch.
                if (name.length() == 1) {
                    return REFERRED_BY;
                }
                return null;
            case 'C':
            case 'c':
                switch (name.length()) {
                    case 1:
                        return CONTENT_TYPE;
                    case 4:
                        if (equals(name, "cseq", "CSEQ")) {
                            return CSEQ;
                        }
                        return null;
                    case 7:
                        if (equals(name, "call-id", "CALL-ID")) {
                            return CALL_ID;
                        }
                        if (equals(name, "contact", "CONTACT")) {
                            return CONTACT;
                        }
                        return null;
                    case 9:
                        if (equals(name, "call-info", "CALL-INFO")) {
                            return CALL_INFO;
                        }
                        return null;
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    default:
                        return null;
                    case 12:
                        if (equals(name, "content-type", "CONTENT-TYPE")) {
                            return CONTENT_TYPE;
                        }
                        return null;
                    case 14:
                        if (equals(name, "content-length", "CONTENT-LENGTH")) {
                            return CONTENT_LENGTH;
                        }
                        return null;
                    case 16:
                        if (equals(name, "content-encoding", "CONTENT-ENCODING")) {
                            return CONTENT_ENCODING;
                        }
                        if (equals(name, "content-language", "CONTENT-LANGUAGE")) {
                            return CONTENT_LANGUAGE;
                        }
                        return null;
                    case 19:
                        if (equals(name, "content-disposition", "CONTENT-DISPOSITION")) {
                            return CONTENT_DISPOSITION;
                        }
                        return null;
                }
            case 'D':
            case 'd':
                switch (name.length()) {
                    case 1:
                        return REQUEST_DISPOSITION;
                    case 4:
                        if (equals(name, "date", "DATE")) {
                            return DATE;
                        }
                        return null;
                    case 9:
                        if (equals(name, "diversion", "DIVERSION")) {
                            return DIVERSION;
                        }
                        return null;
                    default:
                        return null;
                }
            case 'E':
            case 'e':
                switch (name.length()) {
                    case 1:
                        return CONTENT_ENCODING;
                    case 5:
                        if (equals(name, "event", "EVENT")) {
                            return EVENT;
                        }
                        return null;
                    case 6:
                    case 8:
                    case 9:
                    default:
                        return null;
                    case 7:
                        if (equals(name, "expires", "EXPIRES")) {
                            return EXPIRES;
                        }
                        return null;
                    case 10:
                        if (equals(name, "encryption", "ENCRYPTION")) {
                            return ENCRYPTION;
                        }
                        if (equals(name, "error-info", "ERROR-INFO")) {
                            return ERROR_INFO;
                        }
                        return null;
                }
            case 'F':
            case 'f':
                // From accepts both the compact "f" and the full four-letter name.
                if (name.length() == 1) {
                    return FROM;
                }
                if (equals(name, "from", "FROM")) {
                    return FROM;
                }
                return null;
            case 'H':
            case 'h':
                // No length check is needed here, because equals returns false at once when the
                // lengths differ.
                if (equals(name, "history-info", "HISTORY-INFO")) {
                    return HISTORY_INFO;
                }
                return null;
            case 'I':
            case 'i':
                if (name.length() == 1) {
                    return CALL_ID;
                }
                if (equals(name, "in-reply-to", "IN-REPLY-TO")) {
                    return IN_REPLY_TO;
                }
                return null;
            case 'J':
            case 'j':
                if (name.length() == 1) {
                    return REJECT_CONTACT;
                }
                return null;
            case 'K':
            case 'k':
                if (name.length() == 1) {
                    return SUPPORTED;
                }
                return null;
            case 'L':
            case 'l':
                if (name.length() == 1) {
                    return CONTENT_LENGTH;
                }
                return null;
            case 'M':
            case 'm':
                // Four full names share this letter. equals rejects on length first, so "min-se"
                // (length 6) is compared character by character only against min-se.
                if (name.length() == 1) {
                    return CONTACT;
                }
                if (equals(name, "max-forwards", "MAX-FORWARDS")) {
                    return MAX_FORWARDS;
                }
                if (equals(name, "mime-version", "MIME-VERSION")) {
                    return MIME_VERSION;
                }
                if (equals(name, "min-expires", "MIN-EXPIRES")) {
                    return MIN_EXPIRES;
                }
                if (equals(name, "min-se", "MIN-SE")) {
                    return MIN_SESSION_EXPIRES;
                }
                return null;
            case 'O':
            case 'o':
                if (name.length() == 1) {
                    return EVENT;
                }
                if (equals(name, "organization", "ORGANIZATION")) {
                    return ORGANIZATION;
                }
                return null;
            case 'P':
            case 'p':
                // No compact form starts with 'p', so a one-letter "p" lands in the null default.
                switch (name.length()) {
                    case 4:
                        if (equals(name, "path", "PATH")) {
                            return PATH;
                        }
                        return null;
                    case 7:
                        if (equals(name, "privacy", "PRIVACY")) {
                            return PRIVACY;
                        }
                        return null;
                    case 8:
                        if (equals(name, "priority", "PRIORITY")) {
                            return PRIORITY;
                        }
                        return null;
                    case 13:
                        if (equals(name, "proxy-require", "PROXY-REQUIRE")) {
                            return PROXY_REQUIRE;
                        }
                        return null;
                    case 18:
                        if (equals(name, "proxy-authenticate", "PROXY-AUTHENTICATE")) {
                            return PROXY_AUTHENTICATE;
                        }
                        return null;
                    case 19:
                        if (equals(name, "proxy-authorization", "PROXY-AUTHORIZATION")) {
                            // Proxy-Authorization and P-Asserted-Identity are both 19 characters
                            // long, so both are tried.
                            return PROXY_AUTHORIZATION;
                        } else if (equals(name, "p-asserted-identity", "P-ASSERTED-IDENTITY")) {
                            return P_ASSERTED_IDENTITY;
                        }
                        return null;
                    case 20:
                        if (equals(name, "p-preferred-identity", "P-PREFERRED-IDENTITY")) {
                            return P_PREFERRED_IDENTITY;
                        }
                        return null;
                    default:
                        return null;
                }
            case 'R':
            case 'r':
                switch (name.length()) {
                    case 1:
                        return REFER_TO;
                    case 4:
                        if (equals(name, "rseq", "RSEQ")) {
                            return RSEQ;
                        }
                        if (equals(name, "rack", "RACK")) {
                            return RACK;
                        }
                        return null;
                    case 5:
                        if (equals(name, "route", "ROUTE")) {
                            return ROUTE;
                        }
                        return null;
                    case 6:
                        if (equals(name, "reason", "REASON")) {
                            return REASON;
                        }
                        return null;
                    case 7:
                        if (equals(name, "require", "REQUIRE")) {
                            return REQUIRE;
                        }
                        return null;
                    case 8:
                        if (equals(name, "refer-to", "REFER-TO")) {
                            return REFER_TO;
                        }
                        if (equals(name, "replaces", "REPLACES")) {
                            return REPLACES;
                        }
                        return null;
                    case 9:
                    case 10:
                    case 13:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    default:
                        return null;
                    case 11:
                        if (equals(name, "retry-after", "RETRY-AFTER")) {
                            return RETRY_AFTER;
                        }
                        if (equals(name, "referred-by", "REFERRED-BY")) {
                            return REFERRED_BY;
                        }
                        return null;
                    case 12:
                        if (equals(name, "record-route", "RECORD-ROUTE")) {
                            return RECORD_ROUTE;
                        }
                        if (equals(name, "response-key", "RESPONSE-KEY")) {
                            return RESPONSE_KEY;
                        }
                        return null;
                    case 14:
                        if (equals(name, "reject-contact", "REJECT-CONTACT")) {
                            return REJECT_CONTACT;
                        }
                        return null;
                    case 19:
                        if (equals(name, "request-disposition", "REQUEST-DISPOSITION")) {
                            return REQUEST_DISPOSITION;
                        }
                        return null;
                }
            case 'S':
            case 's':
                switch (name.length()) {
                    // "s" is the compact form of Subject.
                    case 1:
                        return SUBJECT;
                    default:
                        return null;
                    case 6:
                        if (equals(name, "server", "SERVER")) {
                            return SERVER;
                        }
                        return null;
                    case 7:
                        if (equals(name, "subject", "SUBJECT")) {
                            return SUBJECT;
                        }
                        return null;
                    case 13:
                        if (equals(name, "service-route", "SERVICE-ROUTE")) {
                            return SERVICE_ROUTE;
                        }
                        return null;
                    case 9:
                        if (equals(name, "supported", "SUPPORTED")) {
                            return SUPPORTED;
                        }
                        return null;
                    case 18:
                        if (equals(name, "subscription-state", "SUBSCRIPTION-STATE")) {
                            return SUBSCRIPTION_STATE;
                        }
                        return null;
                    case 15:
                        if (equals(name, "session-expires", "SESSION-EXPIRES")) {
                            return SESSION_EXPIRES;
                        }
                        return null;
                }
            case 'T':
            case 't':
                if (name.length() == 1) {
                    return TO;
                } else if (equals(name, "to", "TO")) {
                    return TO;
                } else if (equals(name, "timestamp", "TIMESTAMP")) {
                    return TIMESTAMP;
                }
                return null;
            case 'U':
            case 'u':
                if (name.length() == 1) {
                    return ALLOW_EVENTS;
                } else if (equals(name, "unsupported", "UNSUPPORTED")) {
                    return UNSUPPORTED;
                } else if (equals(name, "user-agent", "USER-AGENT")) {
                    return USER_AGENT;
                }
                return null;
            case 'V':
            case 'v':
                if (name.length() == 1) {
                    return VIA;
                } else if (equals(name, "via", "VIA")) {
                    return VIA;
                }
                return null;
            case 'W':
            case 'w':
                if (equals(name, "warning", "WARNING")) {
                    return WARNING;
                } else if (equals(name, "www-authenticate", "WWW-AUTHENTICATE")) {
                    return WWW_AUTHENTICATE;
                }
                return null;
            case 'X':
            case 'x':
                // "x" is the compact form of Session-Expires. No longer name starting with 'x' is
                // known, so a custom header such as "X-Trace" returns null and keeps its own
                // spelling.
                if (name.length() == 1) {
                    return SESSION_EXPIRES;
                }
                return null;
        }
        // Reached for first characters with no case above, such as 'G', 'N' or a digit.
        return null;
    }

    /**
     * Returns the canonical spelling when the name is known, otherwise the lowercase name, so
     * unknown headers that differ only in case map to one key. For example, "X-Foo" and "x-FOO"
     * both give "x-foo". A null name comes back from the lookup as null and then throws
     * NullPointerException at toLowerCase.
     */
    public static String getNormalizedName(String name) {
        String nname = getNormalizedNameOrNull(name);
        return nname != null ? nname : name.toLowerCase();
    }

    /**
     * Case-insensitive match against one known name. main must have the same length as low, and
     * each character must equal the character at the same index in either low or up. Mixed case
     * such as "Call-Id" therefore passes, because each position is checked on its own. The loop
     * walks from the last index down to 0. up is read at the same indices as low, and every call
     * in this file passes low and up of equal length.
     */
    private static boolean equals(String main, String low, String up) {
        int len = main.length();
        if (len != low.length()) {
            return false;
        }
        while (true) {
            len--;
            if (len < 0) {
                break;
            }
            char ch = main.charAt(len);
            if (ch != low.charAt(len) && ch != up.charAt(len)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Canonical spelling for known names, otherwise the name as supplied. parse and the is* checks
     * rely on this exact string.
     */
    public String getName() {
        return this.headerName;
    }

    /**
     * Falls back to the stored name when no compact form exists. For example, Contact gives "m",
     * while Max-Forwards gives "Max-Forwards".
     */
    public String getCompactName() {
        String cn = getCompactNameOrNull(this.headerName);
        if (cn == null) {
            cn = this.headerName;
        }
        return cn;
    }

    /**
     * Uses the flag set by setHeaderName to skip lowercasing when the stored name is already
     * canonical. The result matches what the static getNormalizedName returns for the original
     * input.
     */
    String getNormalizedName() {
        return this.normalizedName ? this.headerName : this.headerName.toLowerCase();
    }

    /**
     * Makes the header read-only for later change() checks. Nothing here clears the flag again
     * except clone(), which returns a writable copy.
     */
    public void lock() {
        this.readOnly = true;
    }

    /**
     * Guard for operations that modify a header. It throws SipException once readOnly has been
     * set, whether by lock(), by the two-argument constructor, or by the first getBody() that had
     * to generate a body.
     */
    protected void change() throws SipException {
        if (this.readOnly) {
            throw new SipException("This header is read only");
        }
    }

    /**
     * Sets only the name. body stays null, so the first getBody() on a subclass will call that
     * subclass's generateBody().
     */
    protected SipHeader(String name) {
        setHeaderName(name);
    }

    /**
     * Builds a raw header that keeps value as its text unchanged and is locked at once. convert
     * recognises such objects by their exact class and replaces them with parsed typed headers.
     */
    public SipHeader(String name, String value) {
        this(name);
        this.body = value;
        lock();
    }

    /**
     * Stores the canonical spelling when the name is known, otherwise the name as given with
     * normalizedName false. For example, "v" becomes "Via" with the flag true, while "X-Trace"
     * stays "X-Trace" with the flag false. A null name also ends up stored as null.
     */
    protected void setHeaderName(String name) {
        this.headerName = getNormalizedNameOrNull(name);
        if (this.headerName != null) {
            this.normalizedName = true;
            return;
        }
        this.normalizedName = false;
        this.headerName = name;
    }

    /**
     * Returns the cached body, generating it on the first call. Generation also sets readOnly, so
     * once text has been produced the header can no longer be changed and the cache stays in step
     * with its fields. If generateBody returns null, nothing is cached and the next call generates
     * again. The method is final, so subclasses cannot bypass the caching.
     */
    public final String getBody() {
        if (this.body == null) {
            this.body = generateBody();
            this.readOnly = true;
        }
        return this.body;
    }

    @Override
    public String toString() {
        // Calls generateBody directly instead of getBody, so printing neither fills the cache nor
        // locks the header. For subclasses, the text is rebuilt on every call.
        return this.headerName + ": " + generateBody();
    }

    /**
     * Subclasses override this to render their fields as header text. The base version returns the
     * raw body, which stays null for a header created with only a name.
     */
    public String generateBody() {
        return this.body;
    }

    @Override
    public boolean equals(Object other) {
        // Two headers are equal when their names match exactly and their body texts match. A
        // cached body is used where present, otherwise one is generated without caching, so a raw
        // header and a typed one can be equal when their texts agree. A null body on this side
        // always gives false, even against another header whose body is also null.
        if (!(other instanceof SipHeader)) {
            return false;
        }
        SipHeader header = (SipHeader) other;
        String thisBody = this.body != null ? this.body : generateBody();
        String otherBody = header.body != null ? header.body : header.generateBody();
        return this.headerName.equals(header.headerName) && thisBody != null && thisBody.equals(otherBody);
    }

    @Override
    public int hashCode() {
        // Combines the name's hash times 29 with the cached body's hash. When no body is cached
        // yet, only the name part counts: a fresh subclass header hashes to headerName.hashCode()
        // * 29.
        return (this.headerName.hashCode() * 29) + (this.body != null ? this.body.hashCode() : 0);
    }

    @Override
    public Object clone() {
        try {
            SipHeader result = (SipHeader) super.clone();
            result.readOnly = false;
            if (getClass() != SipHeader.class) {
                result.body = null;
            }
            return result;
        } catch (CloneNotSupportedException e) {
            // Not reachable in practice, because the class implements Cloneable. The checked
            // exception is turned into an error so that clone() needs no throws clause.
            throw new InternalError();
        }
    }

    public String toStringDebug() {
        // Operands are evaluated left to right, so the read-only flag is read after getBody has
        // run and already reflects any lock it set. Printing a subclass header this way therefore
        // caches its body and locks it.
        return getClass().getName() + " Name:" + getName() + " Value:\"" + getBody() + "\"" + (this.readOnly ? " read only" : " changable");
    }

    /**
     * A header entry is either one SipHeader or an ArrayList of them, the same two shapes that
     * convert handles. Each header is printed through toStringDebug. Any other object type fails
     * the SipHeader cast with ClassCastException.
     */
    public static void headerEntryPrint(Object headerEntry) {
        if (headerEntry == null) {
            System.out.println("header entry is null");
            return;
        }
        int i;
        if (!(headerEntry instanceof ArrayList)) {
            System.out.println(((SipHeader) headerEntry).toStringDebug());
            return;
        }
        ArrayList<SipHeader> headerArray = (ArrayList) headerEntry;
        for (i = 0; i < headerArray.size(); i++) {
            SipHeader curHeader = headerArray.get(i);
            System.out.println(curHeader.toStringDebug());
        }
    }

    /**
     * Picks the typed parser for a canonical header name and lets it read one value from state.
     * Matching is exact and case-sensitive, so names must come from getNormalizedNameOrNull first,
     * since "via" would return null. Names with no typed class fall out of the switch and also
     * return null: Call-ID, Content-Length, Subject, User-Agent and Server, for example. An empty
     * name throws at charAt(0), and SipException from a parser propagates to the caller.
     */
    static SipHeader parse(String headerName, ParseState state) throws SipException {
        // The first letter narrows the candidates before the exact equals checks. Letters with no
        // case here, such as 'B' or 'O', go straight to the final return.
        switch (headerName.charAt(0)) {
            case 'A':
                if (headerName.equals(ACCEPT)) {
                    return Accept.parse(state);
                } else if (headerName.equals(ALLOW)) {
                    return Allow.parse(state);
                } else if (headerName.equals(ALLOW_EVENTS)) {
                    return AllowEvents.parse(state);
                } else if (headerName.equals(ACCEPT_ENCODING)) {
                    return AcceptEncoding.parse(state);
                } else if (headerName.equals(ACCEPT_LANGUAGE)) {
                    return AcceptLanguage.parse(state);
                } else if (headerName.equals(ACCEPT_CONTACT)) {
                    return AcceptContact.parse(state);
                } else if (headerName.equals(ALERT_INFO)) {
                    return AlertInfo.parse(state);
                } else {
                    if (headerName.equals(AUTHORIZATION)) {
                        // The authorization-style parsers take a second argument, which every call
                        // in this method passes as null.
                        return Authorization.parse(state, null);
                    }
                    // Leaves the outer switch for the final return null, instead of falling into
                    // the next letter's checks.
                    break;
                }
            case 'C':
                if (headerName.equals(CSEQ)) {
                    return CSeq.parse(state);
                } else if (headerName.equals(CONTACT)) {
                    return Contact.parse(state);
                } else if (headerName.equals(CONTENT_TYPE)) {
                    return ContentType.parse(state);
                } else if (headerName.equals(CONTENT_DISPOSITION)) {
                    return ContentDisposition.parse(state);
                } else if (headerName.equals(CONTENT_ENCODING)) {
                    return ContentEncoding.parse(state);
                } else if (headerName.equals(CONTENT_LANGUAGE)) {
                    return ContentLanguage.parse(state);
                } else {
                    if (headerName.equals(CALL_INFO)) {
                        return CallInfo.parse(state);
                    }
                    break;
                }
            case 'D':
                if (headerName.equals(DATE)) {
                    return SipDate.parse(state);
                } else {
                    if (headerName.equals(DIVERSION)) {
                        return Diversion.parse(state);
                    }
                    break;
                }
            case 'E':
                if (headerName.equals(EXPIRES)) {
                    return Expires.parse(state);
                } else if (headerName.equals(ERROR_INFO)) {
                    return ErrorInfo.parse(state);
                } else {
                    if (headerName.equals(EVENT)) {
                        return Event.parse(state);
                    }
                    break;
                }
            case 'F':
                if (headerName.equals(FROM)) {
                    return From.parse(state);
                }
                break;
            case 'H':
                if (headerName.equals(HISTORY_INFO)) {
                    return HistoryInfo.parse(state);
                }
                break;
            case 'I':
                if (headerName.equals(IN_REPLY_TO)) {
                    return InReplyTo.parse(state);
                }
                break;
            case 'M':
                if (headerName.equals(MAX_FORWARDS)) {
                    return MaxForwards.parse(state);
                } else if (headerName.equals(MIN_EXPIRES)) {
                    return MinExpires.parse(state);
                } else {
                    if (headerName.equals(MIN_SESSION_EXPIRES)) {
                        return MinSE.parse(state);
                    }
                    break;
                }
            case 'P':
                if (headerName.equals(PROXY_AUTHENTICATE)) {
                    return ProxyAuthenticate.parse(state,null);
                } else if (headerName.equals(PROXY_AUTHORIZATION)) {
                    return ProxyAuthorization.parse(state,null);
                } else if (headerName.equals(PROXY_REQUIRE)) {
                    return ProxyRequire.parse(state);
                } else if (headerName.equals(PRIVACY)) {
                    return Privacy.parse(state);
                } else if (headerName.equals(P_ASSERTED_IDENTITY)) {
                    return PAssertedIdentity.parse(state);
                } else if (headerName.equals(P_PREFERRED_IDENTITY)) {
                    return PPreferredIdentity.parse(state);
                } else {
                    if (headerName.equals(PATH)) {
                        return Path.parse(state);
                    }
                    break;
                }
            case 'R':
                if (headerName.equals(RECORD_ROUTE)) {
                    return RecordRoute.parse(state);
                } else if (headerName.equals(ROUTE)) {
                    return Route.parse(state);
                } else if (headerName.equals(REJECT_CONTACT)) {
                    return RejectContact.parse(state);
                } else if (headerName.equals(REQUIRE)) {
                    return Require.parse(state);
                } else if (headerName.equals(REQUEST_DISPOSITION)) {
                    return RequestDisposition.parse(state);
                } else if (headerName.equals(RETRY_AFTER)) {
                    return RetryAfter.parse(state);
                } else if (headerName.equals(REFER_TO)) {
                    return ReferTo.parse(state);
                } else if (headerName.equals(REASON)) {
                    return Reason.parse(state);
                } else if (headerName.equals(RSEQ)) {
                    return RSeq.parse(state);
                } else if (headerName.equals(RACK)) {
                    return RAck.parse(state);
                } else if (headerName.equals(REFERRED_BY)) {
                    return ReferredBy.parse(state);
                } else {
                    if (headerName.equals(REPLACES)) {
                        return Replaces.parse(state);
                    }
                    break;
                }
            case 'S':
                if (headerName.equals(SUPPORTED)) {
                    return Supported.parse(state);
                } else if (headerName.equals(SUBSCRIPTION_STATE)) {
                    return SubscriptionState.parse(state);
                } else if (headerName.equals(SESSION_EXPIRES)) {
                    return SessionExpires.parse(state);
                } else {
                    if (headerName.equals(SERVICE_ROUTE)) {
                        return ServiceRoute.parse(state);
                    }
                    break;
                }
            case 'T':
                if (headerName.equals(TIMESTAMP)) {
                    return TimeStamp.parse(state);
                } else {
                    if (headerName.equals(TO)) {
                        return To.parse(state);
                    }
                    break;
                }
            case 'U':
                if (headerName.equals(UNSUPPORTED)) {
                    return Unsupported.parse(state);
                }
                break;
            case 'V':
                if (headerName.equals(VIA)) {
                    return Via.parse(state);
                }
                break;
            case 'W':
                if (headerName.equals(WWW_AUTHENTICATE)) {
                    return WWWAuthenticate.parse(state, null);
                } else {
                    if (headerName.equals(WARNING)) {
                        return Warning.parse(state);
                    }
                    break;
                }
        }
        // A null result tells convert that this name has no typed parser, so the raw header is
        // kept.
        return null;
    }

    /**
     * Returns the shared zero-length array of the typed class that parse creates for this name. It
     * returns null for the names parse rejects. Both methods list the same names under the same
     * letters, so a name added to one needs adding to the other.
     */
    static SipHeader[] getEmptyArray(String headerName) {
        switch (headerName.charAt(0)) {
            case 'A':
                if (headerName.equals(ACCEPT)) {
                    return accept0;
                } else if (headerName.equals(ALLOW)) {
                    return allow0;
                } else if (headerName.equals(ALLOW_EVENTS)) {
                    return allowEvents0;
                } else if (headerName.equals(ACCEPT_ENCODING)) {
                    return acceptEncoding0;
                } else if (headerName.equals(ACCEPT_LANGUAGE)) {
                    return acceptLanguage0;
                } else if (headerName.equals(ACCEPT_CONTACT)) {
                    return acceptContact0;
                } else if (headerName.equals(ALERT_INFO)) {
                    return alertInfo0;
                } else {
                    if (headerName.equals(AUTHORIZATION)) {
                        return authorization0;
                    }
                    break;
                }
            case 'C':
                if (headerName.equals(CSEQ)) {
                    return cseq0;
                } else if (headerName.equals(CONTACT)) {
                    return contact0;
                } else if (headerName.equals(CONTENT_TYPE)) {
                    return contentType0;
                } else if (headerName.equals(CONTENT_DISPOSITION)) {
                    return contentDisposition0;
                } else if (headerName.equals(CONTENT_ENCODING)) {
                    return contentEncoding0;
                } else if (headerName.equals(CONTENT_LANGUAGE)) {
                    return contentLanguage0;
                } else {
                    if (headerName.equals(CALL_INFO)) {
                        return callInfo0;
                    }
                    break;
                }
            case 'D':
                if (headerName.equals(DATE)) {
                    return sipDate0;
                } else {
                    if (headerName.equals(DIVERSION)) {
                        return diversion0;
                    }
                    break;
                }
            case 'E':
                if (headerName.equals(EXPIRES)) {
                    return expires0;
                } else if (headerName.equals(ERROR_INFO)) {
                    return errorInfo0;
                } else {
                    if (headerName.equals(EVENT)) {
                        return event0;
                    }
                    break;
                }
            case 'F':
                if (headerName.equals(FROM)) {
                    return from0;
                }
                break;
            case 'H':
                if (headerName.equals(HISTORY_INFO)) {
                    return historyInfo0;
                }
                break;
            case 'I':
                if (headerName.equals(IN_REPLY_TO)) {
                    return inReplyTo0;
                }
                break;
            case 'M':
                if (headerName.equals(MAX_FORWARDS)) {
                    return maxForwards0;
                } else if (headerName.equals(MIN_EXPIRES)) {
                    return minExpires0;
                } else {
                    if (headerName.equals(MIN_SESSION_EXPIRES)) {
                        return minSE0;
                    }
                    break;
                }
            case 'P':
                if (headerName.equals(PROXY_AUTHENTICATE)) {
                    return proxyAuthenticate0;
                } else if (headerName.equals(PROXY_AUTHORIZATION)) {
                    return proxyAuthorization0;
                } else if (headerName.equals(PROXY_REQUIRE)) {
                    return proxyRequire0;
                } else if (headerName.equals(PRIVACY)) {
                    return privacy0;
                } else if (headerName.equals(P_ASSERTED_IDENTITY)) {
                    return pAssertedIdentity0;
                } else if (headerName.equals(P_PREFERRED_IDENTITY)) {
                    return pPreferredIdentity0;
                } else {
                    if (headerName.equals(PATH)) {
                        return path0;
                    }
                    break;
                }
            case 'R':
                if (headerName.equals(RECORD_ROUTE)) {
                    return recordRoute0;
                } else if (headerName.equals(ROUTE)) {
                    return route0;
                } else if (headerName.equals(REJECT_CONTACT)) {
                    return rejectContact0;
                } else if (headerName.equals(REQUIRE)) {
                    return require0;
                } else if (headerName.equals(REQUEST_DISPOSITION)) {
                    return requestDisposition0;
                } else if (headerName.equals(RETRY_AFTER)) {
                    return retryAfter0;
                } else if (headerName.equals(REFER_TO)) {
                    return referTo0;
                } else if (headerName.equals(REASON)) {
                    return reason0;
                } else if (headerName.equals(RSEQ)) {
                    return rSeq0;
                } else if (headerName.equals(RACK)) {
                    return rAck0;
                } else if (headerName.equals(REFERRED_BY)) {
                    return referredBy0;
                } else {
                    if (headerName.equals(REPLACES)) {
                        return replaces0;
                    }
                    break;
                }
            case 'S':
                if (headerName.equals(SUPPORTED)) {
                    return supported0;
                } else if (headerName.equals(SUBSCRIPTION_STATE)) {
                    return subscriptionState0;
                } else if (headerName.equals(SESSION_EXPIRES)) {
                    return sessionExpires0;
                } else {
                    if (headerName.equals(SERVICE_ROUTE)) {
                        return serviceRoute0;
                    }
                    break;
                }
            case 'T':
                if (headerName.equals(TIMESTAMP)) {
                    return timeStamp0;
                } else {
                    if (headerName.equals(TO)) {
                        return to0;
                    }
                    break;
                }
            case 'U':
                if (headerName.equals(UNSUPPORTED)) {
                    return unsupported0;
                }
                break;
            case 'V':
                if (headerName.equals(VIA)) {
                    return via0;
                }
                break;
            case 'W':
                if (headerName.equals(WWW_AUTHENTICATE)) {
                    return wwwAuthenticate0;
                } else {
                    if (headerName.equals(WARNING)) {
                        return warning0;
                    }
                    break;
                }
        }
        return null;
    }

    /**
     * Delegates with the stored name, which is canonical only when the header name was recognised.
     */
    public static boolean isBasicHeader(SipHeader header) {
        return isBasicHeader(header.getName());
    }

    /**
     * True for Call-ID, CSeq, Contact, Content-Type, Content-Length, From, Route, Record-Route, To
     * and Via. The test is exact and case-sensitive, so lowercase or compact names such as "v"
     * give false, and an empty name throws at charAt(0).
     */
    public static boolean isBasicHeader(String name) {
        switch (name.charAt(0)) {
            case 'C':
                return CALL_ID.equals(name) || CSEQ.equals(name) || CONTACT.equals(name) || CONTENT_TYPE.equals(name) || CONTENT_LENGTH.equals(name);
            case 'F':
                return FROM.equals(name);
            case 'R':
                return ROUTE.equals(name) || RECORD_ROUTE.equals(name);
            case 'T':
                return TO.equals(name);
            case 'V':
                return VIA.equals(name);
            default:
                return false;
        }
    }
    /**
     * True for a fixed set of canonical names under the letters A, C, E, I, P, R, S and U, such as
     * Accept, Allow, Supported and Require. Contact, Via, Route and any name under another letter
     * give false. Since getName() keeps the raw spelling for unrecognised headers, only known
     * names can match.
     */
    public static boolean isConcatHeader(SipHeader header) {
        String name = header.getName();
        switch(name.charAt(0)) {
            case 'A' :
                return ACCEPT.equals(name) ||
                        ALLOW.equals(name) ||
                        ACCEPT_ENCODING.equals(name) ||
                        ACCEPT_LANGUAGE.equals(name) ||
                        ALERT_INFO.equals(name) ||
                        ALLOW_EVENTS.equals(name);
            case 'C' :
                return CONTENT_ENCODING.equals(name) ||
                        CONTENT_LANGUAGE.equals(name) ||
                        CALL_INFO.equals(name);
            case 'E' :
                return ERROR_INFO.equals(name);
            case 'P' :
                return PROXY_REQUIRE.equals(name);
            case 'I':
                return IN_REPLY_TO.equals(name);
            case 'S' :
                return SUPPORTED.equals(name);
            case 'U' :
                return UNSUPPORTED.equals(name);
            case 'R' :
                return REQUIRE.equals(name) ||
                        REQUEST_DISPOSITION.equals(name);

        }
        // Letters with no case in the switch, such as 'V' or 'T', reach this return.
        return false;
    }

    /**
     * Replaces raw SipHeader objects in a header entry with typed headers parsed from their text,
     * splitting comma-separated bodies into one header per value. A list entry is changed in place
     * and returned. A single header yields a new header or a new ArrayList, so callers must store
     * the return value. Entries already holding typed headers, or whose name has no parser, come
     * back unchanged. headerName must be canonical, as parse requires.
     */
    static Object convert(String headerName, Object headerEntry) throws SipException {
        if (headerEntry == null) {
            return null;
        }
        int i;
        if (headerEntry instanceof ArrayList) {
            ArrayList<SipHeader> headerArray = (ArrayList<SipHeader>) headerEntry;
            for (i = 0; i < headerArray.size(); i++) {
                Object curHeader = headerArray.get(i);
                // Only objects whose class is exactly SipHeader are raw. Typed subclasses were
                // parsed earlier and are skipped.
                if (curHeader.getClass() == SipHeader.class) {
                    // getBody on a raw header returns its constructor value without generating
                    // anything.
                    ParseState parseState = new ParseState(((SipHeader) curHeader).getBody());
                    // If a parser throws here, elements replaced earlier in this list stay
                    // replaced when the exception leaves the method.
                    SipHeader newHeader = parse(headerName, parseState);
                    // Null means parse has no class for headerName, and no later element could
                    // change that, so the scan stops and the list is returned as it stands.
                    if (newHeader == null) {
                        return headerEntry;
                    }
                    headerArray.set(i, newHeader);
                    // Each further comma-separated value becomes its own header, inserted right
                    // after the previous one. Advancing i with each insert keeps the for loop from
                    // revisiting the new typed headers. For example, with one raw Allow "INVITE,
                    // ACK" at index 0: INVITE replaces index 0, ACK is inserted at index 1, i
                    // becomes 1, and the loop's i++ ends the scan at size 2.
                    while (parseState.skipChar(',')) {
                        newHeader = parse(headerName, parseState);
                        if (newHeader == null) {
                            break;
                        }
                        i++;
                        headerArray.add(i, newHeader);
                    }
                }
            }
            return headerEntry;
        }
        // A single typed header needs no work.
        if (headerEntry.getClass() != SipHeader.class) {
            return headerEntry;
        }
        ParseState parseState = new ParseState(((SipHeader)headerEntry).getBody());
        Object result = null;
        // Collects the values from one body. The first stays a bare header, the second turns
        // result into a two-element ArrayList, and later ones are appended to it. For example, "a,
        // b, c" gives an ArrayList of three typed headers, while "a" gives one header.
        do {
            SipHeader newHeader = parse(headerName, parseState);
            if (newHeader != null) {
                if (result == null) {
                    result = newHeader;
                } else if (result instanceof ArrayList) {
                    ((ArrayList) result).add(newHeader);
                } else {
                    ArrayList<SipHeader> arrArray = new ArrayList<SipHeader>();
                    arrArray.add((SipHeader) result);
                    arrArray.add((SipHeader) newHeader);
                    result = arrArray;
                }
                // Stops when no comma follows the value just parsed.
                if (!parseState.skipChar(',')) {
                    break;
                }
            }else {
                // parse returned null, which for this name means no typed class exists, so
                // splitting ends.
                break;
            }
        } while (true);

        // Nothing was parsed because the name has no parser, so the raw header is returned as it
        // came in.
        if (result == null) {
            return headerEntry;
        }
        return result;
    }

}
