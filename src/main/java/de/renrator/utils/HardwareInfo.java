package de.renrator.utils;

/**
 * The reader's hardware record: bytes 0-1 device type, 2 hardware letter, 3-4 hardware major and
 * minor, 5-7 firmware major, minor and patch, 8 block count, then the blocks.
 */
public class HardwareInfo
{
	private final byte[] bytes;

	public HardwareInfo(byte[] record)
	{
		if(record.length < 9)
			throw new IllegalArgumentException("Not enough bytes!");
		bytes = record;
	}

	public int getDeviceType()
	{
		return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}

	/**
	 * Letter, major, '.', minor in two digits: 'D', 3, 22 gives "D3.22".
	 */
	public String getHwInfo()
	{
		return String.format("%c%d.%02d", (char)(bytes[2] & 0xFF), bytes[3] & 0xFF, bytes[4] & 0xFF);
	}

	public String getFwInfo()
	{
		return (bytes[5] & 0xFF) + "." + (bytes[6] & 0xFF) + "." + (bytes[7] & 0xFF);
	}

	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(bytes);
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
