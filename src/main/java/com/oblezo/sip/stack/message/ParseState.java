package com.oblezo.sip.stack.message;

/**
 * Just String work routiners.
 */
public class ParseState {
    private String data;

    public int pos;

    /**
     * data length
     */
    public int length;

    public ParseState(String data) {
        this.data = data;
        // data must not be null; length is fixed here, while callers may move pos directly.
        length = data.length();
        pos = 0;
    }

    /**
     * true if there is not EOL, by others - it is now condition: (pos<length)
     */
    public boolean isNotEOL() {
        return pos < length;
    }

    /**
     * true if this is EOL, by others - it is now condition: (pos>=length)
     */
    public boolean isEOL() {
        return pos >= length;
    }

    /**
     * Returns data length
     */
    public int length() {
        return length;
    }

    /**
     * Returns data cahr at pos
     */
    public char curChar() {
        return data.charAt(pos);
    }

    public char charAt(int j) {
        return data.charAt(j);
    }

    /**
     * skips all data chars while they are ' ' or '\t'.
     */
    public void skipSpaces() {
        while (pos < length) {
            char ch = data.charAt(pos);
            if (ch == ' ' || ch == '\t') {
                ++pos;
            } else {
                break;
            }
        }
    }

    /**
     * skips word if it exists in the next data
     */
    public boolean skipWord(String word) {
        // The first case-insensitive match must sit exactly at pos, e.g. skipWord("sip") on
        // "SIP/2.0" moves pos by 3.
        if (indexOfIgnoreCase(word) == pos) {
            pos += word.length();
            return true;
        }
        return false;
    }

    /**
     * skips char if it exists in the next data
     */
    public boolean skipChar(char ch) {
        if (pos >= length) {
            return false;
        }
        if (data.charAt(pos) == ch) {
            ++pos;
            return true;
        }
        return false;
    }

    /**
     * skips sip_header_name+"HCOLON" if it exists in the next data.
     */
    public boolean skipHeader(String name) {
        int _pos = pos;
        // The name must start at pos, in any case, followed by optional spaces, a ':' and more
        // spaces, e.g. "from : x" leaves pos on 'x'.
        if (indexOfIgnoreCase(name) == pos) {
            pos += name.length();
            skipSpaces();
            if (pos < length && data.charAt(pos) == ':') {
                ++pos;
                skipSpaces();
                return true;
            }
        }
        // pos is restored on failure, so the caller can try the compact name.
        pos = _pos;
        return false;
    }

    /**
     * skip header full_name or compact_name
     */
    public boolean skipHeader(String full_name, String compact_name) {
        // The full name is tried first, then the compact one.
        return skipHeader(full_name) || skipHeader(compact_name);
    }

    /**
     * Returns first ch postion
     */
    public int indexOf(char ch) {
        return indexOf(ch, pos);
    }

    /**
     * Returns first ch postion from pos
     */
    public int indexOf(char ch, int pos) {
        // The pos parameter shadows the field; the field is not moved.
        return data.indexOf(ch, pos);
    }

    public int lastIndexOf(char ch) {
        return data.lastIndexOf(ch);
    }

    public int lastIndexOf(char ch, int pos) {
        return data.lastIndexOf(ch, pos);
    }

    /**
     * From the current pos finds string if (Character.toLowerCase compatible)
     */
    public int indexOfIgnoreCase(String word) {
        return indexOfIgnoreCase(word, pos);
    }

    /**
     * From the pos finds word if (Character.toLowerCase) compatible
     */
    public int indexOfIgnoreCase(String word, int position) {
        char lower_ch = Character.toLowerCase(word.charAt(0));
        int len = word.length();
        for (int j = position; j < length; ++j) {
            if (Character.toLowerCase(data.charAt(j)) == lower_ch) {
                // probably found
                int k = 1;
                for (; k < len; ++k) {
                    // Returns -1 at once, since any later start would leave even less text.
                    if ((j + k) >= length) {
                        return -1; // the rest message is less than the word
                    }

                    if (Character.toLowerCase(word.charAt(k)) != Character
                            .toLowerCase(data.charAt(j + k))) {
                        break;
                    }
                }
                if (k == len) {
                    return j; // found it
                }
            }
        }
        return -1;
    }

    /**
     * Returns first position of array item
     */
    public int indexFirstOf(char array[]) {
        // Returns the first position at or after pos that holds any char of the array.
        for (int j = pos; j < length; ++j) {
            char ch = data.charAt(j);
            for (int k = 0; k < array.length; ++k) {
                if (ch == array[k]) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Check if currect pos char equals with ch
     */
    public boolean isChar(char ch) {
        if (pos >= length) {
            return false;
        }
        return data.charAt(pos) == ch;
    }


    /**
     * Read to first TOKEN_DELIMITERS, or to end
     */
    public String readToken() {
        // pos is left on the delimiter, not past it, e.g. "abc;x" returns "abc" with pos on ';'.
        int ch = indexFirstOf(TOKEN_DELIMITERS);
        String ret;
        if (ch == -1) {
            ret = data.substring(pos);
            pos = length;
        } else {
            ret = data.substring(pos, ch);
            pos = ch;
        }
        return ret;
    }

    /**
     * Read string from quotations " "
     */
    public String readString() {
        // pos must be below length; when not on a quote, "" is returned and pos does not move.
        if (data.charAt(pos) != '\"') {
            return "";
        }
        int pos2 = pos + 1;
        int d_quot = pos2;
        while (true) {
            d_quot = data.indexOf('\"', d_quot);
            // An unterminated string returns the rest of the data and moves pos to the end.
            if (d_quot == -1) {
                pos = length;
                return substring(pos2);
            }
            // A quote preceded by an odd run of backslashes is escaped and the search goes on;
            // the backslashes stay in the returned text.
            int slashes = 0;
            while (d_quot - 1 - slashes >= pos2 && data.charAt(d_quot - 1 - slashes) == '\\') {
                ++slashes;
            }
            if (slashes % 2 == 1) // we find the quot prefixed by slash
            {
                ++d_quot;
                continue;
            }
            // pos moves past the closing quote; the returned text excludes both quotes.
            pos = d_quot + 1;
            return substring(pos2, d_quot);
        }
    }

    /**
     * return data
     */
    public String toString() {
        return data;
    }

    /**
     * retruns data and current position mark
     */
    public String toDebugString() {
        // The "<@>" mark shows the current position in error messages.
        return data.substring(0, pos) + "<@>" + data.substring(pos);
    }

    public String substring(int start) {
        return data.substring(start);
    }

    public String substring(int start, int end) {
        return data.substring(start, end);
    }

    /**
     * TOKEN delimiters
     */
    final static char[] TOKEN_DELIMITERS = {' ', '\t', ',', ';'};


}
