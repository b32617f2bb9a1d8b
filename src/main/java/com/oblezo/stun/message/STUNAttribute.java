/*
 * Base type for STUN attributes. It holds the type codes and a generic form that keeps the raw
 * value of an unrecognised attribute. Its static parse reads one attribute header and hands the
 * value to the matching subclass. Subclasses set type and length and override create to produce
 * their encoded bytes. STUNMessage keys its attributes by getAttributeName and writes whatever
 * create returns.
 */
package com.oblezo.stun.message;

import java.nio.ByteBuffer;

public class STUNAttribute {

    public static final int MAPPED_ADDRESS = 0x0001;
    public static final int RESPONSE_ADDRESS = 0x0002;
    public static final int CHANGE_REQUEST = 0x0003;
    public static final int SOURCE_ADDRESS = 0x0004;
    public static final int CHANGE_ADDRESS = 0x0005;
    public static final int USERNAME = 0x0006;
    public static final int PASSWORD = 0x0007;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int ERROR_CODE = 0x0009;
    public static final int UNKNOWN_ATTRIBUTE = 0x000A;
    public static final int REFLECTED_FROM = 0x000B;

    public static final int REALM = 0x0014;
    public static final int NONCE = 0x0015;
    public static final int XOR_MAPPED_ADDRESS = 0x0020;

    public static final int ICE_PRIORITY = 0x0024;
    public static final int ICE_USE_CANDIDATE = 0x0025;

    public static final int SOFTWARE = 0x8022;
    public static final int ALTERNATE_SERVER = 0x8023;
    public static final int FINGERPRINT = 0x8028;

    /**
     * Every attribute starts with a 2-byte type and a 2-byte length; the length counts the value
     * only, not this header or padding.
     */
    public static final int ATTR_HEADER_SIZE = 4;

    protected int type = UNKNOWN_ATTRIBUTE;
    protected int length;
    protected byte[] value;
    /**
     * Subclasses cache their encoded bytes here on the first create and reuse them on later calls.
     */
    protected ByteBuffer raw;

    /**
     * Creates a new instance of STUNAttribute
     */
    protected STUNAttribute() {

    }

    protected STUNAttribute(ByteBuffer buffer, int length, int type) {
        this.type = type;
        this.length = length;
        // Copies exactly length bytes; parse has already checked that they are present.
        value = new byte[length];
        buffer.get(value);
        // Values are padded to a 4-byte boundary: length 5 skips (4 - 1) % 4 = 3 bytes, length 8
        // skips 0. The skip stops at the limit when the final padding is missing.
        buffer.position(Math.min(buffer.limit(), buffer.position() + (4 - length % 4) % 4)); // padding
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return this.value;
    }

    /**
     * STUNMessage uses this string as its map key, so each type maps to one stored attribute.
     * Unlisted types fall to the default, e.g. 0x8029 gives "Attribute #8029".
     */
    public static String getAttributeName(int type) {
        switch (type) {
            case MAPPED_ADDRESS:
                return "MAPPED_ADDRESS";
            case RESPONSE_ADDRESS:
                return "(RESPONSE_ADDRESS)";
            case CHANGE_REQUEST:
                return "(CHANGE_REQUEST)";
            case SOURCE_ADDRESS:
                return "(SOURCE_ADDRESS)";
            case CHANGE_ADDRESS:
                return "(CHANGE_ADDRESS)";
            case USERNAME:
                return "USERNAME";
            case PASSWORD:
                return "(PASSWORD)";
            case MESSAGE_INTEGRITY:
                return "MESSAGE_INTEGRITY";
            case ERROR_CODE:
                return "ERROR_CODE";
            case UNKNOWN_ATTRIBUTE:
                return "UNKNOWN_ATTRIBUTE";
            case REFLECTED_FROM:
                return "(REFLECTED_FROM)";
            case NONCE:
                return "NONCE";
            case REALM:
                return "REALM";
            case XOR_MAPPED_ADDRESS:
                return "XOR_MAPPED_ADDRESS";
            case SOFTWARE:
                return "SOFTWARE";
            case ALTERNATE_SERVER:
                return "ALTERNATE_SERVER";
            case FINGERPRINT:
                return "FINGERPRINT";
            case ICE_PRIORITY:
                return "ICE_PRIORITY";
            case ICE_USE_CANDIDATE:
                return "ICE_USE_CANDIDATE";
            default:
                return "Attribute #" + Integer.toHexString(type);
        }
    }

    static public STUNAttribute parse(ByteBuffer buffer) throws STUNParserException {
        if (buffer.remaining() < ATTR_HEADER_SIZE) {
            throw new STUNParserException("Invalid header length: " + buffer.remaining());
        }
        // Both fields are masked to unsigned, so a type of 0x8022 stays 32802 and matches SOFTWARE
        // instead of going negative.
        int type = buffer.getShort() & 0xFFFF;
        int length = buffer.getShort() & 0xFFFF;

        // Only the value length is checked against the remaining bytes here; each parser handles
        // padding on its own.
        if (length > buffer.remaining()) {
            throw new STUNParserException("Header length > remainig bytes in buffer: " + buffer.remaining());
        }

        // Each case is entered with the buffer positioned at the first value byte and must leave
        // it past that attribute's value.
        switch (type) {
            case MAPPED_ADDRESS:
                return AddressAttr.parse(buffer, length, type);
            case SOURCE_ADDRESS:
                return AddressAttr.parse(buffer, length, type);
            case CHANGE_REQUEST:
                return ChangeRequestAttr.parse(buffer, length, type);
            case CHANGE_ADDRESS:
                return AddressAttr.parse(buffer, length, type);
            case RESPONSE_ADDRESS:
                return AddressAttr.parse(buffer, length, type);
            case REFLECTED_FROM:
                return AddressAttr.parse(buffer, length, type);
            case XOR_MAPPED_ADDRESS:
                return XorMappedAddressAttr.parse(buffer, length, type);
            case SOFTWARE:
                return SoftwareAttr.parse(buffer, length, type);
            case ICE_PRIORITY:
                return IcePriorityAttr.parse(buffer, length, type);
            case ICE_USE_CANDIDATE:
                return IceUseCandidateAttr.parse(buffer, length, type);    
            default:
                // Unknown types are kept as raw bytes rather than rejected, so a packet with
                // unrecognised attributes still parses.
                return new STUNAttribute(buffer, length, type);
        }
    }

    public String getName() {
        return getAttributeName(type);
    }

    @Override
    public String toString() {
        return getName();
    }

    public ByteBuffer create() {
        if (raw == null) {
            // ByteBuffer.wrap shares the value array rather than copying it, and the result is
            // cached for later calls.
            raw = ByteBuffer.wrap(value);
        }

        return raw;
    }
}
