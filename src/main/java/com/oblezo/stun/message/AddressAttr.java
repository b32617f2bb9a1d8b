/*
 * Holds an IPv4 address and port as a STUN attribute whose type the caller chooses. It can be
 * built from values, from an InetSocketAddress, or by parse reading a buffer positioned at the
 * attribute value. Every construction path also stores an InetSocketAddress, which
 * getSocketAddress, toString and equals use. create encodes the 12-byte wire form (4-byte header,
 * family, port, 4 address bytes) once and caches it in raw, so fields changed after the first
 * create or getValue are not reflected.
 */
package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AddressAttr extends STUNAttribute {
    /**
     * Family code written into every encoding; parsing reads the family field but does not compare
     * it with this value.
     */
    protected final short family = 0x01;
    protected byte[] ipv4address = new byte[4];
    protected int port;
    private InetSocketAddress isa;
    protected static final int ADDR_SIZE = 8;

    /**
     * Creates a new instance of AddressAttr
     *
     * @param port
     * @param address
     */
    public AddressAttr(int type, int port, byte[] address) {
        this.type = type;
        length = ADDR_SIZE;
        // Masking keeps the port in 16 bits, e.g. 70000 becomes 4464.
        this.port = port & 0xFFFF;
        // A null or shorter array leaves the address as four zero bytes; only the first four bytes
        // of a longer array are used.
        if (address != null && address.length >= 4) {
            System.arraycopy(address, 0, ipv4address, 0, 4);
        }
        isa = new InetSocketAddress(getAddress(), getPort());
    }

    public AddressAttr(int type, InetSocketAddress isa) {
        this.type = type;
        length = ADDR_SIZE;
        port = isa.getPort();
        ipv4address = isa.getAddress().getAddress();
        this.isa = isa;
    }

    /**
     * Creates a new instance of AddressAttr
     *
     * @param buffer
     */
    protected AddressAttr(ByteBuffer buffer, int type) throws STUNParserException {
        if (buffer.remaining() < ADDR_SIZE) {
            throw new STUNParserException("Address must be 8 bytes length: "
                    + "input is " + buffer.remaining());
        }
        this.type = type;
        length = ADDR_SIZE;

        // ipv4 family is 0x01
        buffer.getShort();
        // The preceding read discards the family field. The port is read as unsigned, so wire
        // bytes C3 50 give 50000 rather than a negative short.
        port = buffer.getShort() & 0xFFFF;
        buffer.get(ipv4address);
        isa = new InetSocketAddress(getAddress(), getPort());
    }

    /**
     * method getPort
     *
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     * method getAddress
     *
     * @return InetAddress
     */
    public InetAddress getAddress() {
        if (ipv4address != null && ipv4address.length == 4) {
            try {
                return InetAddress.getByAddress(ipv4address);
            } catch (UnknownHostException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    public InetSocketAddress getSocketAddress() {
        return isa;
    }

    public int getFamily() {
        return family;
    }

    /**
     * method parse
     *
     * @param buffer
     * @param length
     * @return AddressAttr
     */
    static public AddressAttr parse(ByteBuffer buffer, int length, int type) throws STUNParserException {
        // The declared length must cover the 8 bytes the constructor reads; a shorter length fails
        // even if the buffer holds more. For length 20 the 12 extra bytes are skipped after the
        // constructor returns.
        if (length < ADDR_SIZE) {
            throw new STUNParserException("Address must be 8 bytes length: "
                    + "input is " + length);
        }
        AddressAttr attr = new AddressAttr(buffer, type);
        // the value bytes past the 8 read (an IPv6 address) are skipped
        ((Buffer) buffer).position(buffer.position() + length - ADDR_SIZE);
        return attr;
    }

    /**
     * method create
     *
     * @return ByteBuffer
     */
    @Override
    public ByteBuffer create() {
        // Encoded once and cached. Later calls reuse raw and only reset it for reading.
        if (raw == null) {
            // 12 bytes: attribute header plus family, port and IPv4 address; the header length
            // field carries ADDR_SIZE, not 12.
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + ADDR_SIZE);

            /**
             * Stun header
             */
            raw.putShort((short) type).putShort((short) length);

            // ipv4 family is 0x01
            raw.putShort((short) family);
            raw.putShort((short) port);
            raw.put(ipv4address);
        }

        ((Buffer) raw).clear();
        // clear sets position to 0 and limit to capacity so the caller, such as
        // STUNMessage.writeAttributes, reads all 12 bytes on each call.
        return raw;
    }

    @Override
    public byte[] getValue() {
        if (raw == null) {
            create();
        }

        // Returns the whole backing array with the header included, so the result is 12 bytes
        // rather than only the 8-byte value.
        return raw.array();
    }

    @Override
    public String toString() {
        return getAttributeName(type) + " " + isa.getAddress().getHostAddress()
                + ":" + isa.getPort();
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o != null && o instanceof AddressAttr) {
            AddressAttr that = (AddressAttr) o;

            // Only the socket address is compared, so attributes of different types, such as
            // MAPPED_ADDRESS and SOURCE_ADDRESS with the same address and port, are equal.
            ret = this.isa.equals(that.getSocketAddress());
        }

        return ret;
    }
}
