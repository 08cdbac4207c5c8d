/*
 * Stand-in for the RFID reader device. It speaks the reader frames that
 * de.renrator.protocols.ProtocolFunctions builds and reads, with its own small frame code,
 * answering from settings and tags read from a text file (format in the README). plugIn()
 * attaches a reader to a port name (USB device name, serial device, Bluetooth MAC...); the port
 * stand-ins open a Session on the reader plugged in under their name.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderStandIn {

	private static final int SOF = 0x02;
	private static final int MAX_FRAME = 4096;
	private static final int EEPROM_SIZE = 8192;
	private static final byte[] NO_TAG = { 0x01 };
	private static final byte[] ERROR = { 0x02 };
	/** Non-frame bytes become one raw request once the host has been quiet this long. */
	private static final long RAW_QUIET_MS = 30;
	/** A started but incomplete frame is given up (taken as raw bytes) after this long. */
	private static final long FRAME_QUIET_MS = 1000;
	private static final long HEARTBEAT_MS = 1000;

	private static final Map<String, ReaderStandIn> ports = new HashMap<>();

	private byte[] readerId = { 0, 0, 0, 1 };
	private boolean spc = false;
	private int deviceType = 0;
	private char hwLetter = 'A';
	private int hwMajor, hwMinor, fwMajor, fwMinor, fwPatch;
	private final List<byte[]> blocks = new ArrayList<>();
	private int battery = 0;
	private String prefix = "";
	private String suffix = "";
	private final byte[] eeprom = new byte[EEPROM_SIZE];
	private final List<Tag> tags = new ArrayList<>();

	private static final class Tag {
		int interfaceType, protocolType, mask, antenna;
		byte[] id;
		byte[] rssi = new byte[2];
		byte[] pcEpc = new byte[0];
		final Map<Integer, byte[]> pages = new HashMap<>();
		final Set<Integer> readOnly = new HashSet<>();
	}

	private ReaderStandIn() { }

	// ---- reader file ----

	public static ReaderStandIn load(File file) throws IOException {
		return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException naming the line that cannot be read
	 */
	public static ReaderStandIn parse(String text) {
		ReaderStandIn r = new ReaderStandIn();
		Tag tag = null;
		String[] lines = text.split("\r\n|\r|\n");
		for (int n = 0; n < lines.length; n++) {
			String line = stripComment(lines[n]).trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] w = line.split("\\s+", 2);
			String rest = (w.length > 1) ? w[1] : "";
			try {
				switch (w[0].toLowerCase(Locale.ROOT)) {
				case "id":
					r.readerId = hex(rest, 4);
					break;
				case "mode":
					if (!rest.equals("desktop") && !rest.equals("spc")) {
						throw new IllegalArgumentException("mode is desktop or spc");
					}
					r.spc = rest.equals("spc");
					break;
				case "devicetype":
					r.deviceType = number(rest, 0xFFFF);
					break;
				case "hardware": {
					Matcher m = Pattern.compile("([A-Za-z])(\\d+)\\.(\\d+)").matcher(rest);
					if (!m.matches()) {
						throw new IllegalArgumentException("hardware like D3.22");
					}
					r.hwLetter = m.group(1).charAt(0);
					r.hwMajor = number(m.group(2), 255);
					r.hwMinor = number(m.group(3), 255);
					break;
				}
				case "firmware": {
					Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(rest);
					if (!m.matches()) {
						throw new IllegalArgumentException("firmware like 4.1.0");
					}
					r.fwMajor = number(m.group(1), 255);
					r.fwMinor = number(m.group(2), 255);
					r.fwPatch = number(m.group(3), 255);
					break;
				}
				case "block":
					r.blocks.add(hex(rest, -1));
					break;
				case "battery":
					r.battery = number(rest, 2);
					break;
				case "prefix":
					r.prefix = text(rest);
					break;
				case "suffix":
					r.suffix = text(rest);
					break;
				case "eeprom": {
					String[] a = rest.split("\\s+", 2);
					int address = number(a[0], EEPROM_SIZE - 1);
					String value = (a.length > 1) ? a[1] : "";
					byte[] bytes = value.startsWith("\"") ? text(value).getBytes(StandardCharsets.ISO_8859_1) : hex(value, -1);
					if (address + bytes.length > EEPROM_SIZE) {
						throw new IllegalArgumentException("past the end of the EEPROM");
					}
					System.arraycopy(bytes, 0, r.eeprom, address, bytes.length);
					break;
				}
				case "tag": {
					String[] a = rest.split("\\s+");
					if (a.length < 3 || a.length % 2 == 0) {
						throw new IllegalArgumentException("tag <interface> <protocol> <id> [key value]...");
					}
					tag = new Tag();
					tag.interfaceType = number(a[0], 0xFFFF);
					tag.protocolType = number(a[1], 0xFFFF);
					tag.id = hex(a[2], -1);
					for (int i = 3; i < a.length; i += 2) {
						switch (a[i]) {
						case "mask": tag.mask = (int) Long.parseLong(a[i + 1], 16); break;
						case "antenna": tag.antenna = number(a[i + 1], 255); break;
						case "rssi": tag.rssi = hex(a[i + 1], 2); break;
						case "pcepc": tag.pcEpc = hex(a[i + 1], -1); break;
						default: throw new IllegalArgumentException("unknown tag key " + a[i]);
						}
					}
					r.tags.add(tag);
					break;
				}
				case "page": {
					if (tag == null) {
						throw new IllegalArgumentException("page before any tag");
					}
					String[] a = rest.split("\\s+", 2);
					int page = number(a[0], 255);
					String value = (a.length > 1) ? a[1] : "";
					if (value.startsWith("ro ") || value.equals("ro")) {
						tag.readOnly.add(page);
						value = value.substring(2);
					}
					tag.pages.put(page, hex(value, -1));
					break;
				}
				default:
					throw new IllegalArgumentException("unknown key");
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("reader file line " + (n + 1) + " '" + lines[n].trim() + "': " + e.getMessage(), e);
			}
		}
		return r;
	}

	/** Cuts a '#' comment, but not a '#' inside "text". */
	private static String stripComment(String line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '\\') {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == '#' && !quoted) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	/** Decimal, or hex with 0x. */
	private static int number(String s, int max) {
		int v = s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
		if (v < 0 || v > max) {
			throw new IllegalArgumentException(s + " out of range 0.." + max);
		}
		return v;
	}

	/** Hex digits, spaces allowed between them; count -1 for any length. */
	private static byte[] hex(String s, int count) {
		s = s.replaceAll("\\s+", "");
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			throw new IllegalArgumentException("bad hex " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		if (count >= 0 && b.length != count) {
			throw new IllegalArgumentException("needs " + count + " bytes");
		}
		return b;
	}

	/** "text" in double quotes with the escapes \r \n \t \\ \" \xHH. */
	private static String text(String s) {
		if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) {
			throw new IllegalArgumentException("text goes in double quotes");
		}
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(++i);
			switch (e) {
			case 'r': b.append('\r'); break;
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'x': b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; break;
			default: b.append(e); break;
			}
		}
		return b.toString();
	}

	// ---- ports ----

	public static void plugIn(String portName, ReaderStandIn reader) {
		synchronized (ports) {
			ports.put(portName, reader);
		}
	}

	/** @return the reader plugged in under the port name, or null */
	public static ReaderStandIn pluggedIn(String portName) {
		synchronized (ports) {
			return ports.get(portName);
		}
	}

	public Session open() {
		return new Session();
	}

	// ---- frames ----

	/** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF. */
	private static int crc(byte[] b, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static byte[] frame(int seq, int cmd, byte[] data) {
		int len = 1 + data.length + 2;
		byte[] f = new byte[4 + len];
		f[0] = SOF;
		f[1] = (byte) seq;
		f[2] = (byte) (len >> 8);
		f[3] = (byte) len;
		f[4] = (byte) cmd;
		System.arraycopy(data, 0, f, 5, data.length);
		int crc = crc(f, 0, f.length - 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		return f;
	}

	/**
	 * @return the length of the good frame starting at off, 0 while it may still be a frame
	 * (incomplete), -1 when it is none
	 */
	private static int frameLength(byte[] b, int off) {
		int size = b.length - off;
		if ((b[off] & 0xFF) != SOF) {
			return -1;
		}
		if (size < 4) {
			return 0;
		}
		int len = ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
		if (len < 3 || 4 + len > MAX_FRAME) {
			return -1;
		}
		if (size < 4 + len) {
			return 0;
		}
		int crc = ((b[off + 2 + len] & 0xFF) << 8) | (b[off + 3 + len] & 0xFF);
		return (crc(b, off, 2 + len) == crc) ? 4 + len : -1;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static int u16(byte[] d, int i) {
		return ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
	}

	// ---- commands ----

	/** @return the answer DATA: status byte, then the result */
	private synchronized byte[] command(int cmd, byte[] d) {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(0);
		switch (cmd) {
		case 0x01:
			if (d.length != 0) {
				return ERROR;
			}
			a.write(readerId, 0, 4);
			a.write(deviceType >> 8);
			a.write(deviceType);
			a.write(hwLetter);
			a.write(hwMajor);
			a.write(hwMinor);
			a.write(fwMajor);
			a.write(fwMinor);
			a.write(fwPatch);
			a.write(blocks.size());
			for (byte[] block : blocks) {
				a.write(block.length);
				a.write(block, 0, block.length);
			}
			break;
		case 0x02: {
			if (d.length != 3) {
				return ERROR;
			}
			int address = u16(d, 0);
			int count = d[2] & 0xFF;
			if (address + count > EEPROM_SIZE) {
				return ERROR;
			}
			a.write(eeprom, address, count);
			break;
		}
		case 0x10: {
			if (d.length != 8) {
				return ERROR;
			}
			int mask = (u16(d, 4) << 16) | u16(d, 6);
			for (Tag t : tags) {
				if (t.interfaceType == u16(d, 0) && t.protocolType == u16(d, 2) && (t.mask & ~mask) == 0) {
					a.write(t.id.length);
					a.write(t.id, 0, t.id.length);
					return a.toByteArray();
				}
			}
			return NO_TAG;
		}
		case 0x11: {
			if (d.length != 0) {
				return ERROR;
			}
			List<Tag> uhf = new ArrayList<>();
			for (Tag t : tags) {
				if (t.interfaceType == 868) {
					uhf.add(t);
				}
			}
			a.write(uhf.size());
			for (Tag t : uhf) {
				a.write(t.antenna);
				a.write(t.rssi.length + t.pcEpc.length);
				a.write(t.rssi, 0, t.rssi.length);
				a.write(t.pcEpc, 0, t.pcEpc.length);
			}
			break;
		}
		case 0x12:
		case 0x13: {
			// ID length, ID, page, address (2), count, and for a write the data
			int p = (d.length > 0) ? 1 + (d[0] & 0xFF) : 0;
			if (d.length < p + 4) {
				return ERROR;
			}
			byte[] id = Arrays.copyOfRange(d, 1, p);
			int page = d[p] & 0xFF;
			int address = u16(d, p + 1);
			int count = d[p + 3] & 0xFF;
			int dataLength = d.length - (p + 4);
			if (dataLength != ((cmd == 0x12) ? 0 : count)) {
				return ERROR;
			}
			Tag tag = null;
			for (Tag t : tags) {
				if (Arrays.equals(t.id, id)) {
					tag = t;
					break;
				}
			}
			if (tag == null) {
				return NO_TAG;
			}
			byte[] memory = tag.pages.get(page);
			if (memory == null || address + count > memory.length || (cmd == 0x13 && tag.readOnly.contains(page))) {
				return ERROR;
			}
			if (cmd == 0x12) {
				a.write(memory, address, count);
			} else {
				System.arraycopy(d, p + 4, memory, address, count);
			}
			break;
		}
		case 0x20:
			// Accepted by a script reader only; the data item follows as a 0x81 notification.
			if (!spc) {
				return ERROR;
			}
			break;
		default:
			return ERROR;
		}
		return a.toByteArray();
	}

	/** The script's answer: the request text (without trailing CR/LF), '=', the first tag's ID. */
	private synchronized String scriptItem(byte[] request) {
		String text = new String(request, StandardCharsets.ISO_8859_1).replaceAll("[\r\n]+$", "");
		StringBuilder id = new StringBuilder();
		if (!tags.isEmpty()) {
			for (byte b : tags.get(0).id) {
				id.append(String.format("%02X", b & 0xFF));
			}
		}
		return text + "=" + id;
	}

	/**
	 * One connection to the reader. Bytes from the host go in with write(), the reader's bytes
	 * come out with read(). Heartbeats of an SPC reader are due every second, the first one a
	 * second after open().
	 */
	public final class Session {

		private byte[] in = new byte[0];
		private byte[] out = new byte[0];
		private long lastWrite = now();
		private long nextHeartbeat = now() + HEARTBEAT_MS;
		private boolean open = true;
		private Closeable linkIn;
		private Closeable linkOut;

		private Session() { }

		private long now() {
			return System.nanoTime() / 1000000;
		}

		/** Bytes from the host, split or joined in any way. */
		public synchronized void write(byte[] data) {
			if (!open || data == null || data.length == 0) {
				return;
			}
			tick();
			in = concat(in, data);
			lastWrite = now();
			handleInput(0);
		}

		/** @return the count of bytes waiting for the host */
		public synchronized int available() {
			tick();
			return out.length;
		}

		/** Bytes to the host; does not block, 0 when there are none. */
		public synchronized int read(byte[] buffer, int offset, int length) {
			tick();
			int n = Math.max(0, Math.min(length, out.length));
			System.arraycopy(out, 0, buffer, offset, n);
			out = Arrays.copyOfRange(out, n, out.length);
			return n;
		}

		/**
		 * For stream links: daemon threads pump fromHost into write() and read() output into
		 * toHost until EOF, an I/O error or close(), which closes both streams.
		 */
		public void connect(final InputStream fromHost, final OutputStream toHost) {
			synchronized (this) {
				linkIn = fromHost;
				linkOut = toHost;
			}
			Thread pumpIn = new Thread(() -> {
				byte[] buffer = new byte[1024];
				try {
					int n;
					while (isOpen() && (n = fromHost.read(buffer)) >= 0) {
						write(Arrays.copyOf(buffer, n));
					}
				} catch (IOException e) {
					// the link is gone
				}
				close();
			}, "ReaderStandIn-in");
			Thread pumpOut = new Thread(() -> {
				byte[] buffer = new byte[1024];
				try {
					while (isOpen()) {
						int n = read(buffer, 0, buffer.length);
						if (n > 0) {
							toHost.write(buffer, 0, n);
							toHost.flush();
						} else {
							Thread.sleep(5);
						}
					}
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
				close();
			}, "ReaderStandIn-out");
			pumpIn.setDaemon(true);
			pumpOut.setDaemon(true);
			pumpIn.start();
			pumpOut.start();
		}

		public void close() {
			Closeable[] links;
			synchronized (this) {
				if (!open) {
					return;
				}
				open = false;
				in = new byte[0];
				out = new byte[0];
				links = new Closeable[] { linkIn, linkOut };
			}
			for (Closeable c : links) {
				try {
					if (c != null) {
						c.close();
					}
				} catch (IOException e) {
					// already closed
				}
			}
		}

		public synchronized boolean isOpen() {
			return open;
		}

		/** Sends the heartbeats that are due and handles input the host has left alone long enough. */
		private void tick() {
			if (!open) {
				return;
			}
			long now = now();
			while (spc && now >= nextHeartbeat) {
				out = concat(out, frame(0, 0x80, concat(readerId, new byte[] { (byte) battery })));
				nextHeartbeat += HEARTBEAT_MS;
			}
			handleInput(now - lastWrite);
		}

		/**
		 * Good frames are answered at once. Other bytes up to the next good frame are one raw
		 * request, taken once the host has been quiet for a moment (a started frame gets longer).
		 */
		private void handleInput(long quietMs) {
			while (in.length > 0) {
				int n = frameLength(in, 0);
				if (n > 0) {
					answer(Arrays.copyOf(in, n));
					in = Arrays.copyOfRange(in, n, in.length);
					continue;
				}
				if (n == 0 && quietMs < FRAME_QUIET_MS) {
					return;
				}
				int end = 1;
				while (end < in.length && frameLength(in, end) <= 0) {
					end++;
				}
				if (end == in.length && quietMs < RAW_QUIET_MS) {
					return;
				}
				byte[] request = Arrays.copyOf(in, end);
				in = Arrays.copyOfRange(in, end, in.length);
				// Only a script reader answers raw requests: prefix, data item, suffix.
				if (spc) {
					String answer = prefix + scriptItem(request) + suffix;
					out = concat(out, answer.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}

		private void answer(byte[] f) {
			int cmd = f[4] & 0xFF;
			byte[] data = Arrays.copyOfRange(f, 5, f.length - 2);
			out = concat(out, frame(f[1] & 0xFF, cmd, command(cmd, data)));
			if (cmd == 0x20 && spc) {
				byte[] item = scriptItem(data).getBytes(StandardCharsets.ISO_8859_1);
				out = concat(out, frame(0, 0x81, concat(readerId, item)));
			}
		}
	}
}
