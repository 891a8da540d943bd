/*
 * Stand-in for the USBoard, a device that is not attached here. It is not the board's firmware:
 * it answers the commands of the configuration GUI and of TestSerialIO on standard input and
 * output, which board.sh connects to a pseudo-terminal with socat.
 *
 * Sensor and analog values are taken from the environment:
 *   USBOARD_SENSORS  16 values 0..255, separated by spaces or commas
 *   USBOARD_ANALOG    4 values 0..255
 * Each received command is printed on standard error.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class USBoardStub {

	private static final int COMMAND_LENGTH = 8;
	private static final int PARAMETER_LENGTH = 54;
	/** Bytes 51 to 53 of the parameter set are the board's date code and are never written. */
	private static final int WRITABLE_LENGTH = 51;
	private static final int DATE_CODE = 91017;

	private final int[] sensors;
	private final int[] analog;
	private final byte[] parameters = new byte[PARAMETER_LENGTH];
	private final byte[] received = new byte[PARAMETER_LENGTH];
	private final OutputStream out = new FileOutputStream(FileDescriptor.out);

	USBoardStub(int[] sensors, int[] analog) {
		this.sensors = sensors;
		this.analog = analog;
		parameters[0] = 1;                           // 500 kBaud
		parameters[1] = 0x23;                        // CAN ID 0x123, little endian
		parameters[2] = 0x01;
		parameters[5] = 0;                           // base format
		parameters[6] = 0;                           // send on request
		parameters[7] = 100;                         // interval 100 ms
		parameters[8] = (byte) 0xFF;                 // all 16 sensors enabled
		parameters[9] = (byte) 0xFF;
		for (int i = 0; i < 16; i++) {
			parameters[10 + i] = 100;                // warn
			parameters[26 + i] = 30;                 // alarm
		}
		parameters[42] = 30;                         // command byte
		for (int i = 0; i < 8; i++) {
			parameters[43 + i] = (byte) i;           // send order
		}
		parameters[51] = (byte) DATE_CODE;
		parameters[52] = (byte) (DATE_CODE >> 8);
		parameters[53] = (byte) (DATE_CODE >> 16);
	}

	public static void main(String[] args) throws IOException {
		USBoardStub board = new USBoardStub(values("USBOARD_SENSORS", 16, "10 20 30 40 50 60 70 80 90 100 110 120 130 140 150 160"),
				values("USBOARD_ANALOG", 4, "0 64 128 255"));
		DataInputStream in = new DataInputStream(System.in);
		byte[] command = new byte[COMMAND_LENGTH];
		try {
			while (true) {
				in.readFully(command);
				board.handle(command);
			}
		} catch (EOFException e) {
			// the line was closed
		}
	}

	private static int[] values(String name, int count, String defaults) {
		String text = System.getenv(name);
		String[] parts = (text == null ? defaults : text).trim().split("[\\s,]+");
		if (parts.length != count) {
			throw new IllegalArgumentException(name + " needs " + count + " values");
		}
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = Integer.parseInt(parts[i]);
			if (result[i] < 0 || result[i] > 255) {
				throw new IllegalArgumentException(name + ": " + result[i] + " is not in 0..255");
			}
		}
		return result;
	}

	void handle(byte[] command) throws IOException {
		StringBuilder sb = new StringBuilder("command:");
		for (byte b : command) {
			sb.append(String.format(" %02x", b & 0xFF));
		}
		System.err.println(sb);
		int code = command[0];
		switch (code) {
		case 0x00:
			send(0, 1, 2, 3, 4, 5, 6, 7);
			break;
		case 0x02:
		case 0x03:
			int first = (code == 0x02) ? 0 : 8;
			send(code, 0, sensors[first], sensors[first + 1], sensors[first + 2], sensors[first + 3]);
			send(code, 1, sensors[first + 4], sensors[first + 5], sensors[first + 6], sensors[first + 7]);
			break;
		case 0x07:
			send(code, analog[0], analog[1], analog[2], analog[3]);
			break;
		case 0x06:
			for (int pack = 0; pack < 9; pack++) {
				int[] payload = new int[8];
				payload[0] = code;
				payload[1] = pack;
				for (int i = 0; i < 6; i++) {
					payload[i + 2] = parameters[pack * 6 + i] & 0xFF;
				}
				send(payload);
			}
			break;
		case 0x04:
		case 0x05:
			int pack = command[1];
			if (pack < 0 || pack > 8) {
				break;
			}
			System.arraycopy(command, 2, received, pack * 6, 6);
			if (pack == 8) {
				System.arraycopy(received, 0, parameters, 0, WRITABLE_LENGTH);
				send(code);
			}
			break;
		default:
			break;
		}
		out.flush();
	}

	/** Writes one frame: 0xFF, the payload padded with zeros to 8 bytes, the checksum. */
	private void send(int... payload) throws IOException {
		byte[] frame = new byte[11];
		frame[0] = (byte) 0xFF;
		for (int i = 0; i < payload.length; i++) {
			frame[i + 1] = (byte) payload[i];
		}
		int crc = checksum(frame);
		frame[9] = (byte) (crc >> 8);
		frame[10] = (byte) crc;
		out.write(frame);
	}

	/**
	 * CRC over the 8 payload bytes: shift left, XOR 0x1021 on a carry out of bit 15, then XOR the
	 * byte with the previous byte in the high half.
	 */
	static int checksum(byte[] frame) {
		int crc = 0;
		int previous = 0;
		for (int i = 1; i <= 8; i++) {
			int data = frame[i] & 0xFF;
			crc = ((crc & 0x8000) != 0 ? ((crc & 0x7FFF) << 1) ^ 0x1021 : crc << 1) ^ (data | (previous << 8));
			crc &= 0xFFFF;
			previous = data;
		}
		return crc;
	}
}
