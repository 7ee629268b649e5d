package org.welrano.zip7;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.BasicArrayCache;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Compresses one stream into raw LZMA (no header, no end marker), as a 7z LZMA coder stores it.
 * The encoding is done by org.tukaani.xz.
 */
public class LZMAEncoder {

	private static final int BLOCK_SIZE = 64 * 1024;

	private final LZMA2Options options = new LZMA2Options();
	private final byte[] buffer = new byte[BLOCK_SIZE];
	private InputStream in;
	private CountingOutputStream out;
	private LZMAOutputStream lzma;

	/**
	 * Sets where the compressed bytes go; the stream is neither closed nor finished.
	 */
	public void setOutputStream(OutputStream outputStream) {
		// Counting sits above the buffer, so count includes bytes not yet passed on to
		// outputStream until flush.
		out = new CountingOutputStream(new BufferedOutputStream(outputStream, BLOCK_SIZE));
	}

	/**
	 * Sets the stream to compress, read up to its end.
	 */
	public void setInStream(InputStream inputStream) {
		in = inputStream;
	}

	/**
	 * Compresses the next block of input.
	 * 
	 * @param inSize
	 *            [0] gets the number of bytes read so far
	 * @param outSize
	 *            [0] gets the number of compressed bytes written so far
	 * @return true when the input has ended and all compressed bytes are written
	 */
	public boolean codeOneBlock(long[] inSize, long[] outSize) throws IOException {
		if (lzma == null) {
			// Created on the first block, so both streams must be set before it; false means no
			// end marker, as raw 7z LZMA expects.
			lzma = new LZMAOutputStream(out, options, false, BasicArrayCache.getInstance());
		}
		int len = in.read(buffer);
		boolean done = len < 0;
		if (done) {
			// finish writes the remaining compressed data without closing out; flush then pushes
			// the buffered bytes through.
			lzma.finish();
			out.flush();
		} else {
			lzma.write(buffer, 0, len);
			inSize[0] += len;
		}
		// This is the count handed to the buffer; only after the final flush has all of it reached
		// outputStream.
		outSize[0] = out.count;
		return done;
	}

	/**
	 * Writes the 5 bytes of LZMA coder properties: (pb * 5 + lp) * 9 + lc, then the dictionary size,
	 * little-endian.
	 */
	public void writeCoderProperties(OutputStream outputStream) throws IOException {
		// For example lc=3, lp=0 and pb=2 give (2 * 5 + 0) * 9 + 3 = 93.
		outputStream.write((options.getPb() * 5 + options.getLp()) * 9 + options.getLc());
		int dictSize = options.getDictSize();
		for (int i = 0; i < 4; i++) {
			outputStream.write(dictSize >>> (8 * i));
		}
	}

	/**
	 * Counts the bytes written through it.
	 */
	private static final class CountingOutputStream extends FilterOutputStream {
		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}
}
