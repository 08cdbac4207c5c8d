package de.renrator.utils;

import de.renrator.InternalDev;

/**
 * Represents an {@link UHF_Tag} identifier acc. to UHF standards or the ISO standards 
 * such as EPC or UID systems.
 */
public class UHF_TagUII implements Cloneable{

	private byte[] pcBytes;
	private byte[] xpcPart1Bytes;
	private byte[] xpcPart2Bytes;
	private byte[] uiiBytes;
	
	/**
	 * The layout is 2 PC bytes, then XPC word 1 if PC byte 0 bit 0x02 is set, then XPC word 2 if
	 * the top bit of XPC word 1 is set; the rest is the UII. For example, 0x34 0x00 plus 12 bytes
	 * gives a 12-byte UII, and an empty UII is accepted.
	 */
	public UHF_TagUII(byte[] indicatorsUiiBytes) 
	{
		int uiiOffset = 0;
		
		if(indicatorsUiiBytes.length < 2)
			throw new IllegalArgumentException("Not enough bytes!");			
    	
		pcBytes = new byte[] { indicatorsUiiBytes[0], indicatorsUiiBytes[1] };
		uiiOffset = 2;
		
		if((pcBytes[0] & 0x02) != 0)//XPC
		{
			if(indicatorsUiiBytes.length < 4)
				throw new IllegalArgumentException("Not enough bytes!");			
			
			xpcPart1Bytes = new byte[] { indicatorsUiiBytes[2], indicatorsUiiBytes[3] };
			uiiOffset = 4;
			
			if((xpcPart1Bytes[0] & 0x80) != 0)//XPC_W2
			{
				if(indicatorsUiiBytes.length < 6)
					throw new IllegalArgumentException("Not enough bytes!");			
				
				xpcPart2Bytes = new byte[] { indicatorsUiiBytes[4], indicatorsUiiBytes[5] };
				uiiOffset = 6;
			}
		}			
		
		//UII
    	uiiBytes = new byte[ indicatorsUiiBytes.length-uiiOffset ];
    	System.arraycopy(indicatorsUiiBytes, uiiOffset, uiiBytes, 0, indicatorsUiiBytes.length-uiiOffset);
	}
	/** Creates a deep copy of this {@link UHF_TagUII}.
	 */
	@Override
	public UHF_TagUII clone() throws CloneNotSupportedException {
		UHF_TagUII copy = (UHF_TagUII)super.clone();
		
		// The arrays are cloned so the copy shares no buffers, and absent XPC words stay null.
		copy.pcBytes = pcBytes.clone();
		if(xpcPart1Bytes != null)
			copy.xpcPart1Bytes = xpcPart1Bytes.clone();
		else
			copy.xpcPart1Bytes = null;
		if(xpcPart2Bytes != null)
			copy.xpcPart2Bytes = xpcPart2Bytes.clone();
		else
			copy.xpcPart2Bytes = null;
		
		copy.uiiBytes = uiiBytes.clone();
		
		return copy;
	}
	/**
	 * @return the PC is for an ISO UID (bit 0 of the first PC byte is set).
	 */
	public boolean getIsUid()
	{
		// Bit 0 of PC byte 0 decides between UID and EPC, and every UID/EPC accessor depends on
		// it.
		return (pcBytes[0] & 0x01) != 0;
	}
	/**
	 * @return the PC represents an EPC.
	 */
	public boolean getIsEpc()
	{
		return !getIsUid();
	}
	/**
	 *  @return the ISO AFI (Application Family Identifier)
	 */
	public byte getAFI()
	{
		if(!getIsUid())
			throw new IllegalStateException("Object does not represent an ISO UID");			

		return pcBytes[1];
	}

	/**
	 * @return the EPC attribute bits from the PC (upper 7 bits of the second PC byte).
	 */
	public byte GetEpcAttributeBits()
	{
		if(!getIsEpc())
			throw new IllegalStateException("Object does not represent an EPC");			

		byte epcMASK = pcBytes[1];
		// For example, PC byte 1 = 0x07 gives attribute bits 0x03, and the hazmat bit (bit 0) is
		// set.
		return (byte)((epcMASK & 0xFE) >> 1);
	}
	/**
	 * @return Indicates whether the object represents a hazardous material tag.
	 * Throws an {@link IllegalStateException} if the object does not represent an EPC.
	 */
	public boolean getIsEpcHazMat()
	{
		if(!getIsEpc())
			throw new IllegalStateException("Object does not represent an EPC");			

		byte hazmatMASK = pcBytes[1];
		return (hazmatMASK & 0x01) != 0;
	}
	/**
	 * @return the ISO UID represents an QC_UID
	 */
	public boolean getIsUid_QC()
	{
		try
		{
			// Any exception while parsing the UID is logged and reported as false rather than
			// thrown.
			return getIsUid() && getUid().getIsQcUid();
		}
		catch(Exception e)
		{
			InternalDev.devLog(e);
			return false;
		}
	}
	/**
	 * @return the ISO UID represents an MSS_UID
	 */
	public boolean getIsUid_Mss()
	{
		try
		{
			return getIsUid() && getUid().getIsMssUid();
		}
		catch(Exception e)
		{
			InternalDev.devLog(e);
			return false;
		}
	}
	
	public byte[] getPcBytes()
	{
		// The internal array itself is returned, so changes to it change this object.
		return pcBytes;
	}
	
	public byte[] getXpcBytes()
	{
		// A 4-byte result: XPC words that are not present stay zero.
		byte[] result = new byte[4];
		
		if(xpcPart1Bytes != null)
			System.arraycopy(xpcPart1Bytes, 0, result, 0, xpcPart1Bytes.length);
		if(xpcPart2Bytes != null)
			System.arraycopy(xpcPart2Bytes, 0, result, xpcPart1Bytes.length, xpcPart2Bytes.length);
		
		return result;
	}
	
	public byte[] getUiiBytes()
	{
		return uiiBytes;
	}
	@Override
	public String toString(){
		
		//PC (+XPC):
		String s = "PC: 0x"+ Integer.toString((pcBytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() + Integer.toString((pcBytes[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
		if(xpcPart1Bytes != null)
		{
			s += ", XPC: 0x"+ Integer.toString((xpcPart1Bytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() +
							  Integer.toString((xpcPart1Bytes[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			if(xpcPart2Bytes != null)
			{
				s +=   Integer.toString((xpcPart2Bytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() +
							  Integer.toString((xpcPart2Bytes[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			}
		}
					
		// And all following Bytes: UII
		s+= " | UII: ";
		if(getIsUid() == true)
			s += this.getUid().getUidString();
		else
			s += HelperFunctions.bytesToHexStr(uiiBytes);
		
		return s;
	}
	
	/**
	 * Provides all the UID information if the {@link UHF_Tag} provides a valid ISO UID.
	 * <BR>To verify this the result of {@link #getIsUid()} must be true.
	 * 
	 * @return an {@link DIN15459_UID} object which holds access the UID information, or an 
	 * {@link DIN15459_UID_QC} object if the {@link UHF_Tag} provides a valid QuikCheck_UID  
	 */
	public DIN15459_UID getUid()
	{
		// Null for EPC tags. Otherwise the most specific form is returned: MSS inside QC inside
		// plain UID.
		if(!getIsUid())
			return null;
		
    	DIN15459_UID uid = new DIN15459_UID(uiiBytes);
    	if(uid.getIsQcUid())
    	{
    		DIN15459_UID_QC qcUid = uid.getQcUid();
    		uid = qcUid;
    		if(qcUid.getIsMssUid())
    		{
    			uid = qcUid.getMssUid();
    		}
    	}
    	
    	return uid;
	}
}
