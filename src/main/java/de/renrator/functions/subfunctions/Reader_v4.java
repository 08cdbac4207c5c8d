/*
 * Sends two reader commands through ProtocolFunctions.sendCommand and turns a refused or too short
 * answer into an MssException, so callers never get null.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.ReaderIDInfo;

/**
 * Reader commands: reader information (0x01) and EEPROM read (0x02).
 */
public class Reader_v4
{
	public static ReaderIDInfo getReaderInformation(CommunicationInterface comm) throws MssException
	{
		byte[] data = ProtocolFunctions.sendCommand(comm, 0x01, new byte[0]);
		// Fewer than 4 data bytes after the status count as a refusal before ReaderIDInfo parses
		// them.
		if(data == null || data.length < 4)
			throw new MssException("Reader information refused");
		return new ReaderIDInfo(data);
	}

	public static byte[] readBytesEEPROM(CommunicationInterface comm, int address, int length) throws MssException
	{
		// Address goes high byte first, then the length as one byte; e.g. address 0x0123 and
		// length 16 send 0x01 0x23 0x10.
		byte[] data = ProtocolFunctions.sendCommand(comm, 0x02, new byte[] { (byte)(address >> 8), (byte)address, (byte)length });
		if(data == null)
			throw new MssException("EEPROM read refused");
		return data;
	}
}
