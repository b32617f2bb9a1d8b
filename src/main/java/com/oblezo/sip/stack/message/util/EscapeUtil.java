package com.oblezo.sip.stack.message.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Serves for HTTP-style URLs encoding/decoding; non-ASCII characters are escaped as UTF-8 bytes
 * 
 */
public abstract class EscapeUtil
{

    private static final int LENGTH = 256;

    private static final char[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final boolean[] urlUser = new boolean[LENGTH];

    private static final boolean[] urlHeader = new boolean[LENGTH];

    private static final boolean[] urlPassword = new boolean[LENGTH];

    private static final boolean[] urlParam = new boolean[LENGTH];

    static
    {
        setEscaped_All(urlUser);
        setNormal_Unreserved(urlUser);
        setNormal(urlUser, "&=+$,;?/");

        setEscaped_All(urlHeader);
        setNormal_Unreserved(urlHeader);
        setNormal(urlHeader, "[]/?:+$");

        setEscaped_All(urlPassword);
        setNormal_Unreserved(urlPassword);
        setNormal(urlPassword, "&=+$,");

        setEscaped_All(urlParam);
        setNormal_Unreserved(urlParam);
        setNormal(urlParam, "[]/:&+$");
    }

    private EscapeUtil()
    {
        // static class; no instantiator needed
    }

    /**
     * Unescape string
     * 
     * @param s
     *            string to unescape
     * @return unescaped string
     */
    public static String unescape(String s)
    {
        if (s != null && s.indexOf('%') != -1)
        {
            final int l = s.length();
            // escape() writes UTF-8 bytes, so the unescaped bytes are read back as UTF-8
            ByteArrayOutputStream sb = new ByteArrayOutputStream(l);
            for (int i = 0; i < l; i += 3)
            {
                int next = s.indexOf('%', i);
                next = (next == -1) ? l : next;
                byte[] plain = s.substring(i, next).getBytes(StandardCharsets.UTF_8);
                sb.write(plain, 0, plain.length);
                i = next;
                if (i < l)
                {
                    int hex0 = getHex(s.charAt(i + 1)) << 4;
                    int hex1 = getHex(s.charAt(i + 2));
                    sb.write(hex0 + hex1);
                }
            }
            s = new String(sb.toByteArray(), StandardCharsets.UTF_8);
        }
        return s;
    }

    /**
     * Escapes string
     * 
     * @param s
     *            string to escape
     * @param escAllow
     *            the array of escaping rules (@see setEscaped)
     * @return escaped string
     */
    public static String escape(String s, boolean[] escAllow)
    {
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            throw new Error("unsupported encoding exception", e);
        }
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[1];
        for (int i = 0; i < bytes.length; i++)
        {
            byte b = bytes[i];

            if (shouldBeEscaped(b, escAllow))
            {
                sb.append('%');
                sb.append(hexTable[(b >> 4) & 0xF]);
                sb.append(hexTable[b & 0xF]);
            } else
            {
                buf[0] = b;
                sb.append(new String(buf));
            }
        }
        return sb.toString();
    }

    private static boolean shouldBeEscaped(byte b, boolean[] escAllow)
    {
        return escAllow[b & 0xFF];
    }

    private static int getHex(char ch)
    {
	    switch (ch)
	    {
		    case '0': return 0;
		    case '1': return 1;
		    case '2': return 2;
		    case '3': return 3;
		    case '4': return 4;
		    case '5': return 5;
		    case '6': return 6;
		    case '7': return 7;
		    case '8': return 8;
		    case '9': return 9;
		    case 'a': return 10;
		    case 'b': return 11;
		    case 'c': return 12;
		    case 'd': return 13;
		    case 'e': return 14;
		    case 'f': return 15;
		    case 'A': return 10;
		    case 'B': return 11;
		    case 'C': return 12;
		    case 'D': return 13;
		    case 'E': return 14;
		    case 'F': return 15;
		    default : throw new IllegalArgumentException("Not hex digit: " + ch);
	    }
    }

    /**
     * Sets the 'escape' requirement for specified chars
     * 
     * @param escAllow
     *            the array of escaping rules
     * @param s
     *            the string of characters
     */
    public static void setEscaped(boolean[] escAllow, String s)
    {
        s = unescape(s);
        int l = s.length();
        for (int i = 0; i < l; i++)
        {
            escAllow[s.charAt(i)] = true;
        }
    }

    /**
     * Sets the 'escape' requirement for specified chars
     * 
     * @param escAllow
     *            the array of escaping rules
     * @param from
     *            the first character of the range
     * @param to
     *            the last character of the range
     */
    public static void setEscaped(boolean[] escAllow, char from, char to)
    {
        for (char ch = from; ch <= to; ch++)
        {
            escAllow[ch] = true;
        }
    }

    /**
     * Sets the 'no escape' requirement for specified chars
     * 
     * @param escAllow
     *            the array of escaping rules
     * @param s
     *            the string of characters
     */
    public static void setNormal(boolean[] escAllow, String s)
    {
        s = unescape(s);
        int l = s.length();
        for (int i = 0; i < l; i++)
        {
            escAllow[s.charAt(i)] = false;
        }
    }

    /**
     * Sets the 'no escape' requirement for specified chars
     * 
     * @param escAllow
     *            the array of escaping rules
     * @param from
     *            the first character of the range
     * @param to
     *            the last character of the range
     */
    public static void setNormal(boolean[] escAllow, char from, char to)
    {
        for (char ch = from; ch <= to; ch++)
        {
            escAllow[ch] = false;
        }
    }

    /**
     * Sets the 'escape' requirement for all supported chars
     * 
     * @param escAllow
     *            the array of escaping rules
     */
    public static void setEscaped_All(boolean[] escAllow)
    {
        setEscaped(escAllow, (char) 0, (char) ((1 << 8) - 1));
    }

    /**
     * Sets the 'no escape' requirement for alpha-numeric
     * 
     * @param escAllow
     *            the array of escaping rules
     */
    public static void setNormal_AlphaNum(boolean[] escAllow)
    {
        setNormal(escAllow, 'a', 'z');
        setNormal(escAllow, 'A', 'Z');
        setNormal(escAllow, '0', '9');
    }

    /**
     * Sets the 'no escape' requirement for all marks
     * 
     * @param escAllow
     *            the array of escaping rules
     */
    public static void setNormal_Mark(boolean[] escAllow)
    {
        setNormal(escAllow, "-_.!~*'()");
    }

    /**
     * Sets the 'no escape' requirement for all unreserved
     * 
     * @param escAllow
     *            the array of escaping rules
     */
    public static void setNormal_Unreserved(boolean[] escAllow)
    {
        setNormal_AlphaNum(escAllow);
        setNormal_Mark(escAllow);
    }

    /**
     * Escapes user portion of URL
     * 
     * @param str
     *            to escape
     * @return escaped string
     */
    public static String escapeUrlUserName(String str)
    {
        return escape(str, urlUser);
    }

    /**
     * Escapes password portion of URL
     * 
     * @param str
     *            to escape
     * @return escaped string
     */
    public static String escapeUrlPassword(String str)
    {
        return escape(str, urlPassword);
    }

    /**
     * Escapes params portion of URL
     * 
     * @param str
     *            to escape
     * @return escaped string
     */
    public static String escapeUrlParam(String str)
    {
        return escape(str, urlParam);
    }

    /**
     * Escapes header portion of URL
     * 
     * @param str
     *            to escape
     * @return escaped string
     */
    public static String escapeUrlHeader(String str)
    {
        return escape(str, urlHeader);
    }
}
