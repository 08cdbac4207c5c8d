package de.renrator.TELID;

/**
 * The sensor record of a TELID tag: byte 0 product group, bytes 1-4 serial number, byte 5 count of
 * values, then per value a unit code (1) and the value (2, signed, big-endian, in tenths).
 */
public class TELIDSensorInfo
{
	private static final String[] UNITS = { "", "°C", "%", "hPa" };
	private static final String[] SYMBOLS = { "", "T", "RH", "p" };
	private static final String[] NAMES = { "", "temperature", "humidity", "pressure" };

	private final byte productGroup;
	private final String serialNumber;
	private final double[] sensorValues;
	private final String[] sensorUnits;
	private final String[] sensorSymbols;
	private final String description;

	/**
	 * Throws IllegalArgumentException for a record shorter than its count of values asks for.
	 */
	public TELIDSensorInfo(byte[] record)
	{
		if(record.length < 6 || record.length < 6 + 3 * (record[5] & 0xFF))
			throw new IllegalArgumentException("Not enough bytes!");

		productGroup = record[0];
		long serial = ((record[1] & 0xFFL) << 24) | ((record[2] & 0xFF) << 16) | ((record[3] & 0xFF) << 8) | (record[4] & 0xFF);
		// Product group 0xFF gives the serial number in decimal, every other group in hex.
		serialNumber = (productGroup == (byte) 0xFF) ? Long.toString(serial) : Long.toHexString(serial).toUpperCase();

		int count = record[5] & 0xFF;
		sensorValues = new double[count];
		sensorUnits = new String[count];
		sensorSymbols = new String[count];
		StringBuilder names = new StringBuilder();
		for(int i = 0; i < count; i++)
		{
			int unitCode = record[6 + 3 * i] & 0xFF;
			if(unitCode >= UNITS.length)
				unitCode = 0;
			sensorValues[i] = (short)(((record[7 + 3 * i] & 0xFF) << 8) | (record[8 + 3 * i] & 0xFF)) / 10.0;
			sensorUnits[i] = UNITS[unitCode];
			sensorSymbols[i] = SYMBOLS[unitCode];
			names.append((i > 0) ? ", " : "").append(NAMES[unitCode].isEmpty() ? "unknown" : NAMES[unitCode]);
		}
		description = String.format("TELID product group 0x%02X: %s", productGroup & 0xFF, names);
	}

	public byte getProductGroup()
	{
		return productGroup;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public double[] getSensorValues()
	{
		return sensorValues;
	}

	public String[] getSensorUnits()
	{
		return sensorUnits;
	}

	public String[] getSensorSymbols()
	{
		return sensorSymbols;
	}

	public String getTELIDDescription()
	{
		return description;
	}
}
