package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Serial port of the Cone handheld: the serial device whose path is the port name, opened with
 * plain file streams. The device keeps the line settings it has.
 */
class ConeComPort extends StreamComPort {

	public ConeComPort(Context context, ComPortConnectedCallback callback) {
		super(callback);
	}

	@Override
	public final void connect(String devicePath) throws MssException {
		if (devicePath == null || !new File(devicePath).exists()) {
			throw new MssException("Serial device not found: " + devicePath);
		}
		// True while the connect thread runs, as on the other ports.
		connected = true;
		disconnectRequested = false;
		new ConeConnectThread(devicePath).start();
	}

	@Override
	public final void disconnect() {
		closeStreams();
	}

	final class ConeConnectThread extends Thread {

		private final String devicePath;

		ConeConnectThread(String devicePath) {
			this.devicePath = devicePath;
		}

		@Override
		public final void run() {
			try {
				FileInputStream in = new FileInputStream(devicePath);
				FileOutputStream out = new FileOutputStream(devicePath);
				if (disconnectRequested) {
					in.close();
					out.close();
				} else {
					streamsOpened(in, out);
				}
			} catch (Exception e) {
				InternalDev.devLog("Exception opening serial device!");
				InternalDev.devLog(e);
			}
			connected = false;
		}
	}
}
