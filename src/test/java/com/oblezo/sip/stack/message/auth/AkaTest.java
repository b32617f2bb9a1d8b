/*
 * Checks MILENAGE against one fixed set of inputs and outputs, then checks that DigestCredential
 * answers AKAv1-MD5 and AKAv2-MD5 challenges with the digest those outputs imply. The nonce helper
 * packs the set into an AKA nonce, and expectedResponse recomputes the MD5 digest on its own so
 * the credential's result can be compared with it.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * 3GPP TS 35.208 test set 1.
 */
public class AkaTest {
    /**
     * K and OP stay hex text because the digest test also joins them into the password string;
     * RAND, SQN and AMF are raw bytes.
     */
    static final String K = "465b5ce8b199b49faa5f0a2ee238a6bc";
    static final String OP = "cdc202d5123e20f62b6d676ac72cb318";
    static final byte[] RAND = HexString.toBytes("23553cbe9637a89d218ae64dae47bf35");
    static final byte[] SQN = HexString.toBytes("ff9bb4d0b607");
    static final byte[] AMF = HexString.toBytes("b9b9");

    /**
     * Lays out the 32-byte nonce as RAND in bytes 0 to 15, SQN XOR AK in 16 to 21, the given AMF
     * in 22 and 23 and the MAC in 24 to 31, then Base64-encodes it. AK and MAC are the f5 and f1
     * outputs asserted in milenageTestSet1, and f1 was computed with AMF b9b9, so any other AMF
     * yields a nonce whose MAC does not fit.
     */
    static String nonce(byte[] amf) {
        byte[] n = new byte[32];
        System.arraycopy(RAND, 0, n, 0, 16);
        byte[] ak = HexString.toBytes("aa689c648370");
        for (int i = 0; i < 6; i++) {
            n[16 + i] = (byte) (SQN[i] ^ ak[i]);
        }
        System.arraycopy(amf, 0, n, 22, 2);
        System.arraycopy(HexString.toBytes("4a9ffac354dfafb3"), 0, n, 24, 8);
        return Base64.getEncoder().encodeToString(n);
    }

    /**
     * The parts are hashed as one concatenated input.
     */
    static String md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) {
            md.update(p);
        }
        return HexString.toHex(md.digest());
    }

    /**
     * Digest without qop: HA1 hashes "user:realm:" followed by the raw password bytes, HA2 hashes
     * "REGISTER:sip:ims.example.com", and the result is MD5(HA1:nonce:HA2). The password is bytes
     * because the AKA passwords here, RES and a Base64 HMAC, are not plain text.
     */
    static String expectedResponse(byte[] password, String nonce) throws Exception {
        String ha1 = md5("alice@ims.example.com:ims.example.com:".getBytes(), password);
        String ha2 = md5("REGISTER:sip:ims.example.com".getBytes());
        return md5((ha1 + ":" + nonce + ":" + ha2).getBytes());
    }

    @Test
    public void milenageTestSet1() throws Exception {
        // One cipher keyed with K serves OPc and every f function, so init has to come before
        // computeOpC.
        Rijndael32Bit cipher = new Rijndael32Bit();
        cipher.init(HexString.toBytes(K));
        byte[] opc = Milenage.computeOpC(cipher, HexString.toBytes(OP));
        assertEquals("cd63cb71954a9f4e48a5994e37a02baf", HexString.toHex(opc));
        // Only f1 takes SQN and AMF; f2 to f5 depend on RAND and OPc alone.
        assertEquals("4a9ffac354dfafb3", HexString.toHex(Milenage.f1(cipher, RAND, opc, SQN, AMF)));
        assertEquals("a54211d5e3ba50bf", HexString.toHex(Milenage.f2(cipher, RAND, opc)));
        assertEquals("b40ba9a3c58b2a05bbf0d987b21bf8cb", HexString.toHex(Milenage.f3(cipher, RAND, opc)));
        assertEquals("f769bcd751044604127672711c6d3441", HexString.toHex(Milenage.f4(cipher, RAND, opc)));
        assertEquals("aa689c648370", HexString.toHex(Milenage.f5(cipher, RAND, opc)));
    }

    @Test
    public void akaV1AndV2DigestResponses() throws Exception {
        SipRequest register = new SipRequest();
        register.setRequestURL(new SipURL("sip:ims.example.com"));
        register.setCSeq(new CSeq(1, "REGISTER"));
        String nonce = nonce(AMF);
        // The password joins K, OP and the AMF in hex with hyphens, yet the expected responses use
        // RES, the f2 output, as the digest password, so the credential must derive RES from K and
        // OP here and RAND in the nonce.
        String password = K + "-" + OP + "-b9b9";
        byte[] res = HexString.toBytes("a54211d5e3ba50bf");

        DigestChallenge v1 = new DigestChallenge("ims.example.com", null, nonce, "AKAv1-MD5");
        DigestCredential c1 = new DigestCredential(register, v1, "alice@ims.example.com", password);
        assertEquals(expectedResponse(res, nonce), c1.getResponse());
        // the challenge kept for the next request (nonce count 2) is answered by AKA too
        assertEquals(expectedResponse(res, nonce),
                new DigestCredential(register, v1, "alice@ims.example.com", password, "c", 2).getResponse());

        // The AKAv2 password is HMAC-MD5 over the fixed ASCII label, keyed with RES, the f4 output
        // and the f3 output concatenated in that order; its Base64 encoding is the digest
        // password.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        key.write(res);
        key.write(HexString.toBytes("f769bcd751044604127672711c6d3441"));
        key.write(HexString.toBytes("b40ba9a3c58b2a05bbf0d987b21bf8cb"));
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(key.toByteArray(), "HmacMD5"));
        byte[] v2Password = Base64.getEncoder().encode(hmac.doFinal("http-digest-akav2-password".getBytes(StandardCharsets.US_ASCII)));
        DigestChallenge v2 = new DigestChallenge("ims.example.com", null, nonce, "AKAv2-MD5");
        assertEquals(expectedResponse(v2Password, nonce),
                new DigestCredential(register, v2, "alice@ims.example.com", password).getResponse());

        // A nonce made for another AMF, or not made with this K, is refused.
        String[] wrong = {nonce(HexString.toBytes("0000")), nonce.substring(0, 20) + "AAAA" + nonce.substring(24)};
        // The second entry replaces Base64 characters 20 to 23, that is nonce bytes 15 to 17,
        // spanning the last RAND byte and the first two SQN XOR AK bytes, so the MAC in bytes 24
        // to 31 no longer fits. Each constructor call must throw SipException; reaching fail means
        // the nonce was accepted.
        for (String n : wrong) {
            try {
                new DigestCredential(register, new DigestChallenge("ims.example.com", null, n, "AKAv1-MD5"),
                        "alice@ims.example.com", password);
                fail("nonce accepted: " + n);
            } catch (SipException expected) {
            }
        }
    }
}
