/*
 * Sends framed commands to a payment terminal over an IOConnection and reads its framed replies. A
 * frame is SYN, the text, ETB and a two-byte CRC computed over text plus ETB. sendACommand clears
 * pending input, then sendToTerminal retries trySend while the terminal answers NAK. trySend
 * writes one frame and hands over to tryRead, which reads the terminal's first byte: ACK, NAK or
 * SYN. On SYN, readInput collects and checks the reply frame, asking for a resend with NAK when
 * the check fails. The helper commands build strings such as "DSP" plus a three-digit length plus
 * text.
 */
package com.welvetix.zoopandroidsdk;

import android.util.Log;

import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class TerminalProtocolChannel {

	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte SYN = 0x16;
	public static final byte ETB = 0x17;
	public static final byte CAN = 0x18;
	public static final byte EOT = 0x04;
	public static final byte TIMEOUT = 0x22;
	private static int CRC_MASK = 0x1021;

	Boolean bIsAsyncCommandBeingProcessed = false;

	String sAsyncCommandBeingProcessed = null;

	IOConnection serialPort;

	public TerminalProtocolChannel(IOConnection pSerialPort) {
		super();
		serialPort = pSerialPort;
	}

	protected int sendPPCommand(String S) {

		bIsAsyncCommandBeingProcessed = false;

		int iRetValue = 1;

		return iRetValue;

	}

	/**
	 * Makes up to three attempts: the first plus two retries while the result is NAK. If every
	 * attempt gets NAK, a synchronous call also cancels with abort(), and the result becomes
	 * PP.PP_COMMTOUT.
	 */
	protected int sendToTerminal(String sInputCommandBuffer, StringBuilder sbOut, Boolean isAsync) throws IOException {
		int iRetCode = PP.PP_OK;

		iRetCode = trySend(sInputCommandBuffer, sbOut, isAsync);

		int count = 1;
		while (count < 3 && iRetCode == NAK) {
			ZLog.traceNumber(677135,count);

			iRetCode = trySend(sInputCommandBuffer, sbOut, isAsync);
			if (2 == count) {
				try {
					ZLog.traceId(677348);
				} catch (Exception e) {
					ZLog.exception(677264,e);
				}
			}
			count++;
		}

		if (iRetCode == NAK) {
			if (!isAsync)
				abort();
			ZLog.traceId(677136);
			iRetCode = PP.PP_COMMTOUT;
		}

		return iRetCode;
	}

	/**
	 * An empty command writes nothing and only reads, which is how a pending asynchronous reply is
	 * collected.
	 */
	protected int trySend(String sInputCommandBuffer, StringBuilder sbOut, Boolean isAsync) throws IOException {
		int iRetCode;

		if (sInputCommandBuffer.length() > 0) {
			Log.d("1sInputCommandBuffer", sInputCommandBuffer);
			Log.d("1sbOut", sbOut.toString());

			// Frame layout: SYN + content + ETB + CRC16 (MSB, LSB)
			byte[] content = sInputCommandBuffer.getBytes();
			// The CRC covers content plus ETB but not the leading SYN, the same span readInput
			// checks on received frames. For "OPN" the frame is 7 bytes: SYN, 'O', 'P', 'N', ETB,
			// CRC high byte, CRC low byte.
			int CRC = TerminalProtocolChannel.calcCRC16(getBufferWithETB(content));
			Log.d("1scalc", String.valueOf(CRC));
			byte[] crc_bytes = getCRCBytes(CRC);
			byte[] bufferOut = new byte[content.length + 1 + 1 + 2];
			bufferOut[0] = SYN;
			System.arraycopy(content, 0, bufferOut, 1, content.length);
			bufferOut[content.length + 1] = ETB;
			System.arraycopy(crc_bytes, 0, bufferOut, content.length + 1 + 1, 2);
			Log.d("bufferFinish", new String(bufferOut));
			write(bufferOut);

		}
		iRetCode = tryRead(sbOut, isAsync, 0, sInputCommandBuffer.length());
		return iRetCode;
	}

	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and initial value 0, fed most significant bit first
	 * and kept to 16 bits by masking after each step. For the single byte 0x01 the first seven
	 * bits leave crc at 0, and the eighth gives 0x1021. An empty buffer gives 0.
	 */
	public static int calcCRC16(byte[] buffer) {
		int crc = 0;
		for (int j = 0; j < buffer.length; j++) {
			// The mask drops sign-extension bits, so a byte such as 0x80 becomes 0x8000 rather
			// than a negative int.
			int wData = ((int) buffer[j] << 8) & 0x0000ffff;
			for (int i = 0; i < 8; i++) {
				if (((crc ^ wData) & 0x8000) != 0) {
					int temp = (crc << 1) & 0x0000ffff;
					crc = temp ^ CRC_MASK;
				} else {
					crc = crc << 1;
				}
				crc = crc & 0x0000ffff;
				wData = (wData << 1) & 0x0000ffff;
			}
		}

		return (crc & 0x0000ffff);
	}

	private byte[] getBufferWithETB(byte[] input) throws IOException {
		ByteArrayOutputStream bufferToCRC = new ByteArrayOutputStream();
		bufferToCRC.write(input, 0, input.length);
		bufferToCRC.write(ETB);
		byte[] byteArray = bufferToCRC.toByteArray();
		bufferToCRC.close();
		return byteArray;
	}

	private byte[] getCRCBytes(int crc) {
		byte[] result = { (byte) ((crc & 0x0000ff00) >> 8), (byte) (crc & 0x000000ff) };
		return result;
	}

	public void write(byte[] bufferOut) throws IOException {

		serialPort.write(bufferOut);

	}

	public void write(byte byteToWrite) throws IOException {
		byte[] ba = {byteToWrite};
		serialPort.write(ba);

	}

	public void write(int value) throws IOException {

		serialPort.write(value);

	}

	/**
	 * Polls about once per millisecond. With a timeout of 0 it gives up after the first empty
	 * poll. An interrupt is only printed, and polling continues.
	 */
	private Boolean isAvailable(long timeout) throws IOException {
		long initialTime= System.currentTimeMillis();
		while (serialPort.available() == 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long t = System.currentTimeMillis() - initialTime;
			if (t > timeout)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * count 1 is passed only after an ACK, and it raises the wait for the reply from 2 s to 10 s.
	 */
	public int tryRead(StringBuilder sbOut, Boolean isAsync, int count, int inLength) throws IOException {

		int timeout;
		if (count != 1) {
			timeout = 2000;
		} else {
			timeout = 10000;
		}

		int iRetCode;

		boolean isAvailable = isAvailable(0);

		// An asynchronous poll that sent nothing returns PP_PROCESSING without blocking when no
		// byte is pending.
		if (isAsync && inLength == 0 && !isAvailable) {

			iRetCode = PP.PP_PROCESSING;
		} else {

			int readedByte = readFirstByte(timeout);

			iRetCode = PP.PP_OK;

			switch (readedByte) {
				case SYN:
					iRetCode = readInput(sbOut, isAsync);
					break;
				case TIMEOUT:

					ZLog.traceNumber(677137,timeout);
					iRetCode = PP.PP_COMMTOUT;
					break;

				case NAK:
					ZLog.traceId(677139);
					// The raw NAK value is returned so that sendToTerminal recognises it and
					// retries.
					iRetCode = NAK;
					break;

				case ACK:
					// A synchronous call reads again for the reply frame that follows the ACK. An
					// asynchronous call stops at PP_OK, and its reply is collected later with an
					// empty command.
					if (!isAsync) {
						iRetCode = tryRead(sbOut, isAsync, 1, inLength);
					}
					break;
				default:
					ZLog.traceId(677138);
					iRetCode = PP.PP_COMMERR;
			}

		}
		return iRetCode;
	}

	/**
	 * Returns PP.PP_COMMTOUT when nothing arrives in time. Any byte other than NAK, ACK or SYN is
	 * reported as NAK.
	 */
	private int readFirstByte(int timeout) throws IOException {
		int readedFirstByte = 0;

		if (!isAvailable(timeout)) {
			readedFirstByte = PP.PP_COMMTOUT;
		} else {
			readedFirstByte = serialPort.read();

			if (readedFirstByte != NAK && readedFirstByte != ACK && readedFirstByte != SYN) {
				readedFirstByte = NAK;
			}
		}
		return readedFirstByte;
	}

	private int sendNAK(StringBuilder out, boolean isAsync) throws IOException {
		ZLog.traceId(677263);
		write(NAK);
		return tryRead(out, isAsync, 0, 0);
	}

	/**
	 * Runs after SYN has been consumed. It reads until ETB, allowing at most 1 s between bytes,
	 * then reads the two CRC bytes. A frame that is too long, has missing CRC bytes, is shorter
	 * than 3 bytes or has a wrong CRC gets a NAK, followed by a fresh read.
	 */
	public int readInput(StringBuilder sbOut, boolean isAsync) throws IOException {
		byte[] bufferIn = new byte[4096];
		Boolean readError = false;
		int cnt;

		int currPos = 0;
		int b1 = 0;
		int i;

		if (isAvailable(1000)) {

			i = PP.PP_OK;

			while (true) {
				b1 = serialPort.read();
				if (b1 == ETB) {
					break;
				}
				// keep room for ETB and the two CRC bytes
				if (currPos >= bufferIn.length - 3) {
					readError = true;
					break;
				}
				bufferIn[currPos++] = (byte) b1;
				if (!isAvailable(1000)) {
					break;
				}
			}
			if (b1 == ETB) {

				bufferIn[currPos++] = (byte) b1;
				// ETB is followed by the two CRC bytes
				for (cnt = 0; cnt < 2; cnt++) {
					if (!isAvailable(1000)) {
						readError = true;
						break;
					}

					bufferIn[currPos++] = (byte) serialPort.read();
				}
			}

			if (readError || currPos < 3) {
				ZLog.traceId(677469);
				return sendNAK(sbOut, isAsync);
			}

			int currentCRC = getCurrentCRC(bufferIn, currPos);
			int iCalculatedCRC16 = TerminalProtocolChannel
					.calcCRC16(Arrays.copyOf(bufferIn, currPos - 2));

			if (currentCRC != iCalculatedCRC16) {
				ZLog.error(677422,iCalculatedCRC16);
				return sendNAK(sbOut, isAsync);
			}

			// The payload excludes ETB and the two CRC bytes.
			sbOut.append(new String(bufferIn, 0, currPos - 3));

		} else {
			i = PP.PP_PROCESSING;
		}

		return i;
	}

	/**
	 * The reply text is a 3-character code, a 3-digit return code and a 3-digit data length,
	 * followed by the data. For "GDU000005ABCDE" the data is "ABCDE" and the result is 0. A code
	 * of "NTM" gives PP_NOTIFY instead.
	 */
	public int Read(StringBuilder out, boolean isAsync) throws IOException {
		StringBuilder sbOut = new StringBuilder();
		int returnCode;
		returnCode = readInput(sbOut, isAsync);
		if (returnCode == PP.PP_OK && sbOut.length() != 0) {
			String result = sbOut.toString();
			if (result.length() > 9) {
				int length = Integer.parseInt(result.substring(6, 9));
				if (result.length() < (length + 9)) {

					return PP.PP_RSPERR;
				}
				out.append(result.substring(9, length + 9));
			}
			if (result.substring(0, 3).equals("NTM")) {
				returnCode = PP.PP_NOTIFY;
			} else {
				returnCode = Integer.parseInt(result.substring(3, 6));
			}
		}
		return returnCode;
	}

	private int getCurrentCRC(byte[] bufferIn, int bytes) {
		byte msb = bufferIn[bytes - 2];
		byte lsb = bufferIn[bytes - 1];
		return ((msb & 0xFF) << 8) | (lsb & 0xFF);
	}

	/**
	 * Sends CAN and waits up to 1 s for EOT, up to three times, resending CAN after each miss.
	 * That is at most four CANs, and any byte other than EOT counts as a miss. The result is
	 * always PP_OK.
	 */
	public int abort() throws IOException {
		// Send abort
		int cnt = 1;
		write(CAN);

		while (cnt <= 3) {
			if (isAvailable(1000) && serialPort.read() == EOT) {
				break;
			}
			// try to send CAN again, since the terminal did not reply with EOT
			cnt++;
			write(CAN);

		}

		return PP.PP_OK;
	}

	/**
	 * Discards input bytes until one poll finds none, so stale bytes are not taken as the reply to
	 * the next command.
	 */
	public void cleanInputBuffer() throws IOException {
		while (readFirstByte(0) != PP.PP_COMMTOUT){
		}
	}

	/**
	 * The reply is parsed as in Read, and the data is added only when sbOut is not null. The
	 * result is a byte, so a return code above 127 makes Byte.parseByte throw
	 * NumberFormatException.
	 */
	public byte sendACommand(String sInputCommand, StringBuilder sbOut, boolean isAsync) throws Exception {

		StringBuilder sbOutputTemp = new StringBuilder();

		cleanInputBuffer();

		byte returnCode = (byte) sendToTerminal(sInputCommand, sbOutputTemp, isAsync);

		if (returnCode == PP.PP_OK && sbOutputTemp.length() != 0) {
			String result = sbOutputTemp.toString();

			if (result.length() > 9) {
				int length = Integer.parseInt(result.substring(6, 9));

				if (result.length() < (length + 9)) {
					return (byte) PP.PP_RSPERR;
				}

				if (sbOut != null) {
					sbOut.append(result.substring(9, length + 9));
				}
			}

			if (result.substring(0, 3).equals("NTM")) {

				returnCode = (byte) PP.PP_NOTIFY;

			} else {

				returnCode = Byte.parseByte(result.substring(3, 6));

			}
		}

		return returnCode;
	}

	/**
	 * Three zero-padded digits of the encoded length, as trySend sends it, e.g. "HELLO" gives
	 * "005". Callers cap messages at 32 chars.
	 */
	private String getLength(String sMessage) {
		return String.format("%03d", sMessage.getBytes().length);
	}

	public int terminalOpen() throws Exception  {
		return sendACommand("OPN", null, false);
	}

	/**
	 * For the text "IDLE" this sends "CLO004IDLE". The connection is closed even when sending
	 * throws, and in that case the result is 0.
	 */
	public int terminalClose(String psIdleMsg) {
		String sCommandString = "CLO";

		String message;
		if (psIdleMsg.length() <= 32) {
			message = psIdleMsg;
		} else {
			message = psIdleMsg.substring(0, 32);
		}

		String input = new StringBuilder(sCommandString).append(getLength(message)).append(message).toString();
		int returnCode = 0;

		try {
			returnCode = sendACommand(input, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		serialPort.closeConnection();
		return returnCode;
	}
	/**
	 * Same command as terminalClose, but the connection stays open.
	 */
	public int terminalClosesync(String psIdleMsg) {
		String sCommandString = "CLO";

		String message;
		if (psIdleMsg.length() <= 32) {
			message = psIdleMsg;
		} else {
			message = psIdleMsg.substring(0, 32);
		}

		String input = new StringBuilder(sCommandString).append(getLength(message)).append(message).toString();
		int returnCode = 0;

		try {
			returnCode = sendACommand(input, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnCode;
	}

	public int terminalDisplay(String psMsg) throws Exception {
		String s;
		if (psMsg.length() <= 32) {
			s = psMsg;
		} else {
			s = psMsg.substring(0, 32);
		}

		String input = "DSP" + getLength(s) + s;

		return sendACommand(input, null, false);

	}

	/**
	 * Sends "GDU0033" plus a two-digit index for 16, 17 and 33, and concatenates each index the
	 * terminal accepts. For example, accepting 16 and 33 gives "1633". If none is accepted, it
	 * tries 01 to 99. sbOut is never cleared, so it collects the data from every reply.
	 */
	public String checkKeyMpos() throws Exception {
		StringBuilder sbOut = new StringBuilder();

		String ksn = "";
		String dataReceived;
		for (int j = 16; j < 34; j++) {
				if (j == 16 || j == 17 || j == 33){
					dataReceived = "GDU0033" + String.format("%02d", j);
					int terminalResponse = sendACommand(dataReceived, sbOut, false);
					ZLog.traceText("Sending pinpad response to server. "
									+ "pinpad response "
									+ terminalResponse
									+ sbOut.toString());
					if (terminalResponse == PP.PP_OK) {
						ksn += String.format("%02d", j);
					}

				}
		}
		if (ksn.equals("")) {
			for (int i = 1; i < 100; i++) {

				dataReceived = "GDU0033" + String.format("%02d", i);
				int terminalResponse = sendACommand(dataReceived, sbOut, false);
				ZLog.traceText("Sending pinpad response to server. "
						+ "pinpad response "
						+ terminalResponse
						+ sbOut.toString());
				if (terminalResponse == PP.PP_OK) {
					ksn += String.format("%02d", i);
				}
			}
		}
		return ksn;
	}

}
