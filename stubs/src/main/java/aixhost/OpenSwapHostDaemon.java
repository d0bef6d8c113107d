/*
 * Stand-in for the Open HyperSwap daemon of an AIX host (plain stand-in: the host is another
 * program, not rebuilt). It listens over TLS on a port of this machine given on its command line
 * and speaks the openswap.comm packets the server's AIXConnection sends (14-byte Header, ASCII
 * bodies; a reply is typed request + 0x64 and carries the request's sequence number). It keeps the
 * HyperSwap sessions the server loads, checked against the volumes the host sees (a data file,
 * default aix-host-volumes.txt on the class path), and answers heartbeats, configuration queries
 * and loads, purges and removals, and the quiesce, resume and swap-and-resume I/O commands from
 * that state. Its operator (standard input, or a caller in the same JVM) can send the host's
 * events: "check SESSION VOLUME [ERROR]" (CHK_HS_ACTION), "changed SESSION" (HS_CONFIG_CHG_EVT),
 * "disable SESSION [ERROR]" and "enable SESSION" (REQ_CHG_HS_STATE).
 *
 * Start: java -cp target/classes aixhost.OpenSwapHostDaemon PORT [VOLUMES-FILE [KEYSTORE]]
 */
package aixhost;

import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenSwapHostDaemon implements Runnable
{
	/** ResponseCode ordinals: Success, CheckPairs, SessionNotFound. */
	private static final int SUCCESS = 0, CHECK_PAIRS = 2, SESSION_NOT_FOUND = 3;

	/** Direction message values. */
	private static final int REVERSE = 2, FORWARD = 4;

	/** One HyperSwap session loaded on the host. */
	public static final class HostSession
	{
		public int direction;

		public boolean quiesced;

		public boolean enabled = true;

		/** source and target of each pair, in the host's form (2107.FA121.1000) */
		public final List<String[]> pairs = new ArrayList<String[]>();
	}

	private final ServerSocket server;

	private final Set<String> volumes = new HashSet<String>();

	private final Map<String, HostSession> sessions = Collections.synchronizedMap(new LinkedHashMap<String, HostSession>());

	private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

	private final AtomicInteger eventSequence = new AtomicInteger(100000);

	/** What the server answered to this host's state-change requests, e.g. "S1 granted". */
	public final List<String> stateChangeAnswers = new CopyOnWriteArrayList<String>();

	public OpenSwapHostDaemon(int port, Reader volumeList, String keyStore, String password) throws Exception
	{
		BufferedReader in = new BufferedReader(volumeList);
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				volumes.add(line.trim().toUpperCase());
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream store = new FileInputStream(keyStore)) {
			keys.load(store, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), null, null);
		server = context.getServerSocketFactory().createServerSocket(port);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public HostSession getSession(String name)
	{
		return sessions.get(name);
	}

	public void close() throws IOException
	{
		server.close();
	}

	/** Accepts the server's connections, each served by a thread of its own. */
	public void run()
	{
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "aixhost-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket s)
	{
		OutputStream out = null;
		try (Socket socket = s) {
			out = socket.getOutputStream();
			clients.add(out);
			InputStream in = socket.getInputStream();
			while (true) {
				Packet request = Packet.readBody(Header.readHeader(in), in);
				String reply = answer(request.getMessageType(), new String(request.getBody(), StandardCharsets.US_ASCII));
				if (reply != null)
					send(out, MessageType.lookup((short) (request.getMessageType().getId() + 0x64)), request.getSequenceNumber(), reply);
			}
		} catch (IOException e) {
			// the server closed the connection
		} finally {
			clients.remove(out);
		}
	}

	private static void send(OutputStream out, MessageType type, int sequence, String body) throws IOException
	{
		Packet p = new Packet(type, body.getBytes(StandardCharsets.US_ASCII));
		p.setSequenceNumber(sequence);
		ByteBuffer bytes = p.getBytes();
		synchronized (out) {
			out.write(bytes.array(), 0, bytes.position());
			out.flush();
		}
	}

	/** @return the body of the reply, or null for a message that gets none */
	String answer(MessageType type, String body)
	{
		String[] lines = body.split("\n", -1);
		switch (type) {
		case HEARTBEAT:
			return "";
		case GET_HS_CONFIG:
			return configuration();
		case SET_HS_CONFIG:
			return setConfiguration(lines);
		case QUIESCE_IO:
		case RESUME_IO:
		case SWAP_PG_RESUME_IO:
			return io(type, name(lines[0]), lines.length > 1 ? lines[1].trim() : "");
		case REQ_CHG_HS_STATE_RSP:
			stateChangeAnswers.add(name(lines[0]) + ("0".equals(lines[1].trim()) ? " granted" : " denied"));
			return null;
		default:
			return null;
		}
	}

	private static String name(String sessionLine)
	{
		return sessionLine.replaceFirst("_SESSION_=", "").trim();
	}

	private String configuration()
	{
		StringBuilder b = new StringBuilder().append(SUCCESS).append('\n');
		synchronized (sessions) {
			for (Map.Entry<String, HostSession> e : sessions.entrySet()) {
				HostSession hs = e.getValue();
				b.append("_SESSION_=").append(e.getKey()).append('\n').append(hs.direction).append('\n').append(1).append('\n');
				for (String[] pair : hs.pairs)
					b.append(pair[0]).append('\t').append(pair[1]).append('\t').append(hs.direction).append('\t').append(hs.enabled ? 1 : 0).append('\n');
			}
		}
		return sessions.isEmpty() ? b.append('\n').toString() : b.toString();
	}

	/** Loads a session (its pairs follow the session lines), or purges or removes it (no pairs). */
	private String setConfiguration(String[] lines)
	{
		String name = name(lines[0]);
		int direction = Integer.parseInt(lines[1].trim());
		boolean force = "1".equals(lines[2].trim());
		List<String[]> pairs = new ArrayList<String[]>();
		for (int i = 3; i < lines.length && !lines[i].isEmpty(); i++)
			pairs.add(lines[i].split("\t"));
		if (pairs.isEmpty()) {
			HostSession removed = sessions.remove(name);
			return (removed == null && force ? SESSION_NOT_FOUND : SUCCESS) + "\n_SESSION_=" + name + "\n";
		}
		StringBuilder rows = new StringBuilder();
		boolean allLoaded = true;
		for (String[] pair : pairs) {
			String error = "Success";
			if (!volumes.contains(pair[0].toUpperCase()) || !volumes.contains(pair[1].toUpperCase()))
				error = "HostMissingOneVolume";
			else if (heldByAnother(name, pair))
				error = "PairManagedByAnotherSession";
			allLoaded &= "Success".equals(error);
			rows.append(pair[0]).append('\t').append(pair[1]).append('\t').append(direction).append('\t').append(error).append("\tConfigure\n");
		}
		if (allLoaded) {
			HostSession hs = new HostSession();
			hs.direction = direction;
			hs.pairs.addAll(pairs);
			sessions.put(name, hs);
		}
		return (allLoaded ? SUCCESS : CHECK_PAIRS) + "\n_SESSION_=" + name + "\n" + rows;
	}

	private boolean heldByAnother(String name, String[] pair)
	{
		synchronized (sessions) {
			for (Map.Entry<String, HostSession> e : sessions.entrySet())
				if (!e.getKey().equals(name))
					for (String[] held : e.getValue().pairs)
						if (held[0].equalsIgnoreCase(pair[0]) || held[1].equalsIgnoreCase(pair[1]))
							return true;
		}
		return false;
	}

	/** Quiesces or resumes the I/O of a session, or swaps it to the other side and resumes it. */
	private String io(MessageType type, String name, String direction)
	{
		HostSession hs = sessions.get(name);
		if (hs == null)
			return SESSION_NOT_FOUND + "\n_SESSION_=" + name + "\n";
		hs.quiesced = type == MessageType.QUIESCE_IO;
		if (type == MessageType.SWAP_PG_RESUME_IO)
			hs.direction = hs.direction == FORWARD ? REVERSE : FORWARD;
		StringBuilder b = new StringBuilder().append(SUCCESS).append("\n_SESSION_=").append(name).append('\n');
		for (String[] pair : hs.pairs)
			b.append(pair[0]).append('\t').append(pair[1]).append('\t').append(hs.direction).append("\t0\n");
		return b.toString();
	}

	/** Sends an event of the host to every connected server, as its operator asks. */
	public void operator(String command) throws IOException
	{
		String[] w = command.trim().split("\\s+");
		HostSession hs = w.length > 1 ? sessions.get(w[1]) : null;
		if (hs == null) {
			System.out.println("unknown session: " + command);
			return;
		}
		String body;
		MessageType type;
		if ("check".equals(w[0]) && w.length > 2) {
			type = MessageType.CHK_HS_ACTION;
			body = "_SESSION_=" + w[1] + "\n" + w[2] + "\n" + (w.length > 3 ? w[3] : "NoPathAvailable") + "\n" + command + "\n";
		} else if ("changed".equals(w[0])) {
			type = MessageType.HS_CONFIG_CHG_EVT;
			body = configuration();
		} else if ("disable".equals(w[0]) || "enable".equals(w[0])) {
			type = MessageType.REQ_CHG_HS_STATE;
			hs.enabled = "enable".equals(w[0]);
			StringBuilder b = new StringBuilder("_SESSION_=").append(w[1]).append('\n');
			for (String[] pair : hs.pairs)
				b.append(pair[0]).append('\t').append(pair[1]).append('\t').append(hs.direction).append('\t')
						.append(hs.enabled ? "Enable\tNone" : "Disable\t" + (w.length > 2 ? w[2] : "NoPathAvailable")).append('\n');
			body = b.toString();
		} else {
			System.out.println("commands: check SESSION VOLUME [ERROR] | changed SESSION | disable SESSION [ERROR] | enable SESSION");
			return;
		}
		for (OutputStream out : clients)
			send(out, type, eventSequence.incrementAndGet(), body);
	}

	public static void main(String[] args) throws Exception
	{
		Reader list = args.length > 1 ? new FileReader(args[1])
				: new InputStreamReader(OpenSwapHostDaemon.class.getResourceAsStream("/aix-host-volumes.txt"), StandardCharsets.US_ASCII);
		OpenSwapHostDaemon daemon = new OpenSwapHostDaemon(Integer.parseInt(args[0]), list,
				args.length > 2 ? args[2] : "etc/aixhostKeyStore.jks", "CHANGE_ME");
		new Thread(daemon, "aixhost").start();
		System.out.println("AIX host stand-in listening on port " + daemon.getPort());
		BufferedReader operator = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = operator.readLine()) != null;)
			if (!line.trim().isEmpty())
				daemon.operator(line);
	}
}
