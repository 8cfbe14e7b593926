/*
 * Serves one archive entry as an InputStream capped at a byte length, reading from a file
 * connection, an in-memory byte array, or a stream shared with an owning FileArchive. With a
 * shared stream, acquire claims the owner's inUse flag under the owner's monitor. close then
 * releases that flag, advances the owner's position by the bytes this entry consumed, and wakes
 * one waiting caller. Every read counts into bytesRead and stops at length, so reading one entry
 * does not run into the next entry in the shared stream. setSource casts its stream to DataInput,
 * so any source passed in must implement both types.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.file.FileConnection;

public class ArchiveEntryStream
extends InputStream {
	protected FileConnection connection;
	protected InputStream data;
	protected DataInput dataInput;
	protected int bytesRead;
	protected boolean closeSource;
	protected boolean isOpen;
	protected byte[] buffer;
	/**
	 * Stays effectively unbounded until setSource installs the entry's real size.
	 */
	protected int length = Integer.MAX_VALUE;
	OutputStream output;
	public FileArchive owner;

	public ArchiveEntryStream() {
		this.output = null;
	}

	/**
	 * Does nothing if already open. Otherwise it waits up to four times, 4000 ms each, for the
	 * owner to become free, then throws IOException if it is still busy. closeOwner decides
	 * whether close also closes the owning archive.
	 */
	public final void acquire(boolean closeOwner) throws IOException, InterruptedException {
		if (!this.isOpen) {
			synchronized (this.owner) {
				int retries;
				// A wakeup that finds the owner still busy uses up one retry, so the total wait
				// stays bounded at about 16 seconds.
				for (retries = 4; this.owner.inUse && retries > 0; --retries) {
					this.owner.wait(4000);
				}
				if (this.owner.inUse) {
					throw new IOException("Stream timeout!");
				}
				this.owner.inUse = true;
			}
			this.isOpen = true;
			this.buffer = null;
			this.closeSource = closeOwner;
		}
	}

	/**
	 * The stream gets a source only when fc.exists() returns true.
	 */
	public final void openFile(FileConnection fc) {
		if (fc.exists()) {
			this.isOpen = true;
			this.closeSource = true;
			this.connection = fc;
			this.buffer = null;
			// Only the first Integer.MAX_VALUE bytes of a file are addressable, because of the int
			// cast of fileSize.
			this.setSource(fc.openInputStream(), (int)fc.fileSize());
		}
	}

	public final void openBytes(byte[] data) {
		this.isOpen = true;
		this.closeSource = true;
		this.connection = null;
		this.buffer = data;
		// Keeping the array in buffer lets readAll return it directly and marks the stream as
		// self-owned for close.
		this.setSource(new DataInputStream(new ByteArrayInputStream(data)), data.length);
	}

	public boolean hasNoSource() {
		return this.data == null;
	}

	public boolean isInMemory() {
		return this.buffer != null;
	}

	void setSource(InputStream input, int lengthLimit) {
		this.data = input;
		this.dataInput = (DataInput)input;
		this.length = lengthLimit;
	}

	@Override
	public int read() throws IOException {
		int result = -1;
		// Once the limit is reached the underlying stream is not touched at all, so the bytes
		// after the entry stay unread.
		if (this.bytesRead < this.length && (result = this.data.read()) != -1) {
			++this.bytesRead;
		}
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		try {
			int bytesRead;
			if (this.bytesRead >= this.length) {
				bytesRead = -1;
			} else {
				int remaining = this.length - this.bytesRead;
				// Clamps the request to what remains: with length 10, bytesRead 7 and len 8, only
				// 3 bytes are requested.
				if ((bytesRead = this.data.read(b, off, len > remaining ? remaining : len)) > 0) {
					this.bytesRead += bytesRead;
				}
			}
			return bytesRead;
		} catch (Throwable t) {
			// Rethrows a checked IOException unchanged, even though this override declares no
			// checked exception.
			throw sneakyThrow(t);
		}
	}

	@Override
	public int read(byte[] b) {
		return this.read(b, 0, b.length);
	}

	/**
	 * An in-memory entry returns the same backing array. Otherwise the method allocates
	 * available() bytes, e.g. 7 when length is 10 and 3 are already read. It fills that array in a
	 * loop because one read may return fewer bytes. An early end leaves the tail zeroed.
	 */
	public byte[] readAll() {
		if (this.buffer == null) {
			byte[] result = new byte[this.available()];
			int total = result.length;
			int count;
			for (int index = 0; index < total; index += count) {
				count = this.read(result, index, total - index);
				if (count < 0) {
					break;
				}
			}
			return result;
		}
		return this.buffer;
	}

	@Override
	public final void close() {
		if (this.isOpen) {
			this.isOpen = false;
			// Streams with their own source, bytes or a file, only close that source; they never
			// touch the owner's lock or position.
			if (this.buffer != null || this.connection != null) {
				try {
					if (this.data != null) {
						this.data.close();
					}
				} catch (Exception e) {
					// ignore
				}
				try {
					if (this.connection != null) {
						this.connection.close();
					}
				} catch (Exception e) {
					// ignore
				}
				return;
			}
			FileArchive archive = this.owner;
			synchronized (archive) {
				// Lets the owner know how far the shared stream has moved, so its next lookup can
				// skip forward from there.
				this.owner.position = this.owner.position + this.bytesRead;
				if (this.closeSource) {
					this.owner.close();
				}
				this.owner.inUse = false;
				// Wakes a single thread blocked in acquire on this owner.
				this.owner.notify();
			}
		}
	}

	@Override
	public final void mark(int limit) {
		this.data.mark(limit);
	}

	@Override
	public final void reset() throws IOException {
		// Clears the count so the limit applies again from the underlying stream's mark.
		this.bytesRead = 0;
		this.data.reset();
	}

	@Override
	public final int available() {
		// Gives the bytes left within the entry limit, not what the underlying stream reports.
		return this.length - this.bytesRead;
	}

	@Override
	public final long skip(long n) throws IOException {
		long skipped = this.data.skip(n);
		this.bytesRead += (int)skipped;
		return skipped;
	}

	@Override
	public final boolean markSupported() {
		return false;
	}

	public final int readInt() throws IOException {
		// Counted before reading, so bytesRead already includes these 4 bytes when the int is
		// returned.
		this.bytesRead += 4;
		return this.dataInput.readInt();
	}

	/**
	 * Decodes modified UTF-8 in the DataInput.readUTF layout: a two-byte unsigned length, then
	 * that many bytes. The length plus 2 is added to bytesRead. A leading run of ASCII bytes is
	 * copied directly before the general decoder starts.
	 */
	public final String readUTF() throws IOException {
		int utfLen = this.dataInput.readUnsignedShort();
		this.bytesRead += utfLen + 2;
		byte[] buf = new byte[utfLen];
		char[] chArr = new char[utfLen];
		this.dataInput.readFully(buf, 0, utfLen);
		int count = 0;
		int chArrCount = 0;
		while (count < utfLen && (buf[count] & 255) <= 127) {
			chArr[chArrCount++] = (char)(buf[count] & 255);
			++count;
		}
		decode : while (count < utfLen) {
			int b = buf[count] & 255;
			switch (b >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					++count;
					chArr[chArrCount++] = (char)b;
					continue decode;
				}
				// Two-byte form, e.g. 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
				case 12:
				case 13: {
					if ((count += 2) > utfLen) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					byte c2 = buf[count - 1];
					if ((c2 & 192) != 128) {
						throw new UTFDataFormatException("malformed input around byte " + count);
					}
					chArr[chArrCount++] = (char)((b & 31) << 6 | c2 & 63);
					continue decode;
				}
				case 14: {
					if ((count += 3) > utfLen) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					byte c2 = buf[count - 2];
					byte c3 = buf[count - 1];
					if ((c2 & 192) != 128 || (c3 & 192) != 128) {
						throw new UTFDataFormatException("malformed input around byte " + (count - 1));
					}
					chArr[chArrCount++] = (char)((b & 15) << 12 | (c2 & 63) << 6 | (c3 & 63) << 0);
					continue decode;
				}
			}
			// High nibbles 8 to 11 (continuation bytes) and 15 match no case and end up here.
			throw new UTFDataFormatException("malformed input around byte " + count);
		}
		return new String(chArr, 0, chArrCount);
	}

	/**
	 * The cast to the type parameter is erased, so any Throwable escapes unchecked. The
	 * RuntimeException return type lets callers write "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
