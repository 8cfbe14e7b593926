/*
 * Finds named entries inside directory-indexed archive files and returns them as length-limited
 * ArchiveEntryStreams over one shared file stream per archive object. Flag bit 0x08 picks one of
 * two static instances. The low two bits pick a plain file or fetched resource, a set of ".bk"
 * block files, or a single ".pk" pack file. Both indexed formats hash lowercased directory and
 * base names, then binary-search sorted int tables cached in 16 slots that are reused in rotation.
 * position tracks the shared stream's offset, so the next entry is reached by skipping forward,
 * rewinding to the start mark, or reopening the file. Entry streams from openIndexed and openPk
 * claim inUse through acquire, and their close advances position by what they read.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class FileArchive {

	public static FileArchive instance;
	public static FileArchive pkInstance;

	/**
	 * Set and cleared only while holding this object's monitor, by ArchiveEntryStream.acquire and
	 * close.
	 */
	protected boolean inUse;

	private byte[] skipBuffer;
	private boolean skipCalibrated;
	/**
	 * Net count of slow minus fast timed skips; calibration ends at +2 or -2.
	 */
	private int skipScore;
	/**
	 * Hash of the lowercased path of the file currently open, used to decide whether it can be
	 * reused.
	 */
	private int currentNameHash;
	private int nextSlot;
	/**
	 * Byte offset where pack entry data starts, right after the top-level table. Entry offsets in
	 * pack directories are relative to it.
	 */
	private long pkBase;
	/**
	 * Each loaded row holds a directory hash at index 0, followed by triples of name hash, offset
	 * and size data, sorted by name hash for binarySearch.
	 */
	private int[][] directoryTables = new int[16][1];
	/**
	 * Top-level pack table of (directory hash, absolute directory offset) pairs, sorted by
	 * directory hash.
	 */
	private int[] dataTable = null;

	private FileConnection connection = null;
	private InputStream stream = null;
	private DataInput dataInput = null;
	private String currentPath = null;
	protected long position = 0;

	private boolean useSkip = true;

	public FileArchive() {
	}

	public static ArchiveEntryStream open(String fileName, ArchiveEntryStream stream, int mode) {
		return FileArchive.open(fileName, stream, mode, 0);
	}

	public static ArchiveEntryStream open(String fileName, ArchiveEntryStream stream, int mode, int minResponseTime) {
		return FileArchive.open(fileName, null, stream, mode, minResponseTime);
	}

	/**
	 * Bit 0x08 selects the pack instance, bits 0x03 select the lookup kind (3 gives null), and bit
	 * 0x10 allows the fetched-bytes fallback for plain resources.
	 */
	public static ArchiveEntryStream open(String fileName, String config, ArchiveEntryStream target,
	                                     int flags, int minResponseTime) {
		if ((flags & 0x08) != 0) {
			if (FileArchive.pkInstance == null) {
				FileArchive.pkInstance = new FileArchive();
			}
			switch (flags & 0x03) {
			case 0: return FileArchive.pkInstance.openResource(fileName, config, target, minResponseTime, (flags & 0x10) != 0);
			case 1: return FileArchive.pkInstance.openIndexed(fileName, target);
			case 2: return FileArchive.pkInstance.openPk(fileName, target);
			default: return null;
			}
		} else {
			if (FileArchive.instance == null) {
				FileArchive.instance = new FileArchive();
			}
			switch (flags & 0x03) {
			case 0: return FileArchive.instance.openResource(fileName, config, target, minResponseTime, (flags & 0x10) != 0);
			case 1: return FileArchive.instance.openIndexed(fileName, target);
			case 2: return FileArchive.instance.openPk(fileName, target);
			default: return null;
			}
		}
	}

	/**
	 * Reads the file directly when it exists. Otherwise, if the fallback is allowed and either
	 * config is given or the path contains "/navbr/net/" after its first character, the bytes come
	 * from ResourceLoader and are served from memory. Returns null when neither source works. No
	 * inUse lock is taken here, because these streams own their source.
	 */
	private ArchiveEntryStream openResource(String fileName, String config, ArchiveEntryStream target,
	                                               int minResponseTime, boolean tryAuxFallback) {
		try {
			if (target == null) {
				target = new ArchiveEntryStream();
			}
			target.owner = this;
			target.connection = this.connection;
			FileConnection fc = null;
			try {
				fc = (FileConnection) ConnectorFactory.open(fileName, 1);
				if (PathValidator.exists(fileName, fc)) {
					target.openFile(fc);
				} else {
					fc.close();
					if (tryAuxFallback && (config != null || fileName.indexOf("/navbr/net/") > 0)) {
						try {
							byte[] data;
							if (config != null) {
								data = ResourceLoader.getInstance().fetch(true, fileName, config, 0, minResponseTime);
							} else {
								data = ResourceLoader.getInstance().fetch(fileName, 0, minResponseTime);
							}
							if (data != null) {
								target.openBytes(data);
								return target;
							}
						} catch (InterruptedException e) {
							// Interruption and ResourceLoadException propagate; any other fetch
							// failure is logged and the method returns null.
							throw e;
						} catch (ResourceLoadException e) {
							throw e;
						} catch (Exception e) {
							ErrorLog.log("Laden fehlgeschlagen!", e);
						}
					}
					target = null;
				}
				return target;
			} catch (Exception e) {
				if (target != null) {
					try { target.close(); } catch (Exception e1) { /* ignore */ }
				}
				if (fc != null) {
					try { fc.close(); } catch (Exception e1) { /* ignore */ }
				}
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Block layout: "<dir>/0.bk" starts with an int entry count followed by that many (nameHash,
	 * offset, packed) triples. An entry that is not found, or a block file that cannot be opened,
	 * returns the acquired stream without a source, so the caller must still close it. A name
	 * without '/' releases the stream and returns null.
	 */
	private ArchiveEntryStream openIndexed(String fileName, ArchiveEntryStream target) {
		try {
			if (target == null) {
				target = new ArchiveEntryStream();
			}
			target.owner = this;
			target.acquire(true);
			try {
				int slashIdx = fileName.lastIndexOf('/');
				if (slashIdx == -1) { target.close(); return null; }

				String dirName = fileName.substring(0, slashIdx);
				String baseName = fileName.substring(slashIdx + 1);
				int dirHash = dirName.toLowerCase().hashCode();
				int nameHash = baseName.toLowerCase().hashCode();

				int tableIdx = -1;
				for (int i = 0; i < directoryTables.length; i++) {
					if (directoryTables[i][0] == dirHash) {
						tableIdx = i;
						break;
					}
				}

				if (tableIdx == -1) {
					String bkPath = dirName + "/0.bk";
					if (!openFile(bkPath)) return target;

					int entryCount = dataInput.readInt();
					// Each entry needs 12 bytes after the 4-byte count; the 12L keeps the product
					// from overflowing int. A 100-byte file allows at most 8 entries.
					if (entryCount < 0 || entryCount * 12L > connection.fileSize() - 4L) {
						close();
						throw new IOException("Invalid entry count: " + entryCount);
					}
					tableIdx = nextSlot++;
					nextSlot %= 16;
					// When all 16 slots are used, the slot at nextSlot is overwritten, so the 17th
					// directory loaded replaces the 1st.
					directoryTables[tableIdx] = new int[entryCount * 3 + 1];
					directoryTables[tableIdx][0] = dirHash;
					for (int i = 1; i < directoryTables[tableIdx].length; i++) {
						directoryTables[tableIdx][i] = dataInput.readInt();
					}
					currentNameHash = bkPath.toLowerCase().hashCode();
					// The row holds the count slot plus the triples, so its length times 4 equals
					// the bytes read: count 2 gives 7 ints, 28 bytes.
					position = directoryTables[tableIdx].length * 4;
				}

				// Searches keys at indices 1, 4, 7 and so on; the returned index points at the
				// name hash, so +1 is the offset and +2 the packed word.
				int entryIdx = binarySearch(directoryTables[tableIdx], nameHash, 3, 1);
				if (entryIdx >= 0) {
					long offset = directoryTables[tableIdx][entryIdx + 1];
					// upper 24 bits hold the length, lowest byte the block file number
					long packed = directoryTables[tableIdx][entryIdx + 2];
					// E.g. packed 0x00012305 gives length 0x123 (291) and block 5, read from
					// "<dir>/5.bk".
					long dataLen = packed >>> 8;
					long blockNum = packed & 0xFF;

					String bkPath = dirName + "/" + blockNum + ".bk";
					// Reuses the open file when it is the same block: moves forward by skipping,
					// moves backward by rewinding to the mark set at open and skipping from the
					// start, and otherwise reopens.
					if (stream == null || currentNameHash != bkPath.toLowerCase().hashCode()) {
						if (!openFile(bkPath)) return target;
						skipBytes(offset);
					} else if (offset >= position) {
						skipBytes(offset - position);
					} else if (stream.markSupported()) {
						rewind();
						skipBytes(offset);
					} else {
						if (!openFile(bkPath)) return target;
						skipBytes(offset);
					}
					// Marks the entry start; the entry stream's close adds what it read, which
					// keeps position matching the shared stream.
					position = offset;
					target.setSource(stream, (int) dataLen);
				}
				return target;
			} catch (Exception e) {
				target.close();
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * For "a/b.pk/x/y.png", the pack file is "a/b.pk", the internal directory key is the hash of
	 * ".pk/x" (the extension is included), and the name key is the hash of "y.png". Pack layout:
	 * int count, count (dirHash, offset) pairs, then directory blocks and entry data.
	 */
	private ArchiveEntryStream openPk(String fileName, ArchiveEntryStream target) {
		try {
			System.out.println("***** PK: " + fileName);

			int slashIdx = fileName.lastIndexOf('/');
			if (slashIdx == -1) return null;
			String baseName = fileName.substring(slashIdx + 1);
			String dirPath = fileName.substring(0, slashIdx);

			int pkIdx = dirPath.indexOf(".pk");
			if (pkIdx == -1) {
				pkIdx = dirPath.indexOf(".PK");
			}
			if (pkIdx == -1) {
				System.out.println("OJE!!!!!!!!!!");
				return target;
			}

			String pkPath = dirPath.substring(0, pkIdx + 3);
			System.out.println("AHA: " + pkPath);

			// Switching to another pack file closes the shared stream and drops both caches,
			// because cached hashes would point into the old file.
			if (!pkPath.equalsIgnoreCase(currentPath)) {
				System.out.println("Reset: " + pkPath);
				close();
				reset();
			}

			if (target == null) target = new ArchiveEntryStream();
			target.owner = this;
			// false keeps the pack file open when the entry stream closes, so later entries in the
			// same pack can skip forward instead of reopening it.
			target.acquire(false);
			try {
				String internalDir = dirPath.substring(pkIdx, dirPath.length());
				int dirHash = internalDir.toLowerCase().hashCode();
				int nameHash = baseName.toLowerCase().hashCode();
				int pkHash = pkPath.toLowerCase().hashCode();
				System.out.println("dh: " + dirHash + " nh: " + nameHash + " ih: " + pkHash
						+ " / " + internalDir + " / " + baseName + " / " + pkPath);

				if (dataTable == null || pkHash != currentNameHash) {
					currentNameHash = pkHash;
					System.out.println("MK1");
					if (!openFile(pkPath)) return target;

					int tableSize = dataInput.readInt();
					// An oversized count releases the lock and returns null instead of allocating
					// the table.
					if (tableSize > 10000) {
						target.close(); target = null;
						return target;
					}

					dataTable = new int[tableSize * 2];
					for (int i = 0; i < dataTable.length; i++) {
						dataTable[i] = dataInput.readInt();
						System.out.println("d_table[i]: " + dataTable[i]);
					}
					// Header size is 4 plus 8 bytes per pair, e.g. 3 directories give 28; entry
					// data offsets are counted from here.
					position = 4 + dataTable.length * 4;
					pkBase = position;
				}

				int tableIdx = -1;
				for (int t = 0; t < directoryTables.length; t++) {
					System.out.println("compare: " + dirHash + " / " + directoryTables[t][0]);
					if (directoryTables[t][0] == dirHash) {
						tableIdx = t;
						System.out.println("folder match: " + dirHash + " / " + directoryTables[t][0]);
						break;
					}
				}
				System.out.println("S2+***");

				if (tableIdx == -1) {
					int i = binarySearch(dataTable, dirHash, 2, 0);
					System.out.println("0i: " + i);
					if (i < 0) return target;

					// Read as unsigned 32 bits. Directory offsets are absolute within the pack
					// file, unlike entry offsets.
					long offset = dataTable[i + 1] & 0xFFFFFFFFL;
					System.out.println("i: " + i + " addr: " + offset);
					if (offset >= position) {
						long diff = offset - position;
						System.out.println("diff: " + diff);
						skipBytes(diff);
					} else if (stream.markSupported()) {
						rewind();
						skipBytes(offset);
					} else {
						if (!openFile(pkPath)) return target;
						skipBytes(offset);
					}
					position = offset;

					int dirCount = dataInput.readInt();
					if (dirCount > 10000) {
						target.close(); target = null;
						return target;
					}
					tableIdx = nextSlot++;
					nextSlot %= 16;

					System.out.println("DirectoryTableLen: " + dirCount);
					directoryTables[tableIdx] = new int[dirCount * 3 + 1];
					directoryTables[tableIdx][0] = dirHash;
					for (int j = 1; j < directoryTables[tableIdx].length; j++) {
						directoryTables[tableIdx][j] = dataInput.readInt();
						System.out.println("table[p][i]: " + directoryTables[tableIdx][j]);
					}
					// The row length covers the directory's count int plus its triples, so this
					// adds exactly the bytes just read.
					position += directoryTables[tableIdx].length * 4;
				}

				int entryIdx = binarySearch(directoryTables[tableIdx], nameHash, 3, 1);
				System.out.println("Name i2: " + entryIdx);

				if (entryIdx >= 0) {
					// Entry offsets are relative to pkBase and unsigned; the third triple field is
					// used directly as the byte length.
					long fileAddr = (directoryTables[tableIdx][entryIdx + 1] & 0xFFFFFFFFL) + pkBase;
					long fileSize = directoryTables[tableIdx][entryIdx + 2];

					if (fileAddr >= position) {
						long diff = fileAddr - position;
						position += diff;
						skipBytes(diff);
					} else if (stream.markSupported()) {
						rewind();
						skipBytes(fileAddr);
					} else {
						if (!openFile(pkPath)) return target;
						skipBytes(fileAddr);
					}
					position = fileAddr;
					target.setSource(stream, (int) fileSize);
				}
				return target;
			} catch (Exception e) {
				target.close();
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Caches are cleared only once a pack table has been loaded; the open stream and position stay
	 * as they are.
	 */
	public void reset() {
		if (dataTable != null) {
			dataTable = null;
			directoryTables = new int[16][1];
		}
	}

	public static void resetInstance(int flags) {
		if ((flags & 0x08) != 0) {
			if (pkInstance != null) {
				pkInstance.reset();
			}
		} else if (instance != null) {
			instance.reset();
		}
	}

	/**
	 * Returns to the mark openFile set at the start of the file, so callers then skip the full
	 * absolute offset.
	 */
	private void rewind() throws IOException {
		stream.reset();
	}

	private void markStream(int readLimit) {
		stream.mark(readLimit);
	}

	/**
	 * Before calibration, each skip over 32000 bytes is timed. A net two slow runs (over 50 ms)
	 * switch to reading into a 4096-byte buffer, and a net two fast runs fix the use of skip().
	 * While useSkip is true, skip() is used.
	 */
	private void skipBytes(long count) throws IOException {
		// Large skips are timed to decide once whether skip() or reading into a buffer is faster
		if (!skipCalibrated && count > 32000) {
			long startTime = System.currentTimeMillis();
			long skipped;
			// skip may move fewer bytes than asked, so it is repeated until done. A non-positive
			// result stops the loop so it cannot spin at end of file.
			for (long total = 0; total < count; total += skipped) {
				skipped = stream.skip(count - total);
				if (skipped <= 0) break;
			}
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > 50) {
				skipScore++;
			} else {
				skipScore--;
			}
			// Starting from 0, slow, fast, slow, slow gives 1, 0, 1, 2 and switches to buffered
			// reads. Only skips over 32000 bytes are scored.
			if (skipScore == 2) {
				useSkip = false;
				skipCalibrated = true;
				skipBuffer = new byte[4096];
			} else if (skipScore == -2) {
				useSkip = true;
				skipCalibrated = true;
			}
		} else {
			if (useSkip) {
				long skipped;
				for (long total = 0; total < count; total += skipped) {
					skipped = stream.skip(count - total);
					if (skipped <= 0) break;
				}
			} else {
				while (true) {
					// Reads at most 4096 bytes per call; the loop ends at end of stream or once
					// count reaches zero.
					int chunkSize = count <= 4096 ? (int) count : 4096;
					long bytesRead = stream.read(skipBuffer, 0, chunkSize);
					count -= bytesRead;
					if (bytesRead == -1 || count <= 0) break;
				}
			}
		}
	}

	/**
	 * Any previous file is closed first. On IOException, or the IllegalStateException that
	 * FileConnection.openInputStream() throws for a missing file, this returns false, and callers then
	 * return the stream with no source.
	 */
	private boolean openFile(String path) {
		close();
		currentPath = path;
		boolean success = false;
		try {
			connection = (FileConnection) ConnectorFactory.open(path, 4);
			stream = connection.openInputStream();
			dataInput = (DataInput) stream;
			if (stream.markSupported()) {
				// The read limit is the whole file size, so any earlier offset can be reached
				// again by rewind.
				markStream((int) connection.fileSize());
			}
			// Recorded only after a successful open; on failure the connection and stream may stay
			// partly set, while currentPath already names the new path.
			currentNameHash = path.toLowerCase().hashCode();
			success = true;
		} catch (IOException | IllegalStateException e) {
		}
		return success;
	}

	public void close() {
		// Resets position and path even when nothing is open; the cached tables are kept.
		position = 0;
		currentPath = null;
		if (connection != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			try {
				connection.close();
			} catch (Exception e) {
			}
			stream = null;
			dataInput = null;
			connection = null;
		}
	}

	/**
	 * Treats the array as records of stride ints and compares the field at offset. It returns the
	 * array index of the matching field, or -(insertion record + 1). With a row of length 7,
	 * stride 3 and offset 1, 7 / 3 = 2 records are searched, at indices 1 and 4, so the leading
	 * directory hash is skipped.
	 */
	private static int binarySearch(int[] array, int key, int stride, int offset) {
		int low = 0;
		int high = array.length / stride - 1;
		while (low <= high) {
			int mid = low + high >>> 1;
			long midVal = array[mid * stride + offset];
			if (midVal < key) {
				low = mid + 1;
			} else if (midVal > key) {
				high = mid - 1;
			} else {
				return mid * stride + offset;
			}
		}
		return -(low + 1);
	}

	/**
	 * Counts every ".." in relativePath and keeps only the text after the last one plus one
	 * separator. It treats a base ending in a dotted segment as a file and drops that segment,
	 * then climbs one slash pair per "..". Example: base "a/b/c/" with "../../x" gives a count of
	 * 2. The path is cut to "x", then the climb goes from slash 5 to slash 3 to slash 1, giving
	 * "a/x".
	 */
	public static String resolvePath(String basePath, String relativePath) {
		int lastDoubleDot = relativePath.indexOf("..");
		int dotDotCount = 0;
		for (int i = lastDoubleDot; i != -1; i = relativePath.indexOf("..", i + 2)) {
			dotDotCount++;
			if (i > 0) {
				lastDoubleDot = i;
			}
		}
		if (lastDoubleDot != -1) {
			relativePath = relativePath.substring(lastDoubleDot + 3);
		}
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		} else if (relativePath.startsWith("./")) {
			relativePath = relativePath.substring(2);
		}
		if (!basePath.endsWith("/")) {
			int lastSlash = basePath.lastIndexOf('/');
			int lastDot = basePath.lastIndexOf('.');
			if (lastSlash != -1 && lastDot != -1 && lastSlash < lastDot) {
				basePath = basePath.substring(0, lastSlash);
			}
			basePath = basePath + "/";
		}
		int slashIdx = basePath.lastIndexOf('/');
		int levelsFound = 0;
		for (int i = slashIdx; i != -1; i = basePath.lastIndexOf('/', i - 1)) {
			int prev = basePath.lastIndexOf('/', i - 1);
			// A slash at index 0 is never counted as a level, so a leading "/" cannot be climbed
			// past.
			if (prev > 0 && prev < i) {
				levelsFound++;
				if (dotDotCount == levelsFound) {
					slashIdx = prev;
					break;
				}
			}
		}
		// More ".." than available levels means the target lies above the base path.
		if (dotDotCount > levelsFound) {
			throw new IllegalStateException("can't navigate into the target path: " + basePath + " >> " + relativePath);
		}
		slashIdx++;
		return basePath.substring(0, slashIdx) + relativePath;
	}

	/**
	 * Lets the private open methods propagate checked exceptions from public methods that declare
	 * none.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
