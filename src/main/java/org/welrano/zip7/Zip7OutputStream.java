/*
 * Writes a 7z archive into a RandomAccessFile, which the constructor truncates before writing the
 * signature and skipping the header prefix. Callers repeat putNextEntry, write and closeEntry for
 * each entry and finish with close. Bytes of an entry with data go through a CRC and a 512 KiB
 * pipe to a worker thread running run, which LZMA-encodes or copies them into the file. Bytes
 * written outside such an entry go straight to the file. Directories and empty files are held back
 * until close, which adds them to the database and then writes the database at the end.
 */
package org.welrano.zip7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

import org.welrano.collections.LongList;
import org.welrano.collections.RefList;
import org.welrano.io.IOUtilities;
import org.welrano.io.PipedInputOuputStream;
import org.welrano.io.RandomAccessFileOutputStream;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.util.ClassUtilities;
import org.welrano.zip7.ArchiveDatabase.Compress;

public class Zip7OutputStream extends OutputStream implements Runnable {

	@SuppressWarnings("resource")
	final RandomAccessFile raf;
	private final ArchiveDatabase db;
	private RWArchive zout;
	private Zip7Entry current;
	private PipedInputOuputStream inout;
	private OutputStream out;
	private final RandomAccessFileOutputStream rafOut;
	/**
	 * Non-null only between putNextEntry for an entry with data and its closeEntry; write uses it
	 * to choose between the pipe and the raw file.
	 */
	private CRC crc;

	/**
	 * Held until close, so these entries are added to the database after every entry that carries
	 * data.
	 */
	private final RefList<Zip7Entry> directories = new RefList<Zip7Entry>(Zip7Entry.class);
	private final RefList<Zip7Entry> emptyFiles = new RefList<Zip7Entry>(Zip7Entry.class);
	private final AtomicReference<Thread> worker = new AtomicReference<Thread>();
	/**
	 * Failure recorded by the worker thread; it is reported only in close.
	 */
	private final AtomicReference<Throwable> error = new AtomicReference<Throwable>();

	public Zip7OutputStream(RandomAccessFile raf, Compress compress) throws IOException {
		raf.setLength(0);
		this.raf = raf;
		db = new ArchiveDatabase(compress);
		zout = new RWArchive(raf);
		zout.writeSignature();
		zout.skipPrefixArchiveHeader();
		rafOut = new RandomAccessFileOutputStream(this.raf, true);
	}

	private void checkThread() {
		// Starts the worker on the first data written; the scheduled thread is kept so closeEntry
		// and close can join it.
		if (worker.get() == null)
			worker.set(ExecDomain.THREAD.schedule(this, Exec.ASYNC));
	}

	private void checkStream() {
		if (inout == null) {
			inout = new PipedInputOuputStream(512 * 1024);
			out = inout.getOutputStream();
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (crc != null) {
			checkStream();
			crc.updateByte(b);
			out.write(b);
			checkThread();
		} else {
			raf.write(b);
		}
	}

	@Override
	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		if (crc != null) {
			checkStream();
			crc.update(buf, off, len);
			// A zero-length write sends nothing and starts no worker; otherwise the worker is
			// started once the first byte is in the pipe, before the remaining bytes are pushed.
			if (len > 0) {
				out.write(buf, off, 1);
				checkThread();
				out.write(buf, off + 1, len - 1);
			}
		} else {
			raf.write(buf, off, len);
		}
	}

	public long getPosition() throws IOException {
		return raf.getFilePointer();
	}

	public void seek(long position) throws IOException {
		raf.seek(position);
	}

	public void putNextEntry(Zip7Entry entry) throws IOException {
		if (entry.isDirectory) {
			directories.add(entry);
		} else if (entry.unPackSize == 0) {
			emptyFiles.add(entry);
		} else {
			db.add(entry);
			current = entry;
			if(entry.unPackSize>0) 
				crc = new CRC();
		}

	}

	/**
	 * Adds the entry size to the folder's first unpack size and stores the CRC; for example,
	 * entries of 100 and then 50 bytes in one folder give 150.
	 */
	public void closeEntry() throws IOException {
		if (current != null && current.unPackSize>0) {
			LongList unPackSizes = current.folder.unPackSizes;
			if (unPackSizes.isEmpty()) {
				unPackSizes.add(current.unPackSize);
			} else {
				unPackSizes.set(0, unPackSizes.get(0) + current.unPackSize);
			}
			current.fileCRC = crc.getDigest();
			current.isFileCRCDefined = true;
			crc = null;
			try {
				// With compression, each entry's stream is closed and its worker joined here, so
				// the next entry gets a fresh pipe and worker and counts as one unpack stream.
				// Without compression all entries share one stream, so only the count at index 0
				// grows.
				if (db.mode != Compress.NONE) {
					out.close();
					worker.get().join();
					this.inout = null;
					this.out = null;
					worker.set(null);
					db.numUnPackStreamsVector.add(1);
				} else {
					if (db.numUnPackStreamsVector.isEmpty()) {
						db.numUnPackStreamsVector.add(1);
					} else {
						db.numUnPackStreamsVector.set(0, db.numUnPackStreamsVector.getFirst()+1);
					}
				}
			} catch (Throwable e) {
				throw new IOException(e);
			}
		}
		this.current = null;
	}


	@Override
	public void run() {
		// Without compression the coder comes from the last folder in the database; otherwise it
		// comes from the folder of the current entry.
		AltCoderInfo altCoderInfo = db.mode == Compress.NONE ? db.folders.getLast().coders.getFirst().altCoders.getFirst() : current.folder.coders.getFirst().altCoders.getFirst();
		if (altCoderInfo.methodID.equals(MethodID.k_LZMA)) {
			LZMAEncoder encoder = new LZMAEncoder();
			long[] inSize = new long[1];
			long[] outStreamSize = new long[1];

			encoder.setOutputStream(rafOut);
			try (InputStream inputStream = inout.getInputStream()) {
				encoder.setInStream(inputStream);
				// codeOneBlock returns true when encoding is finished; the size arrays receive the
				// totals, and outStreamSize[0] becomes the packed size.
				while (!encoder.codeOneBlock(inSize, outStreamSize)) {
				}
				{
					ByteArrayOutputStream propStream = new ByteArrayOutputStream();
					encoder.writeCoderProperties(propStream);
					propStream.close();
					altCoderInfo.props = propStream.toByteArray();
				}
				db.packSizes.add(outStreamSize[0]);
				db.packCRCsDefined.add(false);
				db.packCRCs.add(0);
			} catch (Throwable t) {
				error.set(t);
			}
		} else if(altCoderInfo.methodID.equals(MethodID.k_Copy)) {
			try (InputStream inputStream = inout.getInputStream()) {
				long copy = IOUtilities.copy(inputStream, rafOut);
				altCoderInfo.props = ClassUtilities.EMPTY_byteA;
				db.packSizes.add(copy);
				db.packCRCsDefined.add(false);
				db.packCRCs.add(0);
			} catch (Throwable t) {
				error.set(t);
			}finally {
				IOUtilities.closeWithoutException(rafOut);
			}
		}else {
			error.set(new IOException("Can't handle method "+altCoderInfo.methodID));
		}
	}

	@Override
	public void close() throws IOException {
		// Deferred empty files go in before directories.
		for (Zip7Entry entry : emptyFiles)
			db.add(entry);
		for (Zip7Entry zip7Entry : directories) 
			db.add(zip7Entry);
		// Without compression the shared stream is still open here, so closing it ends the
		// worker's input, and the join waits for the last bytes to reach the file.
		if(db.mode == Compress.NONE) {
			if(out!=null)
				out.close();
			if(worker.get()!=null)
				try {
					worker.get().join();
				} catch (InterruptedException e) {
					error.set(e);
				}
		}
		if(error.get()!=null) {
			IOUtilities.closeWithoutException(rafOut);
			IOUtilities.closeWithoutException(raf);
			throw new IOException(error.get());
		}
		// Everything written after the header area counts as packed data; its length is the offset
		// at which the database header is written.
		long dataSize = getPosition()-db.archiveInfo.startPositionAfterHeader;
		db.archiveInfo.nextHeaderOffset = dataSize;
		zout.writeDatabase(db);
		IOUtilities.closeWithoutException(rafOut);
		raf.close();
	}

	@Override
	public String toString() {
		return "LZMA"+(current==null?"":": "+current.name);
	}
}
