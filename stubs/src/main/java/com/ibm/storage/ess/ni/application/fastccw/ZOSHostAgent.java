/*
 * Device stand-in (outside program): the agent of a z/OS host that the server reaches over TCP
 * (the byte protocol of 003_api client/zos/ip). It serves the DS8000 boxes of StorageFacility, the
 * in-memory boxes of the HMC stand-in: a login (fc 200) with the user and password it was started
 * with, the discovery of the CKD volumes it sees (fc 6, 11, 12), CCW commands on the boxes (fc 1)
 * and their results (fc 2), event registration and polling (fc 20-26, an event for each volume
 * whose copy state changed since the last poll), and HyperSwap (see HyperSwapAgent).
 * Requests are EBCDIC headers (TLH, TIH) with big-endian numbers; each answer (TOH) carries the
 * user token of its request.
 * Start: java -cp CLASSPATH com.ibm.storage.ess.ni.application.fastccw.ZOSHostAgent PORT USER
 * PASSWORD [SYSTEM SYSPLEX [KEYSTORE KEYSTORE_PASSWORD]]; with a key store it listens over TLS.
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Box;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Lss;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Pair;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Volume;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ZOSHostAgent implements Runnable {

	static final Charset EBCDIC = Charset.forName("Cp1047");
	static final int TOH_SIZE = 56;
	static final int TIH_SIZE = 60;
	static final int ELEMENT_SIZE = 48;

	static final int RC_OK = 0;
	static final int RC_RESULTS_IN_PROGRESS = 101;
	static final int RC_DEVICE_NOT_FOUND = 905;
	static final int RC_INVALID_FC = 906;
	static final int RC_INSUFFICIENT_BYTES = 945;
	static final int RC_NOT_IN_DEVICE_LIST = 970;
	static final int RC_NO_EVENTS = 982;
	static final int RC_LOGIN_REFUSED = 8;

	private final ServerSocket server;
	private final String user;
	private final String password;
	final String system;
	final String sysplex;

	private ZOSHostAgent(ServerSocket server, String user, String password, String system, String sysplex) {
		this.server = server;
		this.user = user;
		this.password = password;
		this.system = system;
		this.sysplex = sysplex;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server;
		if (args.length >= 7) {
			KeyStore store = KeyStore.getInstance("jks");
			try (InputStream in = new FileInputStream(args[5])) {
				store.load(in, args[6].toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, args[6].toCharArray());
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]), 50,
					InetAddress.getLoopbackAddress());
		} else {
			server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		}
		System.out.println("z/OS host agent on port " + server.getLocalPort());
		start(server, args[1], args[2], args.length > 3 ? args[3] : "SYS1", args.length > 4 ? args[4] : "PLEX1").join();
	}

	/**
	 * Serves the host on the socket until it is closed.
	 */
	public static Thread start(ServerSocket server, String user, String password, String system, String sysplex) {
		Thread t = new Thread(new ZOSHostAgent(server, user, password, system, sysplex), "ZOSHostAgent");
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> new Session(socket).serve(), "ZOSHostAgent session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One connection of the server: its login, results, events and HyperSwap requests. */
	final class Session {
		private final Socket socket;
		private OutputStream out;
		private boolean loggedIn;
		/** Results of the CCWs carried out, as FC_GET_CCW_RESULTS hands them out. */
		private final List<byte[]> results = new ArrayList<byte[]>();
		/** Registered boxes for events; null when all are registered. */
		private Set<String> registered = new HashSet<String>();
		private boolean eventsHeld;
		/** The copy state of each volume at the last event poll. */
		private Map<String, String> lastStates;
		final HyperSwapAgent hyperSwap = new HyperSwapAgent(this);

		Session(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				out = s.getOutputStream();
				while (true) {
					byte[] head = new byte[8];
					in.readFully(head);
					int size = ByteBuffer.wrap(head).getInt(4);
					byte[] packet = Arrays.copyOf(head, Math.max(size, 28));
					in.readFully(packet, 8, packet.length - 8);
					handle(packet);
				}
			} catch (IOException e) {
				// the server went away
			}
		}

		private void handle(byte[] p) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(p);
			int fc = b.getInt(8);
			if (new String(p, 0, 3, EBCDIC).equals("TLH")) {
				byte[] token = Arrays.copyOfRange(p, 12, 28);
				loggedIn = text(p, 28, 8).equals(user) && text(p, 36, 8).equals(password);
				byte[] names = new byte[16];
				put(names, 0, system, 8);
				put(names, 8, sysplex, 8);
				reply(fc, token, loggedIn ? RC_OK : RC_LOGIN_REFUSED, loggedIn ? names : new byte[0]);
				return;
			}
			byte[] token = Arrays.copyOfRange(p, 16, 32);
			int outSize = b.getInt(12);
			byte[] input = Arrays.copyOfRange(p, TIH_SIZE, Math.max(TIH_SIZE, p.length));
			if (!loggedIn) {
				reply(fc, token, RC_LOGIN_REFUSED, new byte[0]);
			} else if (fc == 199) {
				hyperSwap.hold(token, outSize);
			} else {
				synchronized (StorageFacility.class) {
					answer(fc, token, input, outSize);
				}
			}
		}

		private void answer(int fc, byte[] token, byte[] input, int outSize) throws IOException {
			switch (fc) {
				case 6: // offline discovery
				case 11: // OEM discovery: the boxes are known at once
					reply(fc, token, RC_OK, new byte[0]);
					return;
				case 12:
					discoveryResults(token, outSize);
					return;
				case 1:
					issueCCW(token, input);
					return;
				case 2:
					ccwResults(token, outSize);
					return;
				case 20:
				case 21:
					register(fc, token, input);
					return;
				case 22:
				case 23:
					eventsHeld = fc == 22;
					reply(fc, token, RC_OK, input);
					return;
				case 24:
					lastStates = null;
					reply(fc, token, RC_OK, input);
					return;
				case 25:
					events(token, outSize);
					return;
				case 26:
					reply(fc, token, RC_OK, input);
					return;
				default:
					if (!hyperSwap.answer(fc, token, input)) {
						reply(fc, token, RC_INVALID_FC, new byte[0]);
					}
			}
		}

		/** Writes one answer (TOH header and data) for the request with the token. */
		synchronized void reply(int fc, byte[] token, int rc, byte[] data) throws IOException {
			ByteBuffer r = ByteBuffer.allocate(TOH_SIZE + data.length);
			r.put("TOH".getBytes(EBCDIC)).put((byte) 1).putInt(TOH_SIZE + data.length).putInt(fc).put(token).putInt(rc)
					.putInt(0).putInt(data.length);
			r.position(TOH_SIZE);
			r.put(data);
			out.write(r.array());
			out.flush();
		}

		// -------------------------------------------------------------- discovery

		/**
		 * One discovery entry after the 8-byte control area: the boxes, their CKD LSSs and volumes
		 * as 48-byte records.
		 */
		private void discoveryResults(byte[] token, int outSize) throws IOException {
			List<Box> boxes = new ArrayList<Box>(StorageFacility.boxes().values());
			int lssCount = 0;
			int volumeCount = 0;
			for (Box box : boxes) {
				for (Lss lss : ckd(box)) {
					lssCount++;
					volumeCount += lss.volumes.size();
				}
			}
			int entrySize = 24 + ELEMENT_SIZE * (boxes.size() + lssCount + volumeCount);
			byte[] r = new byte[Math.max(8 + entrySize, outSize)];
			ByteBuffer b = ByteBuffer.wrap(r);
			if (8 + entrySize > outSize) {
				b.putInt(4, 8 + entrySize - outSize);
				reply(12, token, RC_INSUFFICIENT_BYTES, Arrays.copyOf(r, outSize));
				return;
			}
			b.putInt(4, entrySize);
			int e = 8;
			b.putInt(e + 12, entrySize).putShort(e + 18, (short) boxes.size()).putInt(e + 20, 24);
			int lssAt = 24 + ELEMENT_SIZE * boxes.size();
			int volumeAt = lssAt + ELEMENT_SIZE * lssCount;
			for (int i = 0; i < boxes.size(); i++) {
				Box box = boxes.get(i);
				int at = e + 24 + ELEMENT_SIZE * i;
				System.arraycopy(storageId(box), 0, r, at, 26);
				b.putShort(at + 26, (short) ckd(box).size()).putInt(at + 28, lssAt).putLong(at + 32, box.wwnn);
				for (Lss lss : ckd(box)) {
					at = e + lssAt;
					put(r, at, zeroFilled(box.sequence, 12), 12);
					r[at + 12] = (byte) lss.number;
					b.putShort(at + 14, (short) lss.ssid).putShort(at + 18, (short) lss.volumes.size()).putInt(at + 20, volumeAt);
					lssAt += ELEMENT_SIZE;
					for (Volume v : lss.volumes.values()) {
						at = e + volumeAt;
						r[at] = (byte) lss.number;
						r[at + 1] = (byte) v.number;
						b.putShort(at + 6, (short) (lss.number << 8 | v.number)).putInt(at + 8, (int) (v.tracks() / 15))
								.putInt(at + 12, v.trackSize()).putShort(at + 16, (short) 15);
						put(r, at + 18, volser(v), 6);
						put(r, at + 24, "3390", 8);
						volumeAt += ELEMENT_SIZE;
					}
				}
			}
			reply(12, token, RC_OK, Arrays.copyOf(r, 8 + entrySize));
		}

		// -------------------------------------------------------------- CCWs

		/**
		 * Carries out a CCW: the storage identifier, LSS and CCA of the device it is issued
		 * through (28 bytes), then the request frame of the HMC's FastCCW streams.
		 */
		private void issueCCW(byte[] token, byte[] input) throws IOException {
			Box box = boxOf(input, 0);
			if (box == null || input.length < 48) {
				reply(1, token, RC_DEVICE_NOT_FOUND, new byte[0]);
				return;
			}
			ByteBuffer in = ByteBuffer.wrap(input, 28, input.length - 28);
			int commandID = in.getInt();
			int ccwType = in.getInt();
			in.getInt();
			int numberCCWs = Math.max(1, in.getInt());
			byte[] buffer = new byte[in.getInt()];
			in.get(buffer);
			byte[] ids = new byte[in.getInt()];
			in.get(ids);
			CCWProcessor.Reply reply = CCWProcessor.run(box, ccwType, numberCCWs, buffer, ids);
			for (int i = 0; i < numberCCWs; i++) {
				byte[] sense = reply.data;
				int status = reply.returnCode;
				if (ccwType == CCWProcessor.CCW_TYPE_COMMAND) {
					int cca = 4 * i + 3 < ids.length ? ids[4 * i + 3] & 0xff : 0;
					sense = reply.data.length >= 32 * (cca + 1) ? Arrays.copyOfRange(reply.data, 32 * cca, 32 * cca + 32)
							: new byte[0];
					status = sense.length > 0 && sense[0] != 0 ? CCWProcessor.RC_SENSE : RC_OK;
				}
				results.add(ByteBuffer.allocate(16 + sense.length).putInt(commandID).putInt(i + 1).putInt(status)
						.putInt(sense.length).put(sense).array());
			}
			reply(1, token, RC_OK, new byte[0]);
		}

		private void ccwResults(byte[] token, int outSize) throws IOException {
			if (results.isEmpty()) {
				reply(2, token, RC_RESULTS_IN_PROGRESS, new byte[0]);
				return;
			}
			ByteBuffer r = ByteBuffer.allocate(outSize);
			r.putInt(0);
			int count = 0;
			while (!results.isEmpty() && results.get(0).length <= r.remaining()) {
				r.put(results.remove(0));
				count++;
			}
			r.putInt(0, count);
			reply(2, token, RC_OK, Arrays.copyOf(r.array(), r.position()));
		}

		// -------------------------------------------------------------- events

		/**
		 * Registers (fc 20) or deregisters (fc 21) all boxes ("ALL") or the listed ones, each
		 * answered with a return code in its element.
		 */
		private void register(int fc, byte[] token, byte[] input) throws IOException {
			byte[] r = input.clone();
			boolean all = text(input, 0, 3).equals("ALL");
			if (all) {
				registered = fc == 20 ? null : new HashSet<String>();
			} else {
				int count = ByteBuffer.wrap(input).getInt(4);
				int size = fc == 20 ? 34 : 36;
				for (int i = 0; i < count; i++) {
					int at = 8 + size * i;
					int idAt = fc == 20 ? at + 2 : at;
					Box box = boxOf(input, idAt);
					int rc = box == null ? RC_NOT_IN_DEVICE_LIST : RC_OK;
					ByteBuffer.wrap(r).putShort(fc == 20 ? at : at + 26, (short) rc);
					if (box != null && registered == null && fc == 21) {
						registered = new HashSet<String>(StorageFacility.boxes().keySet());
					}
					if (box != null && registered != null) {
						if (fc == 20) {
							registered.add(box.getName());
						} else {
							registered.remove(box.getName());
						}
					}
				}
			}
			reply(fc, token, RC_OK, r);
		}

		/**
		 * An event for each volume of a registered box whose copy state changed since the last
		 * poll; the first poll only records the states.
		 */
		private void events(byte[] token, int outSize) throws IOException {
			if (eventsHeld) {
				reply(25, token, RC_NO_EVENTS, new byte[0]);
				return;
			}
			Map<String, String> states = new HashMap<String, String>();
			List<Volume> changed = new ArrayList<Volume>();
			for (Box box : StorageFacility.boxes().values()) {
				if (registered != null && !registered.contains(box.getName())) {
					continue;
				}
				for (Lss lss : ckd(box)) {
					for (Volume v : lss.volumes.values()) {
						String state = copyState(v);
						states.put(v.id(), state);
						if (lastStates != null && !state.equals(lastStates.get(v.id()))) {
							changed.add(v);
						}
					}
				}
			}
			lastStates = states;
			int count = Math.min(changed.size(), (outSize - 8) / 60);
			if (count == 0) {
				reply(25, token, RC_NO_EVENTS, new byte[0]);
				return;
			}
			byte[] r = new byte[8 + 60 * count];
			ByteBuffer b = ByteBuffer.wrap(r);
			b.putInt(4, count);
			for (int i = 0; i < count; i++) {
				Volume v = changed.get(i);
				int at = 8 + 60 * i;
				put(r, at, "PCIEVENT", 8);
				b.putLong(at + 8, System.currentTimeMillis());
				System.arraycopy(storageId(v.lss.box), 0, r, at + 16, 26);
				r[at + 42] = (byte) v.lss.number;
				r[at + 43] = (byte) v.number;
				b.putShort(at + 44, (short) v.lss.ssid);
				put(r, at + 48, volser(v), 6);
				b.putShort(at + 56, (short) (v.lss.number << 8 | v.number));
			}
			reply(25, token, RC_OK, r);
		}
	}

	/** The pair and FlashCopy states of a volume, to see that they changed. */
	static String copyState(Volume v) {
		StringBuilder s = new StringBuilder();
		for (Pair p : v.primaryOf) {
			p.advance();
			s.append(p.secondary.id()).append('=').append(p.state).append(';');
		}
		if (v.secondaryOf != null) {
			v.secondaryOf.advance();
			s.append("<").append(v.secondaryOf.primary.id()).append('=').append(v.secondaryOf.state);
		}
		return s.append('/').append(v.flashes.size()).toString();
	}

	/** The CKD LSSs of a box, the ones a z/OS host sees. */
	static List<Lss> ckd(Box box) {
		List<Lss> result = new ArrayList<Lss>();
		for (Lss lss : box.lsss.values()) {
			if (!lss.fb) {
				result.add(lss);
			}
		}
		return result;
	}

	/** The 26-byte storage identifier: type, model, manufacturer, plant and sequence. */
	static byte[] storageId(Box box) {
		byte[] id = new byte[26];
		put(id, 0, zeroFilled(box.type, 6), 6);
		put(id, 6, box.model, 3);
		put(id, 9, "IBM", 3);
		put(id, 12, "13", 2);
		put(id, 14, zeroFilled(box.sequence, 12), 12);
		return id;
	}

	/** The box a storage identifier at offset names, by its sequence. */
	static Box boxOf(byte[] b, int offset) {
		return b.length < offset + 26 ? null : StorageFacility.boxBySerial(text(b, offset + 14, 12));
	}

	static Volume volume(String essName, int lss, int cca) {
		Box box = StorageFacility.box(essName);
		return box == null ? null : box.volume(lss, cca);
	}

	static String volser(Volume v) {
		String seq = v.lss.box.sequence;
		return seq.substring(seq.length() - 2) + String.format("%02X%02X", v.lss.number, v.number);
	}

	static String zeroFilled(String s, int length) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < length) {
			b.insert(0, '0');
		}
		return b.toString();
	}

	static String text(byte[] b, int offset, int length) {
		return new String(b, offset, Math.min(length, b.length - offset), EBCDIC).trim();
	}

	/** Writes s at offset as EBCDIC, blank filled to length. */
	static void put(byte[] b, int offset, String s, int length) {
		byte[] t = String.format("%-" + length + "s", s).getBytes(EBCDIC);
		System.arraycopy(t, 0, b, offset, length);
	}
}
