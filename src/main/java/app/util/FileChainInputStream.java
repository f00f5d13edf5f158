/*
 * Opens each file only when the one before it runs dry, closing that one first, so at most one
 * file handle is open at a time.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reads the given files one after another as a single stream.
 */
public final class FileChainInputStream extends InputStream {
	private InputStream in;

	private final Enumeration<File> files;

	public FileChainInputStream(Enumeration<File> files) throws IOException {
		this.files = files;
		this.openNextStream();
	}

	/**
	 * Leaves in null once the enumeration is empty, and both read methods treat that as end of
	 * stream.
	 */
	final void openNextStream() throws IOException {
		if (in != null) {
			in.close();
		}
		this.in = files.hasMoreElements() ? new FileInputStream(files.nextElement()) : null;
	}

	@Override
	public final void close() throws IOException {
		super.close();
		if (in != null) {
			in.close();
			in = null;
		}
	}

	@Override
	public final int read() throws IOException {
		while (in != null) {
			final int result = in.read();
			if (result != -1) {
				return result;
			}
			openNextStream();
		}

		return -1;
	}

	@Override
	public final int read(byte[] data, int offset, int length) throws IOException {
		if (in == null) {
			return -1;
		}
		if (data == null) {
			throw new NullPointerException();
		} else if (offset < 0 || length < 0 || length > data.length - offset) {
			throw new IndexOutOfBoundsException();
		} else if (length == 0) {
			return 0;
		}
		// A read that returns 0 or -1 moves on to the next file, so one call never mixes bytes
		// from two files and an empty file is skipped.
		do {
			final int result = in.read(data, offset, length);
			if (result > 0) {
				return result;
			}
			openNextStream();
		} while (in != null);

		return -1;
	}
}
