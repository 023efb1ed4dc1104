/*
 * Buffers written bytes in memory like its parent. When the flag is set, each write first grows
 * the buffer itself by half its size, so the parent's own doubling is never reached.
 */
package dk.melnovex.security.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream that can grow its buffer by 50 percent instead of doubling it.
 */
public class ItpByteArrayOutputStream extends ByteArrayOutputStream {
	private boolean growWith50Percent = false;

	public ItpByteArrayOutputStream() {
		super();
	}

	public ItpByteArrayOutputStream(int size) {
		super(size);
	}

	public void setGrowWith50Percent(boolean growWith50Percent) {
		this.growWith50Percent = growWith50Percent;
	}

	public synchronized void write(int b) {
		ensureCapacity(count + 1);
		super.write(b);
	}

	public synchronized void write(byte[] b, int off, int len) {
		ensureCapacity(count + len);
		super.write(b, off, len);
	}

	private void ensureCapacity(int needed) {
		// For example, a 32-byte buffer needing 33 grows to 48, and the same buffer needing 100
		// grows straight to 100.
		if (growWith50Percent && needed > buf.length)
			buf = Arrays.copyOf(buf, Math.max(needed, buf.length + buf.length / 2));
	}
}
