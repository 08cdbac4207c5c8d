package de.renrator.utils;

import java.util.Arrays;

public class HelperFunctions
{
	/**
	 * @return the first length bytes of data
	 */
	public static byte[] getSubArray(byte[] data, int length)
	{
		return Arrays.copyOf(data, length);
	}

	/**
	 * Uppercase hex, bytes separated by one space: {0x0A, 0xFF} gives "0A FF".
	 */
	public static String bytesToHexStr(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : data)
		{
			if(sb.length() > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Whitespace is ignored: "0A FF" and "0AFF" both give {0x0A, 0xFF}. Throws
	 * IllegalArgumentException for an odd count of digits or a character that is no hex digit.
	 */
	public static byte[] hexStrToBytes(String hex)
	{
		String digits = hex.replaceAll("\\s", "");
		if(digits.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits");

		byte[] result = new byte[digits.length() / 2];
		for(int i = 0; i < result.length; i++)
		{
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			if(high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hex string: " + hex);
			result[i] = (byte)((high << 4) | low);
		}
		return result;
	}
}
