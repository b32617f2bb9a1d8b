package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Event</b> SIP header class. Synopsys:
 * <code><pre>
 * Event            =  ( "Event" / "o" ) HCOLON
 *                      event-type *( SEMI event-param )
 * event-type       =  event-package *( "." event-template )
 * event-package    =  token-nodot
 * event-template   =  token-nodot
 * token-nodot      =  1*( alphanum / "-"  / "!" / "%" / "*"
 *                         / "_" / "+" / "`" / "'" / "~"   )
 * event-param      =  generic-param / ( "id" EQUAL token )
 * generic-param      =  token [ EQUAL gen-value ]
 * gen-value          =  token / host / quoted-string
 * </pre></code>
 *
 *<br/>Extension: no
 */
public class Event extends SipHeaderWithParam {
    /**
     * Header body (except parameters).
     */
    String eventType;

    /**
     * Creates an empty Event header
     */
    public Event() {
        super("Event");
    }

    /**
     * Creates and parses an Event header body
     */
    public Event(String body) throws SipException {
        super("Event");
        // parse() locks the header; readOnly is cleared right after, so a header built from a
        // string stays editable.
        parse(this, new ParseState(body));
        readOnly = false;
    }

    /**
     * Parses the Event header body
     */
    public static Event parse(ParseState reader) throws SipException {
        return parse(new Event(), reader);
    }

    /**
     * Parses the Event header body
     */
    public static Event parse(Event astub, ParseState reader) throws SipException {
        // Accepts the full name "Event" or the compact name "o".
        reader.skipHeader("Event", "o");
        reader.skipSpaces();
        if (reader.isEOL()) {
            return null;
        }
        // The event type runs to the first ';' or to the end, e.g. "presence.winfo;id=7" gives
        // "presence.winfo".
        int ch = reader.indexOf(';');
        astub.eventType = (ch == -1 ? reader.substring(reader.pos) : reader.substring(reader.pos, ch)).trim();
        // pos stays on the ';' itself, which is where parameter parsing starts; with no ';' it
        // moves to the end.
        reader.pos = ch == -1 ? reader.length() : ch;

        astub.parseParameters(reader, false);
        astub.lock();
        return astub;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(eventType);
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Event)) {
            return false;
        }
        Event addr = (Event) obj;
        if (eventType == null ? addr.eventType != null : !eventType.equals(addr.eventType)) {
            return false;
        }
        if (!areParametersEquals(addr)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Only the event type is hashed; headers that are equal have equal types, so this stays
        // consistent with equals.
        return eventType != null ? eventType.hashCode() : 0;
    }

    /**
     * Returns value of the Event-Type
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Sets value of the Event-Type
     */
    public void setEventType(String eventType) throws SipException {
        change();

        this.eventType = eventType;
    }

}
