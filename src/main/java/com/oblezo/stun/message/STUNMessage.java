/*
 * Models a STUN message: a 20-byte header (type, attribute length, 16-byte transaction ID whose
 * first four bytes may be the magic cookie) followed by attributes kept in insertion order.
 * Outgoing messages are built from a constructor, a TID from createTID or createOldTID, and
 * addAttribute calls, then create serialises everything once into packet. Incoming bytes go
 * through parse, which accepts only binding requests and responses and passes each attribute to
 * STUNAttribute.parse. getMappedAddress then reads the reflexive address from the result.
 */
package com.oblezo.stun.message;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.security.SecureRandom;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class STUNMessage {

    public static final int NO_TYPE = 0x0000;
    public static final int BINDING_REQUEST = 0x0001;
    public static final int BINDING_RESPONSE = 0x0101;
    public static final int BINDING_ERROR_RESPONSE = 0x0111;
    public static final int SHARED_SECRET_REQUEST = 0x0002;
    public static final int SHARED_SECRET_RESPONSE = 0x0102;
    public static final int SHARED_SECRET_ERROR_RESPONSE = 0x0112;
    /**
     * 2 bytes of type, 2 bytes of length and 16 bytes of tid; the cookie counts toward the 16.
     */
    private static final int HEADER_LENGTH = 20;
    static final String TAG = "STUNMessage";
    int type = NO_TYPE;
    /**
     * Attribute bytes after the header, padding included; parse sets it from the header and create
     * recomputes it.
     */
    int length;
    byte[] tid = new byte[16];
    /**
     * Keyed by attribute name, so adding a second attribute of the same type replaces the first
     * while keeping the first one's place in iteration order.
     */
    LinkedHashMap<String, STUNAttribute> attributes = new LinkedHashMap<String, STUNAttribute>();
    /**
     * Built on the first create and returned unchanged afterwards.
     */
    ByteBuffer packet;
    /**
     * Shared by both TID factories, which are synchronized on the class.
     */
    private static final SecureRandom TID_RANDOM = new SecureRandom();

    static byte[] MAGIC_COOKIE = {(byte) 0x21, (byte) 0x12, (byte) 0xA4, (byte) 0x42};

    /**
     * Creates a new instance of STUNMessage
     * @param type
     */
    public STUNMessage(int type) {
        this.type = type;
    }

    /**
     * Creates a new instance of STUNMessage
     * @param type
     * @param tid
     */
    public STUNMessage(int type, byte[] tid) {
        this.type = type;
        // Stores the array reference itself; create writes all of its bytes straight after the
        // length field.
        this.tid = tid;
    }

    /**
     * method getType
     *
     * @return type
     */
    public int getType() {
        return this.type;
    }

    /**
     * method getLength
     *
     * @return length
     */
    public int getLength() {
        return length;
    }

    /**
     * method getTransactionID
     * @return byte[]
     */
    public byte[] getTransactionID() {
        return tid;
    }

    /**
     * method getTransactionIDAsString
     * @return String
     */
    public String getTransactionIDAsString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tid.length; i++) {
            // Each byte is printed without zero padding, e.g. 0x0A becomes "a" and 0x1F becomes
            // "1f".
            sb.append(Integer.toHexString(tid[i] & 0x00FF));

        }
        return sb.toString();
    }

    /**
     * Sums header plus value plus padding for each attribute: a 5-byte value adds 4 + 5 + 3 = 12,
     * and an 8-byte value adds 12.
     */
    private void calculateLength() {
        length = 0;
        if (attributes != null) {
            Iterator<STUNAttribute> it = getAttributes();
            while (it.hasNext()) {
                STUNAttribute attr = it.next();
                length += (STUNAttribute.ATTR_HEADER_SIZE + attr.getLength());
                int padding = attr.getLength() % 4;
                if (padding != 0) {
                    length += (4 - padding);
                }
            }
        }
    }

    /**
     * create TID without MAGIC_COOKIE
     * @return byte[]
     */
    public static synchronized byte[] createOldTID() {
        byte[] ret = new byte[16];
        byte[] random = new byte[8];
        TID_RANDOM.nextBytes(random);
        ByteBuffer buf = ByteBuffer.wrap(ret);
        // Eight zero bytes come first, so isMagicCookie returns false for this TID.
        buf.putLong(0);
        buf.put(random);

        return ret;
    }

    /**
     * create MAGIC_COOKIE + TID
     *
     * @return byte[]
     */
    public static synchronized byte[] createTID() {
        byte[] ret = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        byte[] random = new byte[12];
        TID_RANDOM.nextBytes(random);
        // The cookie fills the first four of the 16 bytes and the other 12 are random, which is
        // the form isMagicCookie recognises.
        buf.put(STUNMessage.MAGIC_COOKIE);
        buf.put(random);

        return ret;
    }

    /**
     * method isMagicCookie
     * @return boolean
     */
    public boolean isMagicCookie() {
        return tid[0] == MAGIC_COOKIE[0] && tid[1] == MAGIC_COOKIE[1]
                && tid[2] == MAGIC_COOKIE[2] && tid[3] == MAGIC_COOKIE[3];
    }

    /**
     * method getAttributes
     * @return Iterator
     */
    public Iterator<STUNAttribute> getAttributes() {
        return attributes.values().iterator();
    }

    /**
     * method getAttribute
     * @param type
     * @return STUNAttribute
     */
    public STUNAttribute getAttribute(int type) {
        // Lookup goes through the name string, the same key addAttribute used.
        String name = STUNAttribute.getAttributeName(type);
        return attributes.get(name);
    }

    public InetSocketAddress getMappedAddress() {
        // XOR_MAPPED_ADDRESS is preferred and MAPPED_ADDRESS is the fallback; null is returned
        // when neither is present.
        XorMappedAddressAttr xmaa = (XorMappedAddressAttr) getAttribute(STUNAttribute.XOR_MAPPED_ADDRESS);
        if (xmaa != null) {
            return xmaa.getSocketAddress();
        }

        AddressAttr ma = (AddressAttr) getAttribute(STUNAttribute.MAPPED_ADDRESS);
        if (ma != null) {
            return ma.getSocketAddress();
        }

        return null;
    }

    /**
     * method parse
     * @param packet
     * @param offset
     * @param length
     * @return STUNMessage
     */
    static public STUNMessage parse(byte[] packet, int offset, int length) throws STUNParserException {
        // slice so that rewinding starts at the given offset
        return STUNMessage.parse(ByteBuffer.wrap(packet, offset, length).slice());
    }

    /**
     * method parse
     * @param buf
     * @return STUNMessage
     */
    static public STUNMessage parse(ByteBuffer buf) throws STUNParserException {
        // The size check uses remaining, but the rewind below restarts parsing at position 0,
        // which is why the byte[] overload slices its input first.
        if (buf.remaining() < HEADER_LENGTH) {
            throw new STUNParserException("Invalid Message length: " + buf.limit());
        }

        ((Buffer) buf).rewind();
        int type = buf.getShort() & 0xFFFF;

        STUNMessage message;

        switch (type) {
            case BINDING_REQUEST:
                message = new STUNMessage(BINDING_REQUEST);
                break;
            case BINDING_RESPONSE:
                message = new STUNMessage(BINDING_RESPONSE);
                break;
            default:
                throw new STUNParserException("Invalid Message type: " + type);
        }

        // The length field is stored, while the loop below runs to the buffer limit whatever its
        // value.
        message.length = buf.getShort() & 0xFFFF;
        // Fills the 16-byte default tid array.
        buf.get(message.tid);

        while (buf.hasRemaining()) {
            // Each attribute parse advances the buffer; an attribute that cannot be read ends the
            // whole parse with STUNParserException.
            message.addAttribute(STUNAttribute.parse(buf));
        }

        return message;
    }

    /**
     * method addAttribute
     * @param attr
     */
    public void addAttribute(STUNAttribute attr) {
        if (attr == null) {
            throw new NullPointerException("STUNAttribute must be not null");
        }
        // getName is the map key, so an attribute whose type is already present replaces the
        // earlier one.
        attributes.put(attr.getName(), attr);
    }

    /**
     * method create
     * @return ByteBuffer
     */
    public ByteBuffer create() {
        // Runs on every call, but the packet is built only the first time, so attributes added
        // after the first create change getLength but not the returned bytes.
        calculateLength();

        if (packet == null) {
            // Sized exactly for header plus computed length, so each attribute's create must
            // return header, value and padding.
            packet = ByteBuffer.allocate(HEADER_LENGTH + length);

            packet.putShort((short) type);
            packet.putShort((short) length);
            packet.put(tid);

            writeAttributes(packet);
            ((Buffer) packet).flip();
        }
        // After flip the position is 0 and the limit is the written size, ready for sending.
        return packet;
    }

    private void writeAttributes(ByteBuffer packet) {
        if (attributes != null) {
            Iterator<STUNAttribute> it = getAttributes();
            while (it.hasNext()) {
                STUNAttribute attr = it.next();
                packet.put(attr.create());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getTypeText());
        Iterator<STUNAttribute> it = getAttributes();
        int i = 0;
        while (it.hasNext()) {
            STUNAttribute attr = it.next();
            sb.append(i == 0 ? ' ' : ',');
            sb.append(attr);
            i++;
        }
        return sb.toString();
    }

    /**
     * method getTypeText
     * @return String
     */
    private String getTypeText() {
        switch (type) {
            case STUNMessage.BINDING_REQUEST:
                return "BINDING_REQUEST";
            case STUNMessage.BINDING_RESPONSE:
                return "BINDING_RESPONSE";
            case STUNMessage.SHARED_SECRET_REQUEST:
                return "SHARED_SECRET_REQUEST";
            case STUNMessage.SHARED_SECRET_RESPONSE:
                return "SHARED_SECRET_RESPONSE";
            case STUNMessage.BINDING_ERROR_RESPONSE:
                return "BINDING_ERROR_RESPONSE";
            case STUNMessage.SHARED_SECRET_ERROR_RESPONSE:
                return "SHARED_SECRET_ERROR_RESPONSE";
            default:
                // The fallback prints decimal, e.g. 0x0011 gives "UNKNOWN_MESSAGE_TYPE=17".
                return "UNKNOWN_MESSAGE_TYPE=" + type;
        }
    }
}
