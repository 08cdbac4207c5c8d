package de.renrator.utils;

public class GlobalParameters
{
	/**
	 * Baud rate the serial ports open with.
	 */
	public static int mBaudrate = 57600;
}
