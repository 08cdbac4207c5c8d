package de.renrator.spc_control;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.protocols.ProtocolFunctions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Connection to a script-running (SPC) reader. With the protocol, requests go out as 0x20 frames
 * and data comes back as 0x81 frames. Without it, requests go out as raw bytes and data comes back
 * as raw text between the data prefix and suffix; heartbeats are 0x80 frames in both modes. While
 * the port is open a receive thread polls the port and calls the callback.
 */
public class SpcInterfaceControl {

	private static final int CMD_SPC_REQUEST = 0x20;
	private static final int CMD_HEARTBEAT = 0x80;
	private static final int CMD_DATA = 0x81;
	/**
	 * Each poll holds the port for at most this long (the receive itself runs 50 ms less), and the
	 * receive thread pauses as long between polls, so other requests such as the EEPROM read,
	 * whose tries are 20 ms apart, get the port in between.
	 */
	private static final int RECEIVE_TIMEOUT_MS = 100;
	private static final int POLL_PAUSE_MS = 50;
	private static final int SEND_TIMEOUT_MS = 2000;

	private final AND_CommHandler commHandler;
	private final SpcInterfaceCallback callback;
	private final String portName;
	private final boolean useProtocol;
	private String dataPrefix = "";
	private String dataSuffix = "";
	private ReceiveThread receiveThread;
	/**
	 * Raw data carries no reader ID, so it gets the one of the last heartbeat.
	 */
	private int lastReaderID = 0;
	private byte[] pendingBytes = new byte[0];
	private String pendingText = "";

	public SpcInterfaceControl(Context context, SpcInterfaceCallback callback, int portType, String portName, boolean useProtocol) {
		this.callback = callback;
		this.portName = portName;
		this.useProtocol = useProtocol;
		commHandler = new AND_CommHandler(context, portType);
		commHandler.setDisableProtocolCheck(!useProtocol);
		commHandler.setTimeout(RECEIVE_TIMEOUT_MS);
	}

	public void openCommunicationPort() throws MssException {
		commHandler.connect(portName);
		if (receiveThread != null) {
			receiveThread.cancel();
		}
		pendingBytes = new byte[0];
		pendingText = "";
		receiveThread = new ReceiveThread();
		receiveThread.start();
	}

	public void closeCommunicationPort() {
		if (receiveThread != null) {
			receiveThread.cancel();
			receiveThread = null;
		}
		commHandler.disconnect();
	}

	public boolean getIsCommunicationPortOpen() {
		return commHandler.isConnected();
	}

	public boolean getIsCommunicationPortOpening() {
		return commHandler.isConnecting();
	}

	public AND_CommHandler getCommunicationHandle() {
		return commHandler;
	}

	public void setDataPrefix(String prefix) {
		dataPrefix = prefix;
	}

	public void setDataSuffix(String suffix) {
		dataSuffix = suffix;
	}

	public void sendSpcRequest(String request) throws MssException {
		sendSpcRequest(request.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Retries while the port is busy with a poll, for up to 2 s.
	 *
	 * @throws MssException when the port is not open or stays busy
	 */
	public void sendSpcRequest(byte[] request) throws MssException {
		byte[] payload = useProtocol ? ProtocolFunctions.getCmd(CMD_SPC_REQUEST, request) : request;
		long start = System.currentTimeMillis();
		while (commHandler.isConnected()) {
			try {
				commHandler.sendOnly(payload, useProtocol);
				return;
			} catch (CommunicationPortBusyException e) {
				if (System.currentTimeMillis() - start > SEND_TIMEOUT_MS) {
					break;
				}
			}
		}
		throw new MssException("SPC request not sent");
	}

	/**
	 * CMD and DATA of one frame: a heartbeat (reader ID, battery status) or a data item (reader
	 * ID, text). Anything else, such as the answer to a 0x20 request, is ignored.
	 */
	void handleFrame(byte[] frame) {
		if (frame.length >= 5) {
			int readerID = ByteBuffer.wrap(frame, 1, 4).getInt();
			if ((frame[0] & 0xFF) == CMD_HEARTBEAT && frame.length >= 6) {
				lastReaderID = readerID;
				callback.spcReaderHeartbeatReceived(new ReaderHeartbeat(readerID, frame[5] & 0xFF));
			} else if ((frame[0] & 0xFF) == CMD_DATA) {
				callback.spcRawDataReceived(new RawDataReceived(readerID, new String(frame, 5, frame.length - 5, StandardCharsets.US_ASCII)));
			}
		}
	}

	/**
	 * Raw mode: picks heartbeat frames (SOF, valid length, good CRC) out of the bytes, keeps an
	 * incomplete frame for the next call, and splits the rest into data items at the suffix
	 * (without a suffix, each call's text is one item), dropping everything up to the prefix. A
	 * call with no bytes (a poll that brought nothing) takes a kept frame start as text.
	 */
	void handleRaw(byte[] received) {
		boolean stalled = received.length == 0;
		byte[] buffer = Arrays.copyOf(pendingBytes, pendingBytes.length + received.length);
		System.arraycopy(received, 0, buffer, pendingBytes.length, received.length);
		pendingBytes = new byte[0];

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int i = 0;
		while (i < buffer.length) {
			if (buffer[i] == ProtocolFunctions.SOF) {
				byte[] rest = Arrays.copyOfRange(buffer, i, buffer.length);
				int frameLength = ProtocolFunctions.getAnswerLength(rest, rest.length, false);
				if (rest.length < 4 || rest.length < frameLength) {
					if (!stalled || i > 0) {
						pendingBytes = rest;
						break;
					}
				} else if (frameLength > 0) {
					try {
						handleFrame(ProtocolFunctions.getAnswerBytes(rest, rest.length, false, true));
						i += frameLength;
						continue;
					} catch (MssException notAFrame) {
						InternalDev.devLog(notAFrame);
					}
				}
			}
			text.write(buffer[i]);
			i++;
		}

		pendingText += new String(text.toByteArray(), StandardCharsets.US_ASCII);
		if (dataSuffix.isEmpty()) {
			if (!pendingText.isEmpty()) {
				dataItemReceived(pendingText);
			}
			pendingText = "";
		} else {
			int end;
			while ((end = pendingText.indexOf(dataSuffix)) >= 0) {
				dataItemReceived(pendingText.substring(0, end));
				pendingText = pendingText.substring(end + dataSuffix.length());
			}
		}
	}

	private void dataItemReceived(String item) {
		int start = dataPrefix.isEmpty() ? -1 : item.indexOf(dataPrefix);
		if (start >= 0) {
			item = item.substring(start + dataPrefix.length());
		}
		callback.spcRawDataReceived(new RawDataReceived(lastReaderID, item));
	}

	private final class ReceiveThread extends Thread {

		private volatile boolean loop = true;

		@Override
		public void run() {
			while (loop) {
				if (commHandler.isConnected()) {
					try {
						byte[] received = commHandler.receiveOnly(false);
						if (received != null && received.length > 0 && loop) {
							if (useProtocol) {
								handleFrame(received);
							} else {
								handleRaw(received);
							}
						} else if (!useProtocol && pendingBytes.length > 0) {
							handleRaw(new byte[0]);
						}
					} catch (CommunicationPortBusyException e) {
						InternalDev.devLog(e);
					}
				}
				try {
					Thread.sleep(POLL_PAUSE_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		void cancel() {
			loop = false;
		}
	}
}
