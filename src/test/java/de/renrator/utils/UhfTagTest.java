/*
 * Checks how UHF tag scan data becomes tag info: the RSSI value in its two- and three-byte forms,
 * the antenna, the PC and XPC words, and whether the UII holds an EPC, an ISO UID or a DIN 15459
 * QC UID with or without the MSS flag.
 */
package de.renrator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UhfTagTest {

    private static byte[] bytes(String hex) {
        return HelperFunctions.hexStrToBytes(hex);
    }

    @Test
    public void epcAndIsoUidTagsWithAntennaAndRssi() {
        // 2-byte RSSI form (A8 00: averages 10 and 8, base 71), PC 3000, 12-byte EPC
        UHF_TagScanInfo epc = UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(bytes("A800 3000 E28011606000020512345678"), 1);
        assertEquals(-50.875, epc.getRSSI(), 0.001);
        assertTrue(epc.getUII().getIsEpc());
        assertNull(epc.getUII().getUid());
        // The expected text builds in getRSSI() itself, so this assertion does not depend on how
        // the double is printed.
        assertEquals("Ant: 1 - PC: 0x3000 | UII: E2 80 11 60 60 00 02 05 12 34 56 78, RSSI = " + epc.getRSSI(), epc.toString());

        // 3-byte RSSI form (signed tenths: FF9C is -10.0), PC with XPC word 1 (0x02) and an ISO UID (0x01)
        UHF_TagScanInfo uid = UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(bytes("00FF9C 3301 0000 3235534E"), 2);
        // 0xFF9C as a signed 16-bit number is -100, which in tenths gives -10.0.
        assertEquals(-10.0, uid.getRSSI(), 0.0);
        // PC 0x3301 has the low byte 0x01, which the test expects as AFI 1.
        assertEquals(1, uid.getUII().getAFI());
        assertEquals("Ant: 2 - PC: 0x3301, XPC: 0x0000 | UII: 25SN, RSSI = -10.0", uid.toString());
        assertFalse(uid.getUII().getIsUid_QC());
        // XPC word 1 only: word 2 reads as zero
        assertArrayEquals(bytes("0000 0000"), uid.getUII().getXpcBytes());

        UHF_TagUII mss = new UHF_TagUII(bytes("3101 51434D5353303031 0000"));
        assertTrue(mss.getIsUid_QC());
        assertTrue(mss.getIsUid_Mss());
        assertTrue(mss.getUid() instanceof DIN15459_UID_QC);
        assertEquals("QCMSS001", mss.getUid().getUidString());
        // The same PC with a six-byte UID that lacks the MSS part must still count as QC but not
        // as MSS.
        UHF_TagUII qc = new UHF_TagUII(bytes("3101 514341424331"));
        assertTrue(qc.getIsUid_QC());
        assertFalse(qc.getIsUid_Mss());
    }
}
