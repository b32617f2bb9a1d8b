package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.ParseException;
import java.util.Date;

/**
 * <b>Date</b> SIP header: an RFC 1123 date in GMT, as "Sat, 13 Nov 2010 23:29:00 GMT"
 * (RFC 3261 §20.17).
 */
public class SipDate extends SipHeader {
    Date date;

    public SipDate() {
        super("Date");
    }

    public static SipDate parse(ParseState state) throws SipException {
        state.skipHeader("Date");
        String text = state.substring(state.pos).trim();
        state.pos = state.length();
        if (text.length() == 0) {
            return null;
        }
        SipDate sipDate = new SipDate();
        try {
            // The shared format is not thread-safe, and messages are parsed on several threads.
            synchronized (dateFormat) {
                sipDate.date = dateFormat.parse(text);
            }
        } catch (ParseException e) {
            throw new SipException("Wrong Date: " + text, e);
        }
        sipDate.lock();
        return sipDate;
    }

    public String generateBody() {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
}
