/*
 * Runs a serial port through the EeicLibrary serial device. connect starts a SerialConnectThread,
 * which waits for the library's ready callback, powers the device, turns NFC off and opens the
 * port. It then starts a SerialReadThread and calls the connected callback. The read thread polls
 * one byte at a time into a growable buffer under a lock, and getAvailable, read and clearInput
 * drain that buffer. Both threads poll the shared volatile disconnectRequested flag set by
 * disconnect. disconnect also closes the device, powers it off and turns NFC back on if it was on
 * at construction. DTR, RTS and DSR calls do nothing and return fixed answers, and the baud rate
 * lives in GlobalParameters, where it is read at the next connect.
 */
package de.renrator.communication;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.casioeurope.mis.edt.EDTLibrary;
import com.casioeurope.mis.edt.EeicLibrary;
import com.casioeurope.mis.edt.type.LibraryCallback;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

@SuppressWarnings("deprecation")
class SerialComPort implements ComPortInterface {

	private volatile boolean connected = false;
	/**
	 * Written by disconnect and connect on the caller's thread and read in both worker loops;
	 * volatile makes the change visible to them.
	 */
	private volatile boolean disconnectRequested = false;

	private final ComPortConnectedCallback connectedCallback;

	private SerialConnectThread connectThread;

	/**
	 * Replaced by the connect thread after each open. A running read thread ends its loop once
	 * this no longer points to itself.
	 */
	private volatile SerialReadThread readThread;

	/**
	 * Captured once in the constructor. If reading the NFC state fails it stays false, and close
	 * paths then leave NFC off.
	 */
	private boolean nfcWasEnabled = false;

	public SerialComPort(Context context, ComPortConnectedCallback callback) {

		if (context != null) {
			try {
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
				if (nfcAdapter != null) {
					nfcWasEnabled = nfcAdapter.isEnabled();
				}
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
		}
		connectedCallback = callback;
	}

	@Override
	public final void connect(String devicePath) throws MssException {
		connected = true;
		if (connectThread != null) {
			SerialConnectThread.cancel();
			connectThread = null;
		}
		// Cleared before the new thread starts, because run returns at once if the flag is still
		// set from an earlier disconnect.
		disconnectRequested = false;
		connectThread = new SerialConnectThread();
		connectThread.start();
	}

	@Override
	public final void disconnect() {
		InternalDev.devLog("Disconnect");
		// Set before closing the device so the read loop and any connect thread still waiting for
		// the library stop.
		disconnectRequested = true;
		if (connectThread != null) {
			InternalDev.devLog("ConnectThread != null");
			SerialConnectThread.cancel();
		}
		try {
			EeicLibrary.SerialDevice.close();
			EeicLibrary.setPower(false);
			if (nfcWasEnabled) {
				EDTLibrary.enableNfc(true);
			}
			InternalDev.devLog("ComPort_ITG600. Disconnect: SerialComm Closed");
		} catch (Exception ex) {
			InternalDev.devLog(ex);
		}
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}

	@Override
	public final boolean isDtrCleared() {
		return true;
	}

	@Override
	public final void clearDtr() { }

	@Override
	public final void setDtr() { }

	@Override
	public final boolean isRtsSet() {
		return false;
	}

	@Override
	public final void clearRts() { }

	@Override
	public final void setRts() { }

	@Override
	public final boolean isDsrSet() {
		return false;
	}

	@Override
	public final int getBaudrate() {
		return GlobalParameters.mBaudrate;
	}

	@Override
	public final void setBaudrate(int baudrate) {
		GlobalParameters.mBaudrate = baudrate;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final int getAvailable() {
		// Returns 0 until the first successful connect has created a read thread.
		if (readThread != null) {
			return readThread.getCount();
		}
		return 0;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void clearInput() {
		readThread.clear();
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final byte[] read(int count) {
		byte[] buffer;
		// The request is clipped to what is buffered. For example, read(10) with 3 bytes buffered
		// returns 3 bytes, and with none buffered it returns an empty array.
		int bytesAvailable = getAvailable();
		if (count > bytesAvailable) {
			count = bytesAvailable;
		}

		try {
			if (count > 0) {
				buffer = new byte[count];
				for (int i=0; i<count; i++) {
					// Each readByte takes the head byte and shifts the rest left, so the bytes
					// come back in arrival order.
					buffer[i] = readThread.readByte();
				}
				return buffer;
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}

		return new byte[0]; //Empty Array
	}

	@Override
	public final boolean write(byte[] buffer) {
		// A null or empty buffer returns false without touching the device, and library exceptions
		// are logged and also give false.
		if ((buffer != null) && (buffer.length > 0)) {
			try {
				return EeicLibrary.SerialDevice.write(buffer);
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
		}
		return false;
	}

	final class SerialReadThread extends Thread {

		/**
		 * Starts at 4096 bytes and grows one element at a time when full. It never shrinks, so
		 * clear only resets count.
		 */
		private byte[] buffer = new byte[4096];

		private final Object lock = new Object();

		/**
		 * Number of valid bytes at the front of buffer.
		 */
		private volatile int count;

		private SerialReadThread() {
			super();
		}

		@Override
		@SuppressWarnings("synthetic-access")
		public final void run() {

			final int maxBlockSize = 1;
			byte[] readBuffer = new byte[maxBlockSize];
			int readCount;
			boolean first = true;

			// Read exceptions are logged and polling continues. Only disconnectRequested, or a
			// newer read thread after a reconnect, ends the loop.
			while (!disconnectRequested && readThread == this) {
				try {
					readCount = EeicLibrary.SerialDevice.read(readBuffer, maxBlockSize);
					if (readCount > 0) {
						// A zero as the very first received byte is discarded
						if ((!first) || (readBuffer[0] != 0)) {
							synchronized (lock) {
								final int arrayLength = buffer.length;
								// Growth example: with count 4096 and length 4096, a new 4097-byte
								// array holds the old bytes plus the new one.
								if (arrayLength < count+1) {
									byte[] newArr = new byte[count+1];
									System.arraycopy(buffer, 0, newArr, 0, count);
									buffer = newArr;
								}
								buffer[count] = readBuffer[0];
								count++;
							}
						}
						first = false;
					}
				} catch (Exception ex) {
					InternalDev.devLog(ex);
				}
			}
		}

		final int getCount() {
			return count;
		}

		/**
		 * Callers must ensure count is positive; read does this by clipping to getAvailable. Each
		 * call moves the remaining count bytes down by one.
		 */
		final byte readByte() {
			synchronized (lock) {
				byte b = buffer[0];
				count--;
				System.arraycopy(buffer, 1, buffer, 0, count);
				return b;
			}
		}

		/**
		 * The count is reset under the lock. Old bytes stay in the array and are overwritten by new
		 * data.
		 */
		public final void clear() {
			synchronized (lock) {
				count = 0;
			}
		}
	}

	final class SerialConnectThread extends Thread {

		private LibraryCallback libraryCallback;

		/**
		 * Set by the library callback; run polls it every 50 ms.
		 */
		boolean ready;

		private SerialConnectThread() {
			super();
			ready = false;
			libraryCallback = new LibraryCallback() {
				@Override
				public final void onLibraryReady() throws UnsupportedOperationException {
					ready = true;
					InternalDev.devLog("ConnectThread. EeicLibrary ready");
				}
			};
		}

		@Override
		public final void run() {
			if (disconnectRequested) {
				InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
				return;
			}

			try {
				EeicLibrary.onLibraryReady(libraryCallback);
				InternalDev.devLog("ConnectThread. Waiting for EeicLibrary");

				// Ends when the library reports ready or when a disconnect is requested while
				// waiting.
				while (!ready) {
					Thread.sleep(50);
					if (disconnectRequested) break;
				}

				if (disconnectRequested) {
					InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
					return;
				}

				// Unsupported baud rates fall back to 57600
				int baud;
				// For example, a stored 4800 opens the port at 57600.
				switch (GlobalParameters.mBaudrate) {
				case 9600:
					baud = 9600;
					break;
				case 19200:
					baud = 19200;
					break;
				case 38400:
					baud = 38400;
					break;
				case 115200:
					baud = 115200;
					break;
				case 57600:
				default:
					baud = 57600;
					break;
				}

				// setPower is repeated until isPowerOn reports true.
				while (!EeicLibrary.isPowerOn()) {
					EeicLibrary.setPower(true);
				}
				EDTLibrary.enableNfc(false);
				EeicLibrary.SerialDevice.open(baud, false, 8, 0, 0);

				// A disconnect that arrived while the port was opening is honoured here by undoing
				// the open, power and NFC changes.
				if (disconnectRequested) {
					try {
						EeicLibrary.SerialDevice.close();
						EeicLibrary.setPower(false);
						if (nfcWasEnabled) {
							EDTLibrary.enableNfc(true);
						}
						InternalDev.devLog("ConnectThread. Disconnect: SerialComm Closed in run");
					} catch (Exception ex) {
						InternalDev.devLog(ex);
					}
				} else {
					// The read thread is only created after a successful open with no pending
					// disconnect.
					readThread = new SerialReadThread();
					readThread.start();

					if (connectedCallback != null) {
						connectedCallback.connectCompleted();
					}
					InternalDev.devLog("ConnectThread. Callback called");
				}
			} catch (Exception ex) {
				InternalDev.devLog("Exception opening port!");
				InternalDev.devLog(ex);
			}
			connected = false;
			InternalDev.devLog("ConnectThread. COMPLETED");
		}

		static void cancel() {
			InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
			InternalDev.devLog("Cancel in ConnectThread without Exception");
		}
	}


}
