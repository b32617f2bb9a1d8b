package com.oblezo.sip.stack.message.auth;

import java.security.InvalidKeyException;

/**
 * The Milenage authentication functions f1 to f5 (3GPP TS 35.206 §4), over a cipher keyed with K:
 * <pre>
 * OPc  = OP xor E_K(OP)
 * TEMP = E_K(RAND xor OPc)
 * OUT1 = E_K(TEMP xor rot(IN1 xor OPc, r1) xor c1) xor OPc,  IN1 = SQN || AMF || SQN || AMF
 * OUTi = E_K(rot(TEMP xor OPc, ri) xor ci) xor OPc,  i = 2..4
 * </pre>
 * with r1..r4 = 64, 0, 32, 64 bits and c1..c4 = 0, 1, 2, 4.
 */
class Milenage {
    private Milenage() {
    }

    static byte[] computeOpC(Rijndael32Bit cipher, byte[] op) throws InvalidKeyException {
        return xor(op, cipher.encrypt(op));
    }

    /**
     * MAC-A, 8 bytes.
     */
    static byte[] f1(Rijndael32Bit cipher, byte[] rand, byte[] opc, byte[] sqn, byte[] amf)
            throws InvalidKeyException {
        byte[] in1 = new byte[16];
        for (int i = 0; i < 2; i++) {
            System.arraycopy(sqn, 0, in1, 8 * i, 6);
            System.arraycopy(amf, 0, in1, 8 * i + 6, 2);
        }
        byte[] temp = cipher.encrypt(xor(rand, opc));
        byte[] out1 = xor(cipher.encrypt(xor(temp, rotate(xor(in1, opc), 8))), opc);
        return part(out1, 0, 8);
    }

    /**
     * RES, 8 bytes.
     */
    static byte[] f2(Rijndael32Bit cipher, byte[] rand, byte[] opc) throws InvalidKeyException {
        return part(out(cipher, rand, opc, 0, 1), 8, 8);
    }

    /**
     * CK, 16 bytes.
     */
    static byte[] f3(Rijndael32Bit cipher, byte[] rand, byte[] opc) throws InvalidKeyException {
        return out(cipher, rand, opc, 4, 2);
    }

    /**
     * IK, 16 bytes.
     */
    static byte[] f4(Rijndael32Bit cipher, byte[] rand, byte[] opc) throws InvalidKeyException {
        return out(cipher, rand, opc, 8, 4);
    }

    /**
     * AK, 6 bytes.
     */
    static byte[] f5(Rijndael32Bit cipher, byte[] rand, byte[] opc) throws InvalidKeyException {
        return part(out(cipher, rand, opc, 0, 1), 0, 6);
    }

    /**
     * OUTi for a rotation of rotateBytes bytes and the constant c in the last byte.
     */
    private static byte[] out(Rijndael32Bit cipher, byte[] rand, byte[] opc, int rotateBytes, int c)
            throws InvalidKeyException {
        byte[] temp = cipher.encrypt(xor(rand, opc));
        byte[] in = rotate(xor(temp, opc), rotateBytes);
        in[15] ^= (byte) c;
        return xor(cipher.encrypt(in), opc);
    }

    /**
     * Cyclic left rotation of a 16-byte block by whole bytes.
     */
    private static byte[] rotate(byte[] block, int bytes) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = block[(i + bytes) % 16];
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] part(byte[] block, int from, int length) {
        byte[] out = new byte[length];
        System.arraycopy(block, from, out, 0, length);
        return out;
    }
}
