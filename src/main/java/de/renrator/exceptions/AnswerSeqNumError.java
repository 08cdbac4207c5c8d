package de.renrator.exceptions;

/**
 * A complete answer frame whose sequence number is not the one last sent.
 */
public class AnswerSeqNumError extends MssException {

	public AnswerSeqNumError() {
		super("Answer sequence number error");
	}
}
