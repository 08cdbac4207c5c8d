/*
 * Tests how ProtocolFunctions builds a command frame, stamps it with the next sequence number and
 * a new CRC, reads an answer's length from its header, and unpacks answers while checking length,
 * CRC and sequence number. The sequence counter lives inside ProtocolFunctions and carries over
 * between calls, so the tests compare numbers with each other rather than assume where the counter
 * starts.
 */
package de.renrator.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;

import org.junit.Test;

public class ProtocolFunctionsTest {

    @Test
    public void framesGetTheSequenceNumberAndTheirCrcRawBytesStayAsTheyAre() {
        byte[] cmd = ProtocolFunctions.getCmd(0x02, new byte[] {0x12, 0x70, 0x10});
        // SOF, SEQ 0, LEN 6 (CMD, 3 data bytes, CRC), CMD, data, CRC-16/CCITT-FALSE 0xA91E
        assertArrayEquals(new byte[] {0x02, 0x00, 0x00, 0x06, 0x02, 0x12, 0x70, 0x10, (byte) 0xA9, 0x1E}, cmd);

        // Each call with true advances the counter, so two calls give consecutive numbers modulo
        // 256; a call with false reuses the last number, and the input frame keeps SEQ 0.
        byte[] first = ProtocolFunctions.getSeqNumUpdatedCmd(cmd, true);
        byte[] second = ProtocolFunctions.getSeqNumUpdatedCmd(cmd, true);
        assertEquals((first[1] + 1) & 0xFF, second[1] & 0xFF);
        assertArrayEquals(second, ProtocolFunctions.getSeqNumUpdatedCmd(cmd, false));
        assertEquals(0, cmd[1]);

        byte[] seven = ProtocolFunctions.getSeqNumUpdatedCmd(cmd, false);
        // Advancing until SEQ is 7 works wherever the counter starts, taking at most 256 calls.
        while (seven[1] != 7) {
            seven = ProtocolFunctions.getSeqNumUpdatedCmd(cmd, true);
        }
        // Same frame with SEQ 7: the CRC is 0xB05A
        assertArrayEquals(new byte[] {0x02, 0x07, 0x00, 0x06, 0x02, 0x12, 0x70, 0x10, (byte) 0xB0, 0x5A}, seven);

        byte[] raw = "READ\r\n".getBytes();
        // Bytes that are not a frame, like this ASCII line, come back unchanged even when asked to
        // advance.
        assertArrayEquals(raw, ProtocolFunctions.getSeqNumUpdatedCmd(raw, true));
    }

    @Test
    public void answerLengthComesFromTheHeader() {
        // The length is the 4 header bytes plus LEN from bytes 2 and 3, so LEN 5 gives 9; fewer
        // than 4 bytes, a wrong first byte, LEN 2 or LEN 0x1000 each give -1.
        assertEquals(9, ProtocolFunctions.getAnswerLength(new byte[] {0x02, 0x05, 0x00, 0x05}, 4, true));
        assertEquals(-1, ProtocolFunctions.getAnswerLength(new byte[] {0x02, 0x05, 0x00}, 3, true));
        assertEquals(-1, ProtocolFunctions.getAnswerLength(new byte[] {0x03, 0x05, 0x00, 0x05}, 4, true));
        assertEquals(-1, ProtocolFunctions.getAnswerLength(new byte[] {0x02, 0x05, 0x00, 0x02}, 4, true));
        assertEquals(-1, ProtocolFunctions.getAnswerLength(new byte[] {0x02, 0x05, 0x10, 0x00}, 4, true));
    }

    @Test
    public void answersAreCheckedForCompletenessCrcAndSequence() throws Exception {
        byte[] sent = ProtocolFunctions.getSeqNumUpdatedCmd(ProtocolFunctions.getCmd(0x01, new byte[0]), true);
        // A zero SEQ is skipped, since the answer must carry the same number and SEQ 0 is what a
        // notification carries.
        if (sent[1] == 0) {
            sent = ProtocolFunctions.getSeqNumUpdatedCmd(sent, true);
        }
        // Passing false reuses sent's number, so the answer matches it.
        byte[] answer = ProtocolFunctions.getSeqNumUpdatedCmd(ProtocolFunctions.getCmd(0x01, new byte[] {0x00, 0x11}), false);
        assertEquals(sent[1], answer[1]);

        // One byte short gives null, not an exception, so a caller can wait for more bytes.
        assertNull(ProtocolFunctions.getAnswerBytes(answer, answer.length - 1, true, true));
        // The result is CMD and data, without the header and CRC.
        assertArrayEquals(new byte[] {0x01, 0x00, 0x11}, ProtocolFunctions.getAnswerBytes(answer, answer.length, true, true));

        byte[] corrupted = answer.clone();
        // Flipping bit 0x40 in byte 6 turns data 0x11 into 0x51; with CRC checking off (the last
        // argument) the bytes come back as they are, with it on AnswerCrcError is thrown.
        corrupted[6] ^= 0x40;
        assertArrayEquals(new byte[] {0x01, 0x00, 0x51}, ProtocolFunctions.getAnswerBytes(corrupted, corrupted.length, true, false));
        try {
            ProtocolFunctions.getAnswerBytes(corrupted, corrupted.length, true, true);
            fail("CRC error expected");
        } catch (AnswerCrcError expected) {
        }

        // A notification carries SEQ 0: refused only where the sequence is checked.
        byte[] notification = ProtocolFunctions.getCmd(0x80, new byte[] {0x00});
        // The third argument turns off the sequence check, so the SEQ 0 notification passes.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x00}, ProtocolFunctions.getAnswerBytes(notification, notification.length, false, true));
        try {
            ProtocolFunctions.getAnswerBytes(notification, notification.length, true, true);
            fail("Sequence error expected");
        } catch (AnswerSeqNumError expected) {
        }
    }
}
