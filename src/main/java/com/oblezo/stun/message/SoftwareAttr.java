/*
 * Carries a SOFTWARE text value as a STUN attribute and keeps both the string and its UTF-8 bytes.
 * The public constructor builds one from a string to send, while parse reads the bytes and the
 * trailing padding from a buffer positioned at the value. create pads the encoding to a 4-byte
 * boundary once and caches it in raw.
 */
package com.oblezo.stun.message;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SoftwareAttr extends STUNAttribute {

    byte[] bSoftware;
    String software;

    /**
     * Creates a new instance of SoftwareAttr
     *
     */
    public SoftwareAttr(String software) throws UnsupportedEncodingException {
        if (software == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        // The limit counts characters, not bytes; length below is the UTF-8 byte count, so "é"
        // gives length 2.
        if (software.length() > 128) {
            throw new IllegalArgumentException("name is too long (>128)");
        }
        this.software = software;
        bSoftware = software.getBytes("UTF-8");
        length = bSoftware.length;
        type = SOFTWARE;
    }

    public String getSoftware() {
        return software;
    }

    static public SoftwareAttr parse(ByteBuffer buffer, int length, int type)
            throws STUNParserException {
        // The type argument is ignored; the result always has type SOFTWARE.
        return new SoftwareAttr(buffer, length);
    }

    /**
     * Creates a new instance of SoftwareAttr
     *
     * @param buffer
     */
    protected SoftwareAttr(ByteBuffer buffer, int length)
            throws STUNParserException {
        if (buffer.remaining() < length) {
            throw new STUNParserException("length must be " + length + ""
                    + ", input is " + buffer.remaining());
        }
        type = SOFTWARE;
        this.length = length;
        bSoftware = new byte[length];
        buffer.get(bSoftware);
        try {
            software = new String(bSoftware, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new STUNParserException("cannot convert software to string");
        }

        /**
         * check padding
         */
        int padding = length % 4;
        // Consumes the pad bytes after the text, e.g. length 5 skips 3; if they are absent the
        // buffer throws BufferUnderflowException rather than STUNParserException.
        if (padding != 0) {
            for (int i = 4 - padding; i > 0; i--) {
                buffer.get();
            }

        }
    }

    /**
     * method create
     * @return ByteBuffer
     */
    @Override
    public ByteBuffer create() {
        if (raw == null) {
            // For length 5 the padding is 3 and the buffer is 4 + 5 + 3 = 12 bytes; the header
            // length field stays 5.
            int padding = length % 4 == 0 ? 0 : 4 - length % 4;
            raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + length + padding);

            /**
             * Stun header
             */
            raw.putShort((short) type).putShort((short) length);

            raw.put(bSoftware);

            while (padding-- > 0) {
                raw.put((byte) 0);
            }

        }

        ((Buffer) raw).clear();
        return raw;
    }

    @Override
    public byte[] getValue() {
        if (raw == null) {
            create();
        }

        return raw.array();
    }

    @Override
    public String toString() {
        return getAttributeName(type) + " " + software;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o != null && o instanceof SoftwareAttr) {
            SoftwareAttr that = (SoftwareAttr) o;

            // Compares the decoded text only, treating two null strings as equal.
            ret = software != null ? software.equals(that.software)
                    : that.software == null;
        }

        return ret;
    }
}
