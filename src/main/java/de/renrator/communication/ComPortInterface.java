package de.renrator.communication;

import de.renrator.exceptions.MssException;

/**
 * One physical port type. connect starts the connection in the background and calls
 * ComPortConnectedCallback.connectCompleted once bytes can be read and written; isConnected is
 * true while that connect attempt runs.
 */
public interface ComPortInterface {

	interface ComPortConnectedCallback {
		void connectCompleted();
	}

	void connect(String address) throws MssException;

	void disconnect();

	boolean isConnected();

	boolean isDtrCleared();

	void clearDtr();

	void setDtr();

	boolean isRtsSet();

	void clearRts();

	void setRts();

	boolean isDsrSet();

	int getBaudrate();

	void setBaudrate(int baudrate);

	int getAvailable();

	void clearInput();

	byte[] read(int count);

	boolean write(byte[] buffer);

	default boolean isBluetooth() {
		return false;
	}
}
