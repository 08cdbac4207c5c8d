package de.renrator.communication;

import de.renrator.InternalDev;
import de.renrator.utils.GlobalParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Common part of the ports that carry bytes over a pair of streams once connected. The DTR, RTS
 * and DSR methods have no effect on these ports; the baud rate is only stored.
 */
abstract class StreamComPort implements ComPortInterface {

	protected volatile boolean connected = false;
	protected volatile boolean disconnectRequested = false;

	protected final ComPortConnectedCallback connectedCallback;

	private volatile InputStream inputStream;
	private volatile OutputStream outputStream;

	StreamComPort(ComPortConnectedCallback callback) {
		connectedCallback = callback;
	}

	/**
	 * Called by the connect thread once the link is up: publishes the streams, then reports the
	 * connection complete.
	 */
	protected final void streamsOpened(InputStream in, OutputStream out) {
		inputStream = in;
		outputStream = out;
		if (connectedCallback != null) {
			connectedCallback.connectCompleted();
		}
	}

	/**
	 * Stops the connect thread from publishing and closes the streams.
	 */
	protected final void closeStreams() {
		disconnectRequested = true;
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		inputStream = null;
		outputStream = null;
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
	public final int getAvailable() {
		try {
			InputStream in = inputStream;
			if (in != null) {
				return in.available();
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		return 0;
	}

	@Override
	public final void clearInput() {
		int available = getAvailable();
		while (available > 0) {
			read(available);
			available = getAvailable();
		}
	}

	/**
	 * count is clamped to the bytes available, so this never blocks.
	 */
	@Override
	public final byte[] read(int count) {
		int available = getAvailable();
		if (count > available) {
			count = available;
		}
		try {
			if (count > 0) {
				byte[] buffer = new byte[count];
				int readCount = inputStream.read(buffer, 0, count);
				return Arrays.copyOf(buffer, Math.max(readCount, 0));
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		return new byte[0];
	}

	@Override
	public final boolean write(byte[] buffer) {
		OutputStream out = outputStream;
		if ((buffer != null) && (buffer.length > 0) && (out != null)) {
			try {
				out.write(buffer);
				out.flush();
				return true;
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
		}
		return false;
	}
}
