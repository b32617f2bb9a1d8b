/*
 * Holds an IPv4 address and port for XOR_MAPPED_ADDRESS, keeping both the plain values and their
 * XOR-masked wire form. Constructors that take plain values call convertOpenToXor. The buffer
 * constructor used by parse reads the masked values and calls convertXorToOpen. getAddress,
 * getPort and the cached InetSocketAddress expose the plain values, while create writes the masked
 * ones into a 12-byte encoding cached in raw.
 */
package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class XorMappedAddressAttr extends STUNAttribute {
    protected final short family = 0x01;// ipv4

    /**
     * Plain address and port, as callers see them.
     */
    byte[] openAddress = new byte[4];
    int openPort;
    /**
     * Masked address and port, as they appear on the wire.
     */
    byte[] xorAddress = new byte[4];
    int xorPort;

    private InetSocketAddress isa;
    protected static final int ADDR_SIZE = 8;

    /**
     * Creates a new instance of XorMappedAddressAttr
     *
     * @param port
     * @param address
     */
    public XorMappedAddressAttr(int port, byte[] address) {
        this.type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;
        // Masking keeps the port in 16 bits before it is XORed.
        openPort = port & 0xFFFF;
        // A null or shorter array leaves the plain address as four zero bytes.
        if (address != null && address.length >= 4) {
            System.arraycopy(address, 0, openAddress, 0, 4);
        }

        isa = new InetSocketAddress(getAddress(), getPort());
        /**
         * set xor address and port
         */
        convertOpenToXor();
    }

    public XorMappedAddressAttr(InetSocketAddress isa) {
        this.type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;
        openPort = isa.getPort();
        openAddress = isa.getAddress().getAddress();
        this.isa = isa;
        /**
         * set xor address and port
         */
        convertOpenToXor();
    }

    /**
     * Creates a new instance of XorMappedAddressAttr
     *
     * @param buffer
     */
    protected XorMappedAddressAttr(ByteBuffer buffer) throws STUNParserException {

        if (buffer.remaining() < ADDR_SIZE) {
            throw new STUNParserException("Address must be 8 bytes length: "
                    + "input is " + buffer.remaining());
        }
        this.type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;

        // ipv4 family is 0x01
        buffer.getShort();
        xorPort = buffer.getShort() & 0xFFFF;
        buffer.get(xorAddress);

        // Must run before the InetSocketAddress is built, because getAddress and getPort read the
        // plain fields.
        convertXorToOpen();

        isa = new InetSocketAddress(getAddress(), getPort());
    }

    /**
     * method getPort
     *
     * @return port
     */
    public int getPort() {
        return openPort;
    }

    /**
     * method getAddress
     *
     * @return InetAddress
     */
    public InetAddress getAddress() {
        if (openAddress != null && openAddress.length == 4) {
            try {
                return InetAddress.getByAddress(openAddress);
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
     * @return XorMappedAddressAttr
     */
    static public XorMappedAddressAttr parse(ByteBuffer buffer, int length, int type)
            throws STUNParserException {
        // The declared length must cover the 8 bytes read; for length 20 the 12 extra bytes are
        // skipped after the constructor returns.
        if (length < ADDR_SIZE) {
            throw new STUNParserException("Address must be 8 bytes length: "
                    + "input is " + length);
        }
        XorMappedAddressAttr attr = new XorMappedAddressAttr(buffer);
        // the value bytes past the 8 read (an IPv6 address) are skipped
        ((Buffer) buffer).position(buffer.position() + length - ADDR_SIZE);
        return attr;
    }

    private void convertOpenToXor() {
        // port is xored with the upper 16 bits of the magic cookie
        xorPort = openPort ^ 0x2112;

        // Example: port 50000 (0xC350) becomes 0xE242. Each address byte is XORed with the cookie
        // byte at the same index.
        for (int i = 0; i < 4; i++) {
            xorAddress[i] = (byte) (openAddress[i] ^ STUNMessage.MAGIC_COOKIE[i]);
        }
    }

    private void convertXorToOpen() {
        // port is xored with the upper 16 bits of the magic cookie
        openPort = xorPort ^ 0x2112;
        // XOR undoes itself, so applying the same masks restores the plain values from the wire
        // ones.
        for (int i = 0; i < 4; i++) {
            openAddress[i] = (byte) (xorAddress[i] ^ STUNMessage.MAGIC_COOKIE[i]);
        }

    }

    /**
     * method create
     *
     * @return ByteBuffer
     */
    public ByteBuffer create() {
        if (raw == null) {
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + ADDR_SIZE);

            /**
             * Stun header
             */
            raw.putShort((short) type).putShort((short) length);

            // ipv4 family is 0x01
            raw.putShort((short) family);
            // The masked port and address are written, not the plain ones.
            raw.putShort((short) xorPort);
            raw.put(xorAddress);
        }

        ((Buffer) raw).clear();
        return raw;
    }

    @Override
    public byte[] getValue() {
        if (raw == null) {
            create();
        }

        // The backing array is 12 bytes with the header included.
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

        if (o != null && o instanceof XorMappedAddressAttr) {
            XorMappedAddressAttr that = (XorMappedAddressAttr) o;

            // Only the plain socket address is compared.
            ret = this.isa.equals(that.getSocketAddress());
        }

        return ret;
    }
}
