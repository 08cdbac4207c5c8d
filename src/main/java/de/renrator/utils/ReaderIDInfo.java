package de.renrator.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The answer to the reader information command: the reader ID (4 bytes, big-endian), then the
 * hardware record.
 */
public class ReaderIDInfo
{
	private final byte[] bytes;
	private final HardwareInfo hwInformation;

	public ReaderIDInfo(byte[] answerData)
	{
		if(answerData.length < 4)
			throw new IllegalArgumentException("Not enough bytes!");
		bytes = answerData;
		hwInformation = (answerData.length >= 13) ? new HardwareInfo(Arrays.copyOfRange(answerData, 4, answerData.length)) : null;
	}

	public int getReaderID()
	{
		return ByteBuffer.wrap(bytes).getInt();
	}

	/**
	 * @return the hardware info text, e.g. "D3.22", or "" without a hardware record
	 */
	public String getHwInfo()
	{
		return (hwInformation != null) ? hwInformation.getHwInfo() : "";
	}

	public String getFwInfo()
	{
		return (hwInformation != null) ? hwInformation.getFwInfo() : "";
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * @return the hardware record, or null when the answer holds none
	 */
	public HardwareInfo getHwInformation()
	{
		return hwInformation;
	}
}
