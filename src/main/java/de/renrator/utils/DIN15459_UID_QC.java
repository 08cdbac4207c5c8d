package de.renrator.utils;

/**
 * A QuickCheck UID: "QC" followed by the issuer. Rule chosen here: a QC UID whose issuer is "MSS"
 * ("QCMSS...") is an MSS UID, the most specific form.
 */
public class DIN15459_UID_QC extends DIN15459_UID
{
	private static final String MSS_MARKER = "QCMSS";

	public DIN15459_UID_QC(byte[] uiiBytes)
	{
		super(uiiBytes);
	}

	@Override
	public boolean getIsMssUid()
	{
		return getUidString().startsWith(MSS_MARKER);
	}

	public DIN15459_UID_QC getMssUid()
	{
		if(!getIsMssUid())
			throw new IllegalStateException("Object does not represent an MSS UID");
		return new DIN15459_UID_QC(uidBytes);
	}
}
