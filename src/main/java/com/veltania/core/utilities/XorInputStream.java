package com.veltania.core.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Instances of the XorInputStream class encapsulate an InputStream and simple
 * XOR the input data.
 */
public class XorInputStream extends FilterInputStream {

	// Constructor(s):
	public XorInputStream(InputStream is, byte[] key) {
		super(is);

		this.key = key;
		this.keyLength = key.length;
		position = 0;
	}

	// Overriden InputStream Method(s):
	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			// Position carries the key index across calls, so single-byte and bulk reads decode
			// alike. An empty key throws ArithmeticException.
			b ^= key[position % keyLength];
			position++;
		}

		return b;
	}

	@Override
	public int read(byte[] dest, int off, int len) throws IOException {

		int n = in.read(dest, off, len);

		// On -1 or 0 the position stays unchanged.
		if (n <= 0) {
			return n;
		}

		for (int i = off; i < off + n; i++) {
			// Example: with position 5, key length 4 and off 2, dest[2] uses key[1].
			dest[i] ^= key[(position + i - off) % keyLength];
		}

		position += n;

		return n;
	}

	// Instance Field(s):
	private final byte[] key;
	private final int keyLength;
	private int position;
}
