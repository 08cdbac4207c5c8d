package de.renrator.utils;

import java.util.Arrays;

/**
 * Represents an issued {@link UHF_TagUII}. In addition to the {@link UHF_TagUII} this also contains 
 * the antenna number this tag was discovered by and the received signal strength (RSSI).
 */
public class UHF_TagScanInfo implements Cloneable
{
	private UHF_TagUII uii;
	private int antennaNumber;
	private double rssi;
	
	/**
	 * The bytes are parsed by UHF_TagUII, which throws IllegalArgumentException if fewer than the
	 * two PC bytes (or the indicated XPC words) are present.
	 */
	public UHF_TagScanInfo(byte[] uiiBytes, int antennaNumber, double rssi)
	{
		this.antennaNumber = antennaNumber;
		uii = new UHF_TagUII(uiiBytes);
		this.rssi = rssi;
	}
	
	public UHF_TagUII getUII()
	{
		return uii;
	}
	/** @hide */
	public int getAntennaNumber()
	{
		return antennaNumber;
	}
	/**
	 * @return the received signal strength / RSSI from the {@link UHF_Tag}
	 */
	public double getRSSI()
	{
		return rssi;
	}
	@Override
	public String toString()
	{
		String str = "Ant: " + antennaNumber + " - ";
		
		str += uii.toString();
		
		// NEGATIVE_INFINITY marks "no RSSI". It comes from initializeNew_PcEpcAntenna, or from
		// calculateRssi when the range bits are 3, and the RSSI part is then left out.
		if(rssi > Double.NEGATIVE_INFINITY)
			str += ", RSSI = " + Double.toString(rssi);
				
		return str;
	}

	/** 
	 * Creates a deep copy of this {@link UHF_TagScanInfo}, including its {@link UHF_TagUII}.
	 */
	@Override
	public UHF_TagScanInfo clone()
		throws CloneNotSupportedException
	{
		UHF_TagScanInfo copy = (UHF_TagScanInfo)super.clone();
		
		// super.clone already copies the primitive fields. The UII is cloned so the copy does not
		// share its byte arrays.
		copy.uii = uii.clone();
		copy.antennaNumber = antennaNumber;
		copy.rssi = rssi;
		return copy;
	}
	/** @hide */
	public static UHF_TagScanInfo initializeNew_PcEpcAntennaRssi(byte[] tagData, int antennaNumber)
	{
		if(tagData == null)
			return null;
		
		UHF_TagScanInfo scanEntry = null;
		
		// The RSSI prefix comes before PC+EPC. An even length has a 2-byte prefix and an odd
		// length a 3-byte prefix; for example, 16 bytes split into 2 RSSI bytes and a 14-byte
		// PC+EPC. Input too short for the prefix plus two PC bytes throws.
		if(tagData.length % 2 == 0)
		{
			byte[] uii = new byte[tagData.length-2];
			System.arraycopy(tagData, 2, uii, 0, uii.length);
			scanEntry = new UHF_TagScanInfo(uii, antennaNumber, calculateRssi(Arrays.copyOf(tagData, 2)));
		}
		else
		{
			byte[] uii = new byte[tagData.length-3];
			System.arraycopy(tagData, 3, uii, 0, uii.length);
			scanEntry = new UHF_TagScanInfo(uii, antennaNumber, calculateRssi(Arrays.copyOf(tagData, 3)));
		}
		
		return scanEntry;
	}
	/** @hide */
	public static UHF_TagScanInfo initializeNew_PcEpcAntenna(byte[] tagData, int antennaNumber)
	{
		if(tagData == null)
			return null;
		
		return new UHF_TagScanInfo(tagData, antennaNumber, Double.NEGATIVE_INFINITY);
	}
	
	private static double calculateRssi(byte[] rssiRawBytes) 
	{
		int rssiLog=0;
				
		// A 3-byte form starting with 0x00 holds a signed 16-bit value in tenths. For example,
		// 0xFF 0x9C gives 32668 - 32768 = -100, which is -10.0.
		if(rssiRawBytes.length == 3 && rssiRawBytes[0] == 0x00 )
		{
			//Base Value, SIGNED
			rssiLog = rssiRawBytes[2] & 0xFF; // Mask all BUT 8bits
			rssiLog = rssiLog + ((rssiRawBytes[1] & 0x7F) << 8); //Shift all BEFORE the 8 bits
			// Compute signed decimal from 16 bits
			if((rssiRawBytes[1] & 0x80) != 0) //MSB Bit is a 1, number is negative
			{
				rssiLog = ((rssiLog) - 32768);
			}
			
			return (double)rssiLog/10.0;
		}
		else
		{
			//Byte1 Vars:
			//Get Bits for computation with overrange factor and sign
			int rssiStats_numTagsPerOverrange = (rssiRawBytes[1] & 0xC0) >> 6; //Shift right to always start at 0!
			rssiStats_numTagsPerOverrange = (rssiStats_numTagsPerOverrange*3);
			
			int rssiStats_sign = (rssiRawBytes[1] & 0x20);
			if(0x20 == rssiStats_sign)
				rssiStats_sign = 1;//Sign
			else
				rssiStats_sign = -1;
				
			int rssiStats_offset = (rssiRawBytes[1] & 0x1C) >> 2; //Shift right to always start at 0!
			rssiStats_offset = rssiStats_offset*3;

			int rssiStats_base = Integer.MIN_VALUE;
			int rssiStats_overrange = (rssiRawBytes[1] & 0x03);
			switch(rssiStats_overrange)// setDefaults
			{
				case 0x00:
					rssiStats_base = 71;
				break;
					
				case 0x01:
					rssiStats_base = 62;
				break;
				
				case 0x02:
					rssiStats_base = 80;
				break;
			}
			if(rssiStats_base != Integer.MIN_VALUE)
				rssiStats_base = rssiStats_base + rssiStats_offset + rssiStats_sign*rssiStats_numTagsPerOverrange;
			
			// Range bits 3 leave no base, so no RSSI is reported.
			if(rssiStats_base == Integer.MIN_VALUE)
				return Double.NEGATIVE_INFINITY;
			
			//Byte0 Vars:
			//Get Bits for computation in real Float
			//And calculate RSSI
			double rssiAvg = (rssiRawBytes[0] & 0xF0) >> 4;
			double rssiAvg2 = rssiRawBytes[0] & 0x0F;
			
			//RSSI Formula: RSSI = 2.1*MAX(rssi_avg_msb, rssi_avg_lsb) + 10*LOG10(1+10^(-ABS(rssi_avg_msb - rssi_avg_lsb)/10)) - <BASE VALUE> - 3
			double value = 2.1*Math.max(rssiAvg2, rssiAvg);
			value = value + 10*Math.log10(Math.pow(10,(-Math.abs(rssiAvg2-rssiAvg)/10))+1);
			value = value - rssiStats_base - 3;
		
			return value;
		}
		
	}
}
