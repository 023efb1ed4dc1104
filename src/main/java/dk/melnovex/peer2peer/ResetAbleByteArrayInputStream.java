package dk.melnovex.peer2peer;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that can be re-pointed at a new buffer, so one stream serves every frame.
 */
public class ResetAbleByteArrayInputStream extends ByteArrayInputStream {
	public ResetAbleByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public synchronized void setBuffer(byte[] buf, int offset, int length) {
		this.buf = buf;
		this.pos = offset;
		this.count = Math.min(offset + length, buf.length);
		this.mark = offset;
	}
}
