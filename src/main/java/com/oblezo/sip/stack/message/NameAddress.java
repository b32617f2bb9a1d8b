package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Name-addr header: <code><pre>
 * name-addr    =  [display-name] LAQUOT addr-spec RAQUOT
 * display-name =  *(token LWS)/ quoted-string
 *
 * </pre></code>
 */
public class NameAddress implements Cloneable {
    public NameAddress() {
    }

    /**
     * just keep the address
     */
    public NameAddress(SipURL addr) {
        address = addr;
    }

    /**
     * Creates Name-address by given display name and Address.
     */
    public NameAddress(String display_name, SipURL addr) {
        displayName = display_name;
        address = addr;
    }

    /**
     * Creates and parses Name-address.
     */
    public NameAddress(String body) throws SipException {
        parse(this, new ParseState(body));
    }

    public Object clone() {
        try {
            NameAddress clone = (NameAddress) super.clone();
            // The address is cloned and the cached body and lock are cleared, so the copy is
            // editable on its own; displayName is an immutable String and can be shared.
            clone.address = (SipURL) address.clone();
            clone.body = null;
            clone.readOnly = false;
            clone.displayName = displayName;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof NameAddress)) {
            return false;
        }
        NameAddress nat = (NameAddress) obj;

        if (!address.equals(nat.address)) {
            return false;
        }

        // to avoid NPE
        if (displayName != null) {
            // displayName may be null, so the comparison starts from the non-null side.
            if (!displayName.equals(nat.displayName)) {
                return false;
            }
        } else if (nat.displayName != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return ((displayName != null) ? displayName.hashCode() : 0) * 29 + (address != null ? address.hashCode() : 0);
    }


    public String getDisplayNameWithoutQuotes() {
        if (displayName == null) {
            return null;
        }
        // Quotes are stripped only when the text is longer than one char and both ends are '"',
        // e.g. "\"Bob\"" gives "Bob".
        if ((displayName.length() <= 1) || displayName.startsWith("\"") == false || displayName.endsWith("\"") == false) {
            return displayName;
        }

        return displayName.substring(1, displayName.length() - 1);
    }

    /**
     * DisplayName of the Name-address. Return null if it does not exist
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the DisplayName of the Name-address. if set null it does not exist DisplayName
     */
    public void setDisplayName(String display_name) throws SipException {
        change();
        displayName = display_name;
    }

    public void removeDisplayName() throws SipException {
        change();
        displayName = null;
    }

    /**
     * Returns the Adress.
     */
    public SipURL getAddress() {
        return address;
    }

    /**
     * Sets the Adress.
     */
    public void setAddress(SipURL addr) throws SipException {
        change();
        address = addr;
    }

    /**
     * Parses the field
     */
    public static NameAddress parse(String body) throws SipException {
        return parse(new ParseState(body));
    }

    /**
     * Parses the field
     */
    public static NameAddress parse(ParseState reader) throws SipException {
        return parse(new NameAddress(), reader);
    }

    /**
     * Parses the field
     */
    public static NameAddress parse(NameAddress naddr, ParseState reader) throws SipException {
        reader.skipSpaces();

        int start = reader.indexOf('<');

        // With no '<' the value is a bare addr-spec and no display name is set.
        if (start == -1) {
            // Name-address - empty dispaly_name

            int test = reader.indexOf('@');
            // ';' may occur before '@' as part of the user info, so search after it
            int ch = reader.indexOf(';', test == -1 ? reader.pos : test);
            // When no ';' follows, the URL ends at the first ',' after pos or at the end of the
            // data.
            if (ch == -1) {
                ch = reader.indexOf(',');
                if (ch == -1) {
                    naddr.address = new SipURL(reader.substring(reader.pos).trim());
                    reader.pos = reader.length();
                } else {
                    naddr.address = new SipURL(reader.substring(reader.pos, ch).trim());
                    reader.pos = ch;
                }
            } else {
                naddr.address = new SipURL(reader.substring(reader.pos, ch).trim());
                // pos stays on the ';' so the caller can read the header parameters after the URL,
                // e.g. "sip:a@h;tag=1" gives URL "sip:a@h".
                reader.pos = ch;
            }
        } else {
            // exist address in angle brackets
            String display_name = reader.substring(reader.pos, start).trim();

            // An empty display name passes, because the check loop does not run.
            if (!checkDisplayName(display_name)) {
                throw new SipException("Illegal Display-Name: " + display_name);
            }
            naddr.displayName = display_name;
            // The URL is the text between '<' and the first '>' after it; pos then moves past '>'
            // so parameters can follow.
            int ch = reader.indexOf('>', start + 1);
            if (ch == -1) {
                throw new SipException("BAD address: " + reader.toString() + " - '>' expected.");
            } else {
                naddr.address = new SipURL(reader.substring(start + 1, ch).trim());
                reader.pos = ch + 1;
            }
        }
        return naddr;

    }

    /**
     * check the display name if it is quoted string or tokens
     */
    private static boolean checkDisplayName(String string) {
        // A quoted string is accepted as it is, quotes included.
        if (string.startsWith("\"") && string.endsWith("\"")) {
            return true;
        }
        int len = string.length();
        for (int i = 0; i < len; i++) {
            char ch = string.charAt(i);
            // Otherwise every char must be a letter, digit, space, tab or one of the token marks;
            // Character.isLetterOrDigit also admits non-ASCII letters, e.g. "Bob Smith" passes and
            // "Bob<x" fails.
            if (ch == '\t' || ch == '%' || ch == '\'' || ch == '~' ||
                    ch == ' ' || ch == '!' || ch == '*' || ch == '+' ||
                    ch == '-' || ch == '.' || ch == '_' || ch == '`' ||
                    Character.isLetterOrDigit(ch)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Generates the body of sip field
     */
    public String getBody() {
        // The body is cached until change() or unlock() clears it.
        if (body == null) {
            body = generateBody();
        }

        return body;
    }

    public String toString() {
        // Always regenerates the text, bypassing the cache.
        return generateBody();
    }

    /**
     * Generates the body of Name-address. Note: it does not generate parameters!
     */
    public String generateBody() {
        String str = address.generateBody();
        // Brackets are needed when a display name is set, even an empty one, or when the URL holds
        // ';', ',' or '?', which would otherwise read as header parameters or a list separator,
        // e.g. "sip:a@h;lr" gives "<sip:a@h;lr>".
        boolean use_brackets = displayName != null || str.indexOf(';') != -1 ||
                str.indexOf(',') != -1 || str.indexOf('?') != -1;

        StringBuilder buffer = new StringBuilder();
        if (displayName != null && displayName.length() > 0) {
            buffer.append(displayName).append(' ');
        }
        if (use_brackets) {
            buffer.append('<');
        }
        buffer.append(str);
        if (use_brackets) {
            buffer.append('>');
        }

        return buffer.toString();
    }


    /**
     * Displayname
     */
    String displayName;
    /**
     * SipURL
     */
    SipURL address;
    /**
     * Field value. We use it due to optimization reason
     */
    String body;

    /**
     * Read-only flag
     */
    boolean readOnly;

    /**
     * Changing verification.
     */
    void change() throws SipException {
        // A locked address refuses every change; clone or unlock it first.
        if (readOnly) {
            throw new SipException("The NameAddress can't be changed, make clone and change it");
        } else {
            body = null; // reset value to return new from getBody() if method generateBody() will be called
        }

    }

    /**
     * Locking changing
     */
    void lock() {
        // The cached body is kept, since the text cannot change while locked.
        readOnly = true;
    }

    /**
     * Unlocking changing
     */
    public void unlock() {
        readOnly = false;
        body = null; // reset value to return new from getBody() if method generateBody() will be called
    }

}
