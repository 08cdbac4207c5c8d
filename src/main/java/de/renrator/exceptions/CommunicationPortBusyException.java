package de.renrator.exceptions;

/**
 * The port's worker is still handling another request; the caller may retry.
 */
public class CommunicationPortBusyException extends MssException {

	public CommunicationPortBusyException() {
		super("Communication port busy");
	}
}
