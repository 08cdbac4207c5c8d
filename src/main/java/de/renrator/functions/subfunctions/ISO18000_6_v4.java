package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UHF (ISO 18000-6) reader commands.
 */
public class ISO18000_6_v4
{
	/**
	 * UHF inventory (0x11). The answer holds the tag count, then per tag the antenna, a length and
	 * that many bytes: RSSI, PC and EPC.
	 *
	 * @return the tags found, or null when the reader refused the inventory
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface comm) throws MssException
	{
		byte[] data = ProtocolFunctions.sendCommand(comm, 0x11, new byte[0]);
		if(data == null)
			return null;

		List<UHF_TagScanInfo> tags = new ArrayList<>();
		int count = (data.length > 0) ? data[0] & 0xFF : 0;
		int pos = 1;
		for(int i = 0; i < count; i++)
		{
			int antenna = data[pos] & 0xFF;
			int length = data[pos + 1] & 0xFF;
			pos += 2;
			tags.add(UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(Arrays.copyOfRange(data, pos, pos + length), antenna));
			pos += length;
		}
		return new UHF_ScanResults(tags);
	}
}
