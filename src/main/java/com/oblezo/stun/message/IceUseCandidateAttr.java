/*
 * Models USE-CANDIDATE, whose presence alone is the signal. The attribute is a header with a
 * zero-length value, parse() accepts only length 0, and create() caches the header in raw.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * USE-CANDIDATE (ICE, RFC 8445): a flag attribute with no value.
 */
public class IceUseCandidateAttr extends STUNAttribute {

    public IceUseCandidateAttr() {
        type = ICE_USE_CANDIDATE;
        length = 0;
    }

    static public IceUseCandidateAttr parse(ByteBuffer buffer, int length, int type) throws STUNParserException {
        if (length != 0) {
            throw new STUNParserException("length must be 0, not " + length);
        }
        return new IceUseCandidateAttr();
    }

    public ByteBuffer create() {
        if (raw == null) {
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE);
            raw.putShort((short) type).putShort((short) length);
        }
        ((Buffer) raw).clear();
        // The buffer is rewound to position 0, so each caller reads the whole header.
        return raw;
    }
}
