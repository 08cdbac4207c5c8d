package de.renrator.utils;

import java.nio.charset.StandardCharsets;

/**
 * An ISO UID after DIN EN ISO/IEC 15459 as a UHF tag's UII holds it. Rule chosen here: the UII
 * bytes are the identifier's ASCII text (data identifier, issuing agency code, company and serial
 * number), zero bytes padding it at the end. A UID whose text starts with "QC" is a QuickCheck UID
 * ({@link DIN15459_UID_QC}).
 */
public class DIN15459_UID
{
	private static final String QC_MARKER = "QC";

	protected final byte[] uidBytes;

	public DIN15459_UID(byte[] uiiBytes)
	{
		uidBytes = uiiBytes;
	}

	public String getUidString()
	{
		String text = new String(uidBytes, StandardCharsets.US_ASCII);
		int end = text.indexOf('\0');
		return (end >= 0) ? text.substring(0, end) : text;
	}

	public boolean getIsQcUid()
	{
		return getUidString().startsWith(QC_MARKER);
	}

	public DIN15459_UID_QC getQcUid()
	{
		if(!getIsQcUid())
			throw new IllegalStateException("Object does not represent a QC UID");
		return new DIN15459_UID_QC(uidBytes);
	}

	public boolean getIsMssUid()
	{
		return false;
	}
}
