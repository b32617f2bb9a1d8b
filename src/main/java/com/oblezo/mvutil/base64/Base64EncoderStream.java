package com.oblezo.mvutil.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the Base64 text (no line breaks) of the bytes written to it. Every complete 3-byte group is
 * written at once, so flush() hands on all of them without padding; close() writes the padded rest.
 */
public class Base64EncoderStream extends FilterOutputStream {

	private final byte[] group = new byte[3];
	private int count;

	public Base64EncoderStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		group[count++] = (byte) b;
		if (count == 3) {
			out.write(Base64.getEncoder().encode(group));
			count = 0;
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			write(b[off + i]);
		}
	}

	@Override
	public void close() throws IOException {
		if (count > 0) {
			byte[] rest = new byte[count];
			System.arraycopy(group, 0, rest, 0, count);
			out.write(Base64.getEncoder().encode(rest));
			count = 0;
		}
		super.close();
	}
}
