package de.renrator.functions;

import android.content.Context;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The RFID reader's tag functions over one connection of the given port type. Identify uses the
 * current interface type, protocol type and system mask; read and write use the current page.
 */
public class RFIDFunctions {

	private final AND_CommHandler commHandler;
	private int interfaceType;
	private int protocolType;
	private String portName;
	private int page = 0;
	private int systemMask = 0;

	public RFIDFunctions(Context context, int portType) {
		commHandler = new AND_CommHandler(context, portType);
	}

	/**
	 * Starts connecting to the port name; isConnecting tells while that runs.
	 */
	public void initialize() throws MssException {
		commHandler.connect(portName);
	}

	public void terminate() {
		commHandler.disconnect();
	}

	public boolean isConnected() {
		return commHandler.isConnected();
	}

	public boolean isConnecting() {
		return commHandler.isConnecting();
	}

	public AND_CommHandler getCommunicationHandle() {
		return commHandler;
	}

	public int getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(int interfaceType) {
		this.interfaceType = interfaceType;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getPortType() {
		return commHandler.getPortType();
	}

	public int getTimeout() {
		return commHandler.getTimeout();
	}

	public void setTimeout(int timeout) {
		commHandler.setTimeout(timeout);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSystemMask() {
		return systemMask;
	}

	public void setSystemMask(int systemMask) {
		this.systemMask = systemMask;
	}

	/**
	 * @return the ID of the first tag in the field that matches the interface type, protocol type
	 * and system mask, or null when there is none
	 */
	public byte[] identify() throws MssException {
		byte[] data = sendCommand(0x10, new byte[] {
				(byte) (interfaceType >> 8), (byte) interfaceType,
				(byte) (protocolType >> 8), (byte) protocolType,
				(byte) (systemMask >> 24), (byte) (systemMask >> 16), (byte) (systemMask >> 8), (byte) systemMask });
		if (data == null || data.length < 1) {
			return null;
		}
		return Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xFF));
	}

	/**
	 * @return the bytes, or null when the tag is not in the field or the range is refused
	 */
	public byte[] readBytes(byte[] id, int address, int count) throws MssException {
		return readBytes(id, page, address, count);
	}

	/**
	 * With verify, the bytes are read back and compared after writing.
	 *
	 * @return false when the tag is not in the field or the write is refused
	 */
	public boolean writeBytes(byte[] id, int address, byte[] data, boolean verify) throws MssException {
		ByteArrayOutputStream request = tagRequest(id, page, address, data.length);
		request.write(data, 0, data.length);
		if (sendCommand(0x13, request.toByteArray()) == null) {
			return false;
		}
		return !verify || Arrays.equals(data, readBytes(id, address, data.length));
	}

	/**
	 * @return the reader's ID and hardware information, or null on any failure
	 */
	public ReaderIDInfo readReaderID() {
		try {
			return Reader_v4.getReaderInformation(commHandler);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Identifies a tag and reads the TELID sensor record from the given page.
	 *
	 * @return the decoded record, or null when no tag is found or the record cannot be read
	 */
	public TELIDSensorInfo getSensorData(int page) throws MssException {
		byte[] id = identify();
		if (id == null) {
			return null;
		}
		byte[] header = readBytes(id, page, 0, 6);
		if (header == null) {
			return null;
		}
		byte[] record = readBytes(id, page, 0, 6 + 3 * (header[5] & 0xFF));
		return (record != null) ? new TELIDSensorInfo(record) : null;
	}

	private byte[] readBytes(byte[] id, int page, int address, int count) throws MssException {
		return sendCommand(0x12, tagRequest(id, page, address, count).toByteArray());
	}

	/**
	 * While the reader checks that run in the background hold the port, waits for it, up to the
	 * timeout.
	 */
	private byte[] sendCommand(int cmd, byte[] data) throws MssException {
		long start = System.currentTimeMillis();
		while (true) {
			try {
				return ProtocolFunctions.sendCommand(commHandler, cmd, data);
			} catch (CommunicationPortBusyException busy) {
				if (System.currentTimeMillis() - start > commHandler.getTimeout()) {
					throw busy;
				}
			}
		}
	}

	/**
	 * ID length, ID, page, address (2), count: the start of read and write requests.
	 */
	private static ByteArrayOutputStream tagRequest(byte[] id, int page, int address, int count) {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(id.length);
		request.write(id, 0, id.length);
		request.write(page);
		request.write(address >> 8);
		request.write(address);
		request.write(count);
		return request;
	}
}
