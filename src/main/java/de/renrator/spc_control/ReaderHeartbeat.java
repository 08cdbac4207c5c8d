package de.renrator.spc_control;

/**
 * A heartbeat notification: the reader's ID and its battery status.
 */
public class ReaderHeartbeat {

	public enum BatteryStatus { OK, LOW, EMPTY, UNKNOWN }

	private final int readerID;
	private final BatteryStatus batStatus;

	/**
	 * statusByte: 0 ok, 1 low, 2 empty; any other value is UNKNOWN.
	 */
	public ReaderHeartbeat(int readerID, int statusByte) {
		this.readerID = readerID;
		BatteryStatus[] values = BatteryStatus.values();
		this.batStatus = (statusByte >= 0 && statusByte < 3) ? values[statusByte] : BatteryStatus.UNKNOWN;
	}

	public int getReaderID() {
		return readerID;
	}

	public BatteryStatus getBatStatus() {
		return batStatus;
	}
}
