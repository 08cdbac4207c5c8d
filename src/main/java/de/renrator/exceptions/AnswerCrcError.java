package de.renrator.exceptions;

/**
 * A complete answer frame whose CRC does not match its bytes.
 */
public class AnswerCrcError extends MssException {

	public AnswerCrcError() {
		super("Answer CRC error");
	}
}
