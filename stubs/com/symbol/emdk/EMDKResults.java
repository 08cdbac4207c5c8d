/*
 * Stand-in for the Symbol EMDK: the result of an EMDK call.
 */
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE {
		SUCCESS, CHECK_XML, FAILURE
	}

	public STATUS_CODE statusCode;

	private final String statusString;

	EMDKResults(STATUS_CODE statusCode, String statusString) {
		this.statusCode = statusCode;
		this.statusString = statusString;
	}

	/** For CHECK_XML the result XML of the profile, else a short text. */
	public String getStatusString() {
		return statusString;
	}
}
