package de.renrator.exceptions;

/**
 * Base of the library's checked exceptions: a reader command that failed or got no answer.
 */
public class MssException extends Exception {

	public MssException(String message) {
		super(message);
	}
}
