package de.renrator.interfaces;

import de.renrator.exceptions.CommunicationPortBusyException;

/**
 * A connection to a reader as the library functions use it.
 */
public interface CommunicationInterface {

	boolean isConnected();

	boolean isConnecting();

	byte[] sendAndReceive(byte[] data, boolean incSeqNum, boolean useCRC, int timeout) throws CommunicationPortBusyException;
}
