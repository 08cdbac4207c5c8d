package de.renrator.protocols;

import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;

import java.util.Arrays;

/**
 * Reader frames, both directions: SOF 0x02, SEQ, LEN (2 bytes, big-endian: the count of bytes
 * after this 4-byte header), CMD, DATA, CRC-16/CCITT-FALSE (2 bytes, big-endian) over all bytes
 * before it.
 */
public class ProtocolFunctions
{
	public static final byte SOF = 0x02;
	private static final int MAX_FRAME_LENGTH = 4096;
	/**
	 * Library commands pass this to sendAndReceive; the connection's own timeout wins if longer.
	 */
	private static final int ANSWER_TIMEOUT_MS = 500;

	/**
	 * Sequence number of the last frame sent.
	 */
	private static int seqNum = 0;

	/**
	 * @return a frame for cmd and data, SEQ 0 (getSeqNumUpdatedCmd sets it when sending)
	 */
	public static byte[] getCmd(int cmd, byte[] data)
	{
		byte[] frame = new byte[7 + data.length];
		frame[0] = SOF;
		frame[2] = (byte)((data.length + 3) >> 8);
		frame[3] = (byte)(data.length + 3);
		frame[4] = (byte)cmd;
		System.arraycopy(data, 0, frame, 5, data.length);
		setCrc(frame);
		return frame;
	}

	/**
	 * Returns a copy with SEQ set to the current sequence number, incremented first (wrapping at
	 * 256) when incSeqNum, and the CRC recomputed. Bytes that are no frame, such as a raw script
	 * request, are copied unchanged.
	 */
	public static synchronized byte[] getSeqNumUpdatedCmd(byte[] cmd, boolean incSeqNum)
	{
		byte[] copy = cmd.clone();
		if(getAnswerLength(cmd, cmd.length, false) != cmd.length)
			return copy;

		if(incSeqNum)
			seqNum = (seqNum + 1) & 0xFF;
		copy[1] = (byte)seqNum;
		setCrc(copy);
		return copy;
	}

	/**
	 * @return the length of the whole frame from its header, or -1 when fewer than 4 bytes are
	 * there, byte 0 is not SOF, LEN is below 3 or the frame would exceed 4096 bytes
	 */
	public static int getAnswerLength(byte[] buffer, int length, boolean seqNumChecked)
	{
		if(length < 4 || buffer[0] != SOF)
			return -1;
		int len = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		if(len < 3 || 4 + len > MAX_FRAME_LENGTH)
			return -1;
		return 4 + len;
	}

	/**
	 * @return CMD and DATA of the frame at the start of buffer, or null while it is incomplete
	 * @throws AnswerCrcError when crcChecked and the CRC is wrong
	 * @throws AnswerSeqNumError when seqNumChecked and SEQ is not the last one sent
	 */
	public static synchronized byte[] getAnswerBytes(byte[] buffer, int length, boolean seqNumChecked, boolean crcChecked) throws AnswerCrcError, AnswerSeqNumError
	{
		int frameLength = getAnswerLength(buffer, length, seqNumChecked);
		if(frameLength < 0 || length < frameLength)
			return null;

		if(crcChecked && crc16(buffer, frameLength - 2) != (((buffer[frameLength - 2] & 0xFF) << 8) | (buffer[frameLength - 1] & 0xFF)))
			throw new AnswerCrcError();
		if(seqNumChecked && (buffer[1] & 0xFF) != seqNum)
			throw new AnswerSeqNumError();

		return Arrays.copyOfRange(buffer, 4, frameLength - 2);
	}

	/**
	 * Sends one command and waits for its answer, whose DATA starts with a status byte.
	 *
	 * @return the answer DATA after the status byte, or null when the status is not OK (0x01 no
	 * tag, 0x02 error)
	 * @throws MssException when no answer to this command arrives (CommunicationPortBusyException
	 * while the port handles another request)
	 */
	public static byte[] sendCommand(CommunicationInterface comm, int cmd, byte[] data) throws MssException
	{
		byte[] answer = comm.sendAndReceive(getCmd(cmd, data), true, true, ANSWER_TIMEOUT_MS);
		if(answer == null || answer.length < 2 || (answer[0] & 0xFF) != cmd)
			throw new MssException("No answer to command " + cmd);
		if(answer[1] != 0)
			return null;
		return Arrays.copyOfRange(answer, 2, answer.length);
	}

	private static void setCrc(byte[] frame)
	{
		int crc = crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte)(crc >> 8);
		frame[frame.length - 1] = (byte)crc;
	}

	/**
	 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF.
	 */
	private static int crc16(byte[] data, int length)
	{
		int crc = 0xFFFF;
		for(int i = 0; i < length; i++)
		{
			crc ^= (data[i] & 0xFF) << 8;
			for(int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}
}
