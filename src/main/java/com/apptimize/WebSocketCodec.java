package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a stream of bytes into WebSocket frames and builds frames to send.
 */
public class WebSocketCodec {
	private static final int STATE_FIRST_BYTE = 0;
	private static final int STATE_SECOND_BYTE = 1;
	private static final int STATE_EXTENDED_LENGTH = 2;
	private static final int STATE_MASK_KEY = 3;
	private static final int STATE_PAYLOAD = 4;

	private static final int OPCODE_CONTINUATION = 0;
	private static final int OPCODE_TEXT = 1;
	private static final int OPCODE_BINARY = 2;
	private static final int OPCODE_CLOSE = 8;
	private static final int OPCODE_PING = 9;
	private static final int OPCODE_PONG = 10;

	private static final int MESSAGE_TEXT = 1;
	private static final int MESSAGE_BINARY = 2;

	private static final int PAYLOAD_LENGTH_SHORT = 125;
	private static final int PAYLOAD_LENGTH_MEDIUM = 65535;

	private static final String[] strings = decodeStrings(new String[]{"", "", "", "", "", "", "", "", "", ""});

	/**
	 * Opcodes accepted on incoming frames.
	 */
	private static final List<Integer> validOpcodes = Arrays.asList(OPCODE_CONTINUATION, OPCODE_TEXT, OPCODE_BINARY, OPCODE_CLOSE, OPCODE_PING, OPCODE_PONG);
	/**
	 * Opcodes of data frames, which may be fragmented.
	 */
	private static final List<Integer> dataOpcodes = Arrays.asList(OPCODE_CONTINUATION, OPCODE_TEXT, OPCODE_BINARY);
	/**
	 * @see MessageSink
	 */
	private MessageSink sink;
	/**
	 * Current decoding step.
	 */
	private int state;
	/**
	 * Whether the current frame is the final fragment of its message.
	 */
	private boolean fin;
	/**
	 * Whether the incoming frame carries a mask key.
	 */
	private boolean masked;
	/**
	 * Whether outgoing frames are masked.
	 */
	private boolean masking = true;
	private int opcode;
	/**
	 * Size of the extended length field: 2 or 8 bytes.
	 */
	private int lengthFieldSize;
	private int payloadLength;
	private byte[] maskKey = new byte[0];
	private byte[] payload = new byte[0];
	/**
	 * Message data type: {@code 0} for none, {@code 1} for text, {@code 2} for binary. Set when
	 * the first fragment of a message arrives, before the message is complete.
	 */
	private int messageKind;
	/**
	 * For multiple-fragment frames. Used and reset by {@link #reset()}.
	 */
	private ByteArrayOutputStream buffer;
	/**
	 * When set, no frames are built.
	 */
	private boolean disabled = false;

	/**
	 * Constructs a codec that {@link #readFrom(ByteSource) reads} frames from bytes and
	 * {@link #frameBinary(byte[]) frames} binary data.
	 *
	 * @param sink Receives decoded messages and outgoing pong frames.
	 * @see ProtocolException
	 * @see MessageSink
	 */
	public WebSocketCodec(MessageSink sink) {
		this.buffer = new ByteArrayOutputStream();
		this.sink = sink;
	}

	/**
	 * XORs the data from the given offset on with the 4-byte mask key, in place.
	 *
	 * @return The data; unchanged if the mask key is empty.
	 */
	
	private static byte[] applyMask(byte[] data, byte[] maskKey, int offset) {
		if (maskKey.length == 0) {
			return data;
		}

		for (int i = 0; i < data.length - offset; i++) {
			data[i + offset] ^= maskKey[i % 4];
		}

		return data;
	}

	/**
	 * Reads and decodes frames from a source until it reports no more data.
	 */
	public void readFrom(ByteSource source) {
		try {
			// Will loop if there is more data to read.
			while (true) {
				if (source.available() == -1) {
					sink.getListener().onError(0, strings[0]);
					return;
				}
				switch (state) {
				case STATE_FIRST_BYTE:
					parseFirstByte(source.readByte());
					break;
				case STATE_SECOND_BYTE:
					parseSecondByte(source.readByte());
					break;
				case STATE_EXTENDED_LENGTH:
					readExtendedLength(source.readBytes(lengthFieldSize));
					break;
				case STATE_MASK_KEY:
					// The mask key is 4 bytes.
					maskKey = source.readBytes(4);
					state = STATE_PAYLOAD;
					break;
				case STATE_PAYLOAD:
					payload = source.readBytes(payloadLength);
					processPayload();
					state = STATE_FIRST_BYTE;
					break;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void parseFirstByte(byte firstByte) {
		try {
			boolean useExt1 = (firstByte & 0x40) == 0x40;
			boolean useExt2 = (firstByte & 0x20) == 0x20;
			boolean useExt3 = (firstByte & 0x10) == 0x10;

			if (useExt1 || useExt2 || useExt3) {
				throw new ProtocolException(strings[6]);
			}

			fin = (firstByte & 0x80) == 0x80;
			opcode = (firstByte & 0xF);

			maskKey = new byte[0];
			payload = new byte[0];

			if (!validOpcodes.contains(opcode)) {
				throw new ProtocolException(strings[8]);
			}
			if (!dataOpcodes.contains(opcode)) {
				if (!fin) {
					throw new ProtocolException(strings[7]);
				}
			}
			state = STATE_SECOND_BYTE;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void parseSecondByte(byte secondByte) {
		masked = (secondByte & 0x80) == 0x80;
		payloadLength = (secondByte & 0x7F);

		if (payloadLength < 0 || payloadLength > PAYLOAD_LENGTH_SHORT) {
			lengthFieldSize = payloadLength == 126 ? 2 : 8;
			state = STATE_EXTENDED_LENGTH;
		} else {
			state = masked ? STATE_MASK_KEY : STATE_PAYLOAD;
		}
	}

	private void readExtendedLength(byte[] lengthBytes) {
		payloadLength = parseLength(lengthBytes);
		state = masked ? STATE_MASK_KEY : STATE_PAYLOAD;
	}

	/**
	 *
	 * @return An array ready to write to a server.
	 */
	public byte[] frameBinary(byte[] bytes) {
		return frame(bytes, OPCODE_BINARY, -1);
	}

	private byte[] frame(byte[] payload, int opcode, int statusCode) {
		return buildFrame(payload, opcode, statusCode);
	}

	/**
	 * @param opcode Opcode of the frame.
	 */
	private byte[] buildFrame(Object data, int opcode, int statusCode) {
		// No frames are built once disabled.
		if (disabled) return null;

		// Frame data.
		byte[] payload = data instanceof String
			? stringToBytes((String) data)
			: (byte[]) data;

		// If the status code is > 0, two bytes at the start of
		// the payload hold the status code
		int statusCodeLength = statusCode > 0 ? 2 : 0;

		// Message-header bytes.
		int payloadLength = payload.length + statusCodeLength;
		int metadataLength =
			payloadLength <= PAYLOAD_LENGTH_SHORT ? 2
				// 16-bit extended length.
				: payloadLength <= PAYLOAD_LENGTH_MEDIUM
					? 4
					// 64-bit extended length.
					: 10;
		int offset = metadataLength + (masking ? 4 : 0);
		int mask = masking ? 0x80 : 0;
		byte[] frame = new byte[payloadLength + offset];

		frame[0] = (byte) (0x80 | (byte) opcode);

		// Writing part of header containing length, starting at the
		// second byte of the frame, in network byte order.
		if (payloadLength <= PAYLOAD_LENGTH_SHORT) {
			frame[1] = (byte) (mask | payloadLength);
		} else if (payloadLength <= PAYLOAD_LENGTH_MEDIUM) {
			frame[1] = (byte) (mask | 0x7e);
			frame[2] = (byte) Math.floor(payloadLength / 256);
			frame[3] = (byte) (payloadLength & 0xFF);
		} else {
			frame[1] = (byte) (mask | 0x7f);
			frame[2] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 56)) & 0xFF);
			frame[3] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 48)) & 0xFF);
			frame[4] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 40)) & 0xFF);
			frame[5] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 32)) & 0xFF);
			frame[6] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 24)) & 0xFF);
			frame[7] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 16)) & 0xFF);
			frame[8] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 8)) & 0xFF);
			frame[9] = (byte) (payloadLength & 0xFF);
		}

		// Writing status code if given i.e. greater than zero
		if (statusCode > 0) {
			// The status code is written big-endian in two bytes
			frame[offset] = (byte) ((int) Math.floor(statusCode / 256) & 0xff);
			frame[offset + 1] = (byte) (statusCode & 0xFF);
		}

		// Write frame data.
		System.arraycopy(payload, 0, frame, offset + statusCodeLength, payload.length);

		// Mask payload and write a mask key if masking desired.
		if (masking) {
			byte[] maskKey = new byte[]{
				(byte) Math.floor(Math.random() * 256),
				(byte) Math.floor(Math.random() * 256),
				(byte) Math.floor(Math.random() * 256),
				(byte) Math.floor(Math.random() * 256)
			};
			System.arraycopy(maskKey, 0, frame, metadataLength, maskKey.length);

			applyMask(frame, maskKey, offset);
		}

		return frame;
	}

	/**
	 * Handles a complete frame according to its opcode.
	 */
	private void processPayload() {
		try {
			// Unmask the payload; unchanged when no mask key was received.
			byte[] bytes = applyMask(payload, maskKey, 0);

			switch (opcode) {
			case OPCODE_CONTINUATION:
				if (messageKind == 0) {
					throw new ProtocolException(strings[3]);
				}
				buffer.write(bytes);

				if (fin) {
					bytes = buffer.toByteArray();
					if (messageKind == MESSAGE_TEXT) {
						sink.getListener().onText(bytesToString(bytes));
					} else {
						sink.getListener().onBytes(bytes);
					}
					reset();
				}
				return;
			case OPCODE_TEXT:
				if (fin) {
					sink.getListener().onText(bytesToString(bytes));
					return;
				}
				messageKind = MESSAGE_TEXT;
				buffer.write(bytes);
				return;
			case OPCODE_BINARY:
				if (fin) {
					sink.getListener().onBytes(bytes);
					return;
				}
				messageKind = MESSAGE_BINARY;
				buffer.write(bytes);
				return;
			case OPCODE_CLOSE:
				int statusCode = 0;
				if (bytes.length >= 2) {
					statusCode = 256 * (bytes[0] & 0xFF) + (bytes[1] & 0xFF);
				}
				String reason = null;
				if (bytes.length > 2) {
					reason = bytesToString(sliceFrom(bytes, 2));
				}
				sink.getListener().onError(statusCode, reason);
				return;
			case OPCODE_PING:
				if (bytes.length > 125) {
					throw new ProtocolException(strings[4]);
				}
				sink.send(frame(bytes, OPCODE_PONG, -1));
				return;
			default:
				break;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void reset() {
		messageKind = 0;
		buffer.reset();
	}

	private String bytesToString(byte[] data) {
		try {
			return new String(data, strings[1]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] stringToBytes(String value) {
		try {
			return value.getBytes(strings[9]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private int parseLength(byte[] bytes) {
		try {
			long value = readUnsigned(bytes, 0, bytes.length);
			if (value < 0 || value > Integer.MAX_VALUE) {
				throw new ProtocolException(strings[5] + value);
			}
			return (int) value;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static byte[] sliceBytes(byte[] data, int start, int end) {
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int size = data.length;
		if (start < 0 || start > size) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int subSize = end - start;
		int available = size - start;
		int cpSize = Math.min(subSize, available);

		byte[] sub = new byte[subSize];
		System.arraycopy(data, start, sub, 0, cpSize);
		return sub;
	}

	private byte[] sliceFrom(byte[] data, int start) {
		return sliceBytes(data, start, data.length);
	}

	private static long readUnsigned(byte[] byteRef, int offset, int count) {
		if (byteRef.length < count) {
			throw new IllegalArgumentException(strings[2]);
		}
		long sum = 0L;
		for (int i = 0; i < count; i++) {
			sum += (long) (byteRef[i + offset] & 0xFF) << (count - 1 - i) * 8;
		}
		return sum;
	}

	/**
	 * Decodes the XOR-obfuscated message strings.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private static int keyAt(int position) {
		switch (position % 5) {
		case 0:
			return 9;
		case 1:
			return 81;
		case 2:
			return 23;
		case 3:
			return 12;
		default:
			return 94;
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
