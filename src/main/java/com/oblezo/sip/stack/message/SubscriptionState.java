/*
 * Parses and generates the Subscription-State header, which is a value followed by parameters
 * separated by ';'. The String constructor and the static parse overloads all go through
 * parse(result, parseState). That method skips the header name and reads the value. It then hands
 * the remaining text to the inherited parseParameters and finally calls lock(). The typed
 * accessors read and write named parameters; the numeric ones return -1 when the parameter is
 * absent.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Заголовок Subscription-State. Содержит:
 * <ul>
 * <li>значение
 * <li>параметры
 * </ul>
 *
 */
public class SubscriptionState extends SipHeaderWithParam {

    /**
     * Header value is the text before the first ';', trimmed; it stays null until a parse or
     * setValue runs.
     */
    String value;

    public SubscriptionState() {
        super("Subscription-State");
    }

    /**
     * Parsing
     *
     * @param str String
     * @throws SipException SipException
     */
    public SubscriptionState(String str) throws SipException {
        super("Subscription-State");
        parse(this, new ParseState(str));
        // parse has just locked the header; clearing readOnly leaves a String-constructed instance
        // editable, while results of the static parse methods stay locked.
        readOnly = false;
    }

    public static SubscriptionState parse(ParseState parseState) throws SipException {
        return parse(new SubscriptionState(), parseState);
    }

    public static SubscriptionState parse(SipHeader header) throws SipException {
        // Re-parses the generic header's body text into a new instance.
        return parse(new ParseState(header.getBody()));
    }

    public static SubscriptionState parse(SubscriptionState result, ParseState parseState) throws SipException {
        parseState.skipHeader("Subscription-State");
        parseState.skipSpaces();

        // scan
        int indexThis = parseState.indexOf(';');
        // For "active;expires=600" this gives value "active", and pos moves to the ';' so the
        // parameters become expires=600; with no ';' the whole rest is the value.
        result.value = (indexThis == -1) ? parseState.substring(parseState.pos) : parseState.substring(parseState.pos, indexThis);
        result.value = result.value.trim();

        // With no ';', pos jumps to the end so parseParameters finds no parameters.
        parseState.pos = (indexThis == -1) ? parseState.length() : indexThis;
        result.parseParameters(parseState, false);

        result.lock();
        return result;
    }

    /**
     * Generate value of SubscriptionState
     *
     * @return String
     */
    public String generateBody() {
        StringBuilder result = new StringBuilder();
        result.append(value);
        writeParameters(result);
        return result.toString();
    }

    /**
     * Compare to SubscriptionState
     *
     * @param object Object
     * @return boolean
     */
    public boolean equals(Object object) {
        if (!(object instanceof SubscriptionState)) {
            return false;
        }
        SubscriptionState subs = (SubscriptionState) object;
        // Value is compared case-sensitively; parameters are compared by the inherited
        // areParametersEquals.
        return (value == null ? subs.value == null : value.equals(subs.value)) && areParametersEquals(subs);
    }

    /**
     * Compute hashCode
     *
     * @return int hashCode
     */
    public int hashCode() {
        // Mixes the inherited hash with the value, matching the fields equals compares.
        int hash = super.hashCode() * 29;
        if (value != null) {
            hash += value.hashCode();
        }
        return hash;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws SipException {
        change();
        this.value = value;
    }

    public boolean hasReason() {
        return hasParameter("reason");
    }

    public String getReason() {
        return getParameter("reason");
    }

    public void setReason(String reason) throws SipException {
        setParameter("reason", reason);
    }

    public boolean hasExpires() {
        return hasParameter("expires");
    }

    /**
     * Returns -1 when the parameter is absent; a non-numeric value such as "abc" becomes a
     * SipException naming it.
     */
    public long getExpires() throws SipException {
        String expiresStr = getParameter("expires");
        if (expiresStr == null) {
            return -1;
        }
        try {
            return Long.parseLong(expiresStr);
        } catch (NumberFormatException e) {
            throw new SipException("Wrong expires: " + expiresStr);
        }
    }

    public void setExpires(long expires) throws SipException {
        setParameter("expires", Long.toString(expires));
    }

    public boolean hasRetryAfter() {
        return hasParameter("retry-after");
    }

    /**
     * Follows the same rule as getExpires: -1 when absent, and SipException when the stored text
     * is not a long.
     */
    public long getRetryAfter() throws SipException {
        String retryAfterStr = getParameter("retry-after");
        if (retryAfterStr == null) {
            return -1;
        }
        try {
            return Long.parseLong(retryAfterStr);
        } catch (NumberFormatException e) {
            throw new SipException("Wrong retry-after: " + retryAfterStr);
        }
    }

    public void setRetryAfter(long retryAfter) throws SipException {
        setParameter("retry-after", Long.toString(retryAfter));
    }
}
