/*
 * Models the STUN CHANGE-REQUEST attribute as two booleans, read from and written to a 4-byte
 * value whose 0x04 and 0x02 bits hold them. parse() reads the value that follows the attribute
 * header, and create() builds the encoded form once and caches it in raw.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * CHANGE-REQUEST (RFC 3489 / RFC 5780): 4 bytes, flag 0x04 asks for a reply from another IP, 0x02 from another port.
 */
public class ChangeRequestAttr extends STUNAttribute {
    static final short SIZE = 4;
    static final int CHANGE_IP = 0x04;
    static final int CHANGE_PORT = 0x02;

    boolean changeIp;
    boolean changePort;

    public ChangeRequestAttr(boolean changeIp, boolean changePort) {
        type = CHANGE_REQUEST;
        length = SIZE;
        this.changeIp = changeIp;
        this.changePort = changePort;
    }

    static public ChangeRequestAttr parse(ByteBuffer buffer, int length, int type) throws STUNParserException {
        // Any length other than 4 is rejected before reading, so a short or padded value is not
        // misread.
        if (length != SIZE) {
            throw new STUNParserException("length must be " + SIZE);
        }
        int flags = buffer.getInt();
        // Bits other than 0x04 and 0x02 are ignored: for example, flags 0x06 sets both to true and
        // 0x02 sets only changePort.
        return new ChangeRequestAttr((flags & CHANGE_IP) != 0, (flags & CHANGE_PORT) != 0);
    }

    public boolean isChangeIp() {
        return changeIp;
    }

    public boolean isChangePort() {
        return changePort;
    }

    public ByteBuffer create() {
        // raw is built on the first call and reused after that.
        if (raw == null) {
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + SIZE);
            raw.putShort((short) type).putShort((short) length);
            raw.putInt((changeIp ? CHANGE_IP : 0) | (changePort ? CHANGE_PORT : 0));
        }
        ((Buffer) raw).clear();
        // clear() sets position to 0 and limit to capacity, so each caller reads all
        // ATTR_HEADER_SIZE + 4 bytes from the start; the bytes themselves are untouched.
        return raw;
    }

    @Override
    public String toString() {
        return getAttributeName(type) + " changeIp=" + changeIp + " changePort=" + changePort;
    }
}
