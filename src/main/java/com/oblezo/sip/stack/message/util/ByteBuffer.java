/*
 * Collects bytes in a growable array with a fill count, then hands them out as the raw array, a
 * trimmed copy, a UTF-8 string or a stream write. Only the first size() bytes of the backing array
 * are meaningful. reset just zeroes the count and keeps the capacity for reuse.
 */
package com.oblezo.sip.stack.message.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ByteBuffer
{
	protected byte buf[];

	protected int count;

	public ByteBuffer(int size)
	{
		if (size < 0)
		{
			throw new IllegalArgumentException("Negative initial size: " + size);
		}

		this.buf = new byte[size];
	}
	
	public void write(int b)
	{
		int newcount = count + 1;
		
		if (newcount > buf.length)
		{
			// Doubles the capacity, or grows exactly to the needed size when doubling is too
			// small. For example, from capacity 0 one write gives max(0, 1) = 1.
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			
			System.arraycopy(buf, 0, newbuf, 0, count);
			
			this.buf = newbuf;
		}
		
		this.buf[count] = (byte)b;
		
		this.count = newcount;
	}
	
	public void write(byte b[], int off, int len)
	{
		if ((off < 0) || (off > b.length) ||
				(len < 0) ||
				((off + len) > b.length) ||
				((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		
		if (len == 0)
		{
			return;
		}
		
		int newcount = count + len;
		
		if (newcount > buf.length)
		{
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			
			System.arraycopy(buf, 0, newbuf, 0, count);
			
			this.buf = newbuf;
		}
		
		System.arraycopy(b, off, buf, count, len);
		
		count = newcount;
	}
	
	public void write(byte b[])
	{
		write(b, 0, b.length);
	}
	
	public void writeTo(OutputStream out) throws IOException
	{
		out.write(buf, 0, count);
	}
	
	public void reset()
	{
		count = 0;
	}

	public int size()
	{
		return count;
	}

	/**
	 * Returns the backing array itself, which may be longer than size(); a later growing write
	 * replaces it with a new array.
	 */
	public byte[] buffer()
	{
		return buf;
	}

	public byte[] getTrimArray()
	{
		byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}

	public void writeUTF8(String s)	
	{
		write(s.getBytes(StandardCharsets.UTF_8));
	}
	
	public String readUTF8()
	{
		return readUTF8(0, count);
	}
	
	public String readUTF8(int off, int n)
	{
		return new String(buf, off, n, StandardCharsets.UTF_8);
	}	
}
