/*
 * Provides an InputStream whose bytes are pushed in by a producer through add() and pulled out by
 * a reader that blocks until data arrives or the body is ended. Written chunks pile up in a
 * ByteArrayOutputStream, which is also the lock and wait/notify monitor. Reads drain a separate
 * read buffer that is refilled from those pending bytes once used up. closeStream() ends the body,
 * so reads return -1 after draining, while close() also makes reads, available() and reset()
 * throw.
 */
package com.dorberia.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequestStreamingBody extends InputStream {
	private boolean mBodyClosed = false;
	private boolean mClosed = false;

	private int mReadBufferOffset = 0;
	/**
	 * Starts empty with offset equal to length, so the first transfer() refills it.
	 */
	private byte[] mReadBuffer = new byte[0];

	/**
	 * Holds written but not yet transferred bytes.
	 */
	private ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

	HttpRequestStreamingBody() {
		super();
	}

	// Moves pending written data into the read buffer once the read buffer is used up.
	private void transfer() {
		if (mReadBufferOffset == mReadBuffer.length) {
			mReadBufferOffset = 0;

			synchronized (mByteArrayOutputStream) {
				mReadBuffer = mByteArrayOutputStream.toByteArray();
				mByteArrayOutputStream.reset();
			}
		}
	}

	private void checkClosed(String pMethod) throws IOException {
		if (mClosed) {
			throw new IOException(pMethod + " called after close");
		}
	}

	/**
	 * Returns false only when the body has ended and no bytes remain; otherwise it waits until
	 * add() or closeStream() notifies, then makes sure the read buffer has unread bytes.
	 */
	private boolean dataIsAvailable() throws IOException {
		boolean lDataIsAvailable = true;

		synchronized (mByteArrayOutputStream) {
			if (available() > 0) {
				transfer();
			} else if (mBodyClosed) {
				lDataIsAvailable = false;
			} else {
				while (mByteArrayOutputStream.size() == 0 && !mBodyClosed) {
					try {
						mByteArrayOutputStream.wait();
					} catch (InterruptedException e) {
						// Interrupts are swallowed and waiting resumes.
						continue;
					}
				}

				if (mByteArrayOutputStream.size() == 0) {
					lDataIsAvailable = false;
				} else {
					transfer();
				}
			}
		}

		return lDataIsAvailable;
	}

	public void closeStream() {
		if (!mClosed) {
			synchronized (mByteArrayOutputStream) {
				mBodyClosed = true;
				mByteArrayOutputStream.notifyAll();
			}
		}
	}

	/**
	 * Empty chunks, or any chunk after close(), return false without waking readers.
	 */
	public boolean add(byte pChunk[]) {
		boolean lSuccess = false;
		if (!mClosed && pChunk.length != 0) {
			synchronized (mByteArrayOutputStream) {
				try {
					mByteArrayOutputStream.write(pChunk);
				} catch (IOException e) {
					Log.OMG(e);
					return lSuccess;

				}
				mByteArrayOutputStream.notifyAll();
				lSuccess = true;
			}
		}
		return lSuccess;
	}


	@Override
	public int available() throws IOException {
		checkClosed("available");
		synchronized (mByteArrayOutputStream) {
			// For example, buffer length 10 at offset 4 with 3 pending bytes gives 9.
			return mReadBuffer.length - mReadBufferOffset + mByteArrayOutputStream.size();
		}
	}

	@Override
	public void close() {
		// Ends the body first, so a reader blocked in dataIsAvailable() wakes up.
		closeStream();
		mClosed = true;
	}

	@Override
	public int read() throws IOException {
		checkClosed("read");

		int lByte = -1;
		if (dataIsAvailable()) {
			lByte = mReadBuffer[mReadBufferOffset] & 0xFF;
			mReadBufferOffset += 1;
		}
		return lByte;
	}

	@Override
	public int read(byte pBytes[], int pOffset, int pLength) throws IndexOutOfBoundsException, IOException {
		int lRetval = -1;

		if (pOffset < 0 || pLength < 0 || pOffset + pLength > pBytes.length) {
			throw new IndexOutOfBoundsException("byteOffset / byteCount / buffer.length issues");
		}

		checkClosed("read");

		if (pLength == 0) {
			return 0;
		}

		if (dataIsAvailable()) {
			int lBytesRemaining = mReadBuffer.length - mReadBufferOffset;
			lRetval = Math.min(lBytesRemaining, pLength);

			System.arraycopy(mReadBuffer, mReadBufferOffset, pBytes, pOffset, lRetval);
			mReadBufferOffset += lRetval;

			// Asking for 8 with 5 left copies 5, then recurses for 3, which may block; a -1 from
			// it still returns 5.
			if (pLength > lRetval) {
				int lMoreRead = read(pBytes, pOffset + lRetval, pLength - lRetval);
				if (lMoreRead != -1) {
					lRetval += lMoreRead;
				}
			}
		}
		return lRetval;
	}

	@Override
	public synchronized void reset() throws IOException {
		checkClosed("reset");
		mReadBufferOffset = 0;
		// Discards unread and pending bytes instead of returning to a mark.
		mReadBuffer = new byte[0];
		synchronized (mByteArrayOutputStream) {
			mByteArrayOutputStream.reset();
		}
	}
}
