package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

/**
 * Helpers of the stack: random tokens, the 400 reply to a broken request, and route sets.
 */
public abstract class SipUtil {
    private static final char[] LABEL_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random letters and digits, usable as a host label, a tag or a branch part.
     */
    public static String nextRandomString(int length) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = LABEL_CHARS[RANDOM.nextInt(LABEL_CHARS.length)];
        }
        return new String(out);
    }

    /**
     * "400 Bad Request" to a request that could not be parsed or checked, with its Via, From, To,
     * Call-ID and CSeq copied as they came (RFC 3261 §8.2.6.2), so that headers which don't parse
     * are copied too.
     */
    public static SipResponse buildResponse400(SipRequest request) {
        SipResponse response = new SipResponse(400, "Bad Request");
        Map<String, Object> from = request.getHeadersMap();
        Map<String, Object> to = response.getHeadersMap();
        String[] names = {SipHeader.VIA, SipHeader.FROM, SipHeader.TO, SipHeader.CALL_ID, SipHeader.CSEQ};
        for (String name : names) {
            Object entry = from.get(name);
            if (entry != null) {
                to.put(name, entry instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) entry) : entry);
            }
        }
        return response;
    }

    /**
     * The route set of a dialog from the Record-Route headers (RFC 3261 §12.1): in the same order
     * at the UAS (keepOrder), reversed at the UAC.
     */
    public static Route[] createRoutes(RecordRoute[] recordRoutes, boolean keepOrder) throws SipException {
        Route[] routes = new Route[recordRoutes.length];
        for (int i = 0; i < recordRoutes.length; i++) {
            RecordRoute rr = recordRoutes[keepOrder ? i : recordRoutes.length - 1 - i];
            Route route = new Route();
            route.setNameAddress((NameAddress) rr.getNameAddress().clone());
            Map<String, String> parameters = rr.getParametersClone();
            if (parameters != null) {
                for (Map.Entry<String, String> e : parameters.entrySet()) {
                    route.setParameter(e.getKey(), e.getValue());
                }
            }
            routes[i] = route;
        }
        return routes;
    }

    /**
     * The Request-URI for a strict router (RFC 3261 §12.2.1.1): the route's URI without the method
     * parameter and the URI headers, which a Request-URI must not have.
     */
    public static SipURL stripRouteToRequestURL(Route route) throws SipException {
        SipURL url = (SipURL) route.getNameAddress().getAddress().clone();
        url.removeMethod();
        Map<?, ?> uriHeaders = url.getHeadersClone();
        if (uriHeaders != null) {
            for (Object name : uriHeaders.keySet()) {
                url.removeHeader((String) name);
            }
        }
        return url;
    }
}
