package de.renrator.spc_control;

/**
 * One data item sent by the reader's script.
 */
public class RawDataReceived {

	private final int readerID;
	private final String dataReceived;

	public RawDataReceived(int readerID, String dataReceived) {
		this.readerID = readerID;
		this.dataReceived = dataReceived;
	}

	public int getReaderID() {
		return readerID;
	}

	public String getDataReceived() {
		return dataReceived;
	}
}
