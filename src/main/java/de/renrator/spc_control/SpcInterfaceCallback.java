package de.renrator.spc_control;

/**
 * Receives what a script-running reader sends; called on SpcInterfaceControl's receive thread.
 */
public interface SpcInterfaceCallback {

	void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat);

	void spcRawDataReceived(RawDataReceived dataReceived);
}
