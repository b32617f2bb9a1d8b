/*
 * Carries a 32-bit ICE priority as a STUN attribute: the public constructor builds one to send,
 * parse reads one from a buffer positioned at the value, and create encodes the 8-byte form once
 * and caches it in raw.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IcePriorityAttr extends STUNAttribute {
    static final short SIZE = 4;// 4 bytes

    int priority;

    /**
     * Creates a new instance of IcePriorityAttr
     * 
     */
    public IcePriorityAttr(int priority) {
        length = 4;
        type = ICE_PRIORITY;

        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    static public IcePriorityAttr parse(ByteBuffer buffer, int length, int type)
            throws STUNParserException {
        // The declared length must be exactly 4; the constructor's buffer check then guards
        // against a truncated packet.
        if (length != SIZE) {
            throw new STUNParserException("length must be " + SIZE);
        }
        return new IcePriorityAttr(buffer, type);
    }

    /**
     * Creates a new instance of IcePriorityAttr
     * 
     * @param buffer
     */
    protected IcePriorityAttr(ByteBuffer buffer, int type)
            throws STUNParserException {
        if (buffer.remaining() < SIZE) {
            throw new STUNParserException("length must be " + SIZE + ""
                    + ", input length is " + buffer.remaining());
        }
        this.type = type;
        length = SIZE;

        // Read as a signed int, so wire bytes FF FF FF FF give -1; create writes the same bits
        // back.
        priority = buffer.getInt();
    }

    /**
     * method create
     * 
     * @return ByteBuffer
     */
    public ByteBuffer create() {
        if (raw == null) {
            // 4 (stun attribute header) + 4 (priority)
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + SIZE);

            /**
             * Stun header
             */
            raw.putShort((short) (type)).putShort((short) length);

            raw.putInt(priority);
        }
        ((Buffer) raw).clear();
        return raw;
    }

    public byte[] getValue() {
        if (raw == null) {
            create();
        }

        // The backing array includes the 4-byte header, so this is 8 bytes.
        return raw.array();
    }

    @Override
    public String toString() {
        return getAttributeName(this.type) + " priority=" + priority;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o != null && o instanceof IcePriorityAttr) {
            IcePriorityAttr that = (IcePriorityAttr) o;
            // Only the priority is compared; the attribute type is not.
            ret = priority == that.priority;
        }

        return ret;
    }
}
