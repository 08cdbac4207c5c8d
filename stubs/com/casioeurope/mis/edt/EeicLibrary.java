/*
 * Stand-in for the Casio EEIC library: the power of the extension port and its serial device.
 * The open serial device carries bytes to and from the reader stand-in plugged in under
 * SerialDevice.PORT_NAME (standin.ReaderStandIn.plugIn).
 */
package com.casioeurope.mis.edt;

import com.casioeurope.mis.edt.type.LibraryCallback;

import standin.ReaderStandIn;

public class EeicLibrary {

	private static volatile boolean power = false;

	/** The library is always ready: the callback is called at once. */
	public static void onLibraryReady(LibraryCallback callback) {
		callback.onLibraryReady();
	}

	public static boolean isPowerOn() {
		return power;
	}

	/** Switching the power off also closes the serial device. */
	public static boolean setPower(boolean on) {
		power = on;
		if (!on) {
			SerialDevice.close();
		}
		return true;
	}

	public static class SerialDevice {

		/** The port name a reader stand-in is plugged in under to be reached through this device. */
		public static final String PORT_NAME = "eeic-serial";

		private static ReaderStandIn.Session session;

		/**
		 * @return false when the power is off or no reader is plugged in under PORT_NAME
		 */
		public static synchronized boolean open(int baudRate, boolean flowControl, int dataBits, int parity, int stopBits) {
			close();
			ReaderStandIn reader = ReaderStandIn.pluggedIn(PORT_NAME);
			if (!power || reader == null) {
				return false;
			}
			session = reader.open();
			return true;
		}

		public static synchronized void close() {
			if (session != null) {
				session.close();
				session = null;
			}
		}

		/**
		 * @return the count read, 0 when nothing came within a few milliseconds
		 */
		public static int read(byte[] buffer, int length) {
			for (int i = 0; i < 10; i++) {
				synchronized (SerialDevice.class) {
					if (session != null && session.available() > 0) {
						return session.read(buffer, 0, Math.min(length, buffer.length));
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			}
			return 0;
		}

		public static synchronized boolean write(byte[] buffer) {
			if (session == null || !session.isOpen()) {
				return false;
			}
			session.write(buffer);
			return true;
		}
	}
}
