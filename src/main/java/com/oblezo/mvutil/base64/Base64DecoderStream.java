/*
 * Decodes the wrapped stream's Base64 text lazily: read() gathers up to four non-whitespace
 * characters, decodes them into a small buffer and hands its bytes out one at a time; the array
 * read() loops over it, and decode() handles a whole array at once.
 */
package com.oblezo.mvutil.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the bytes that the Base64 text of the underlying stream stands for; whitespace is skipped.
 */
public class Base64DecoderStream extends FilterInputStream {

	private byte[] decoded = new byte[0];
	private int pos;

	public Base64DecoderStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		// Refills only once the buffer is drained; a last group shorter than four characters goes
		// to the decoder as it is.
		while (pos == decoded.length) {
			byte[] quad = new byte[4];
			int n = 0;
			int c;
			while (n < 4 && (c = in.read()) != -1) {
				if (!Character.isWhitespace(c)) {
					quad[n++] = (byte) c;
				}
			}
			if (n == 0) {
				return -1;
			}
			try {
				decoded = Base64.getDecoder().decode(new String(quad, 0, n, StandardCharsets.US_ASCII));
			} catch (IllegalArgumentException e) {
				throw new IOException("bad base64: " + e.getMessage(), e);
			}
			pos = 0;
		}
		// Masking with 0xff maps the signed byte to 0..255, so -1 still means end of stream.
		return decoded[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		int c;
		while (i < len && (c = read()) != -1) {
			b[off + i++] = (byte) c;
		}
		// -1 only when len is positive and nothing was read; a short count means the end of the
		// stream was reached.
		return i == 0 && len > 0 ? -1 : i;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/** Decodes Base64 text, skipping whitespace; null when the text is not Base64. */
	public static byte[] decode(byte[] data) {
		try {
			return Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
