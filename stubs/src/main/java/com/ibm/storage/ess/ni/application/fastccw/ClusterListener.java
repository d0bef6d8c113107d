/*
 * Device stand-in (outside program): the FastCCW listener of a DS8000 box that the server reaches
 * on its cluster addresses. It listens on a port of this machine for the connections of both
 * clusters, signs each on with the user and password it was started with (two length-prefixed
 * strings, answered by an int, 0 when accepted) and passes each request frame to the box's FastCCW
 * stream (the CCW processor on the in-memory box of StorageFacility, the same box the HMC stand-in
 * manages), sending back its reply frame.
 * Start: java -cp CLASSPATH com.ibm.storage.ess.ni.application.fastccw.ClusterListener PORT BOX USER
 * PASSWORD (BOX as type.sequence, e.g. 2107.FA123).
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;
import com.ibm.ess.api.tools.io.FccwSocketConnection;
import com.ibm.storage.ess.ni.exception.NIIOException;
import com.ibm.storage.ess.ni.exception.NIServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ClusterListener implements Runnable {

	static final int RC_SIGN_ON_REFUSED = 8;

	private final ServerSocket server;
	private final String box;
	private final String user;
	private final String password;

	private ClusterListener(ServerSocket server, String box, String user, String password) {
		this.server = server;
		this.box = box;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		if (StorageFacility.box(args[1]) == null) {
			throw new IllegalArgumentException("No box " + args[1] + " in " + StorageFacility.DATA_FILE);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Box " + args[1] + " listens on port " + server.getLocalPort());
		start(server, args[1], args[2], args[3]).join();
	}

	/**
	 * Serves the box's clusters on the socket until it is closed.
	 */
	public static Thread start(ServerSocket server, String box, String user, String password) {
		Thread t = new Thread(new ClusterListener(server, box, user, password), "ClusterListener " + box);
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "ClusterListener connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static byte[] read(FccwInputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		IOTools.readInputStreamWrapper(size, in, bytes);
		return bytes;
	}

	private void serve(Socket socket) {
		NIFastCCWIOStream stream = null;
		try {
			FccwSocketConnection conn = new FccwSocketConnection(socket);
			FccwInputStream in = conn.getInputStream();
			FccwOutputStream out = conn.getOutputStream();
			boolean accepted = user.equals(IOTools.readStringFromInput(in))
					& password.equals(IOTools.readStringFromInput(in));
			out.write(ByteArrayConverter.buildByteArrayFromInteger(accepted ? 0 : RC_SIGN_ON_REFUSED));
			out.commitWrites();
			if (!accepted) {
				return;
			}
			stream = new NIFastCCWIOStream(InetAddress.getLoopbackAddress().getHostAddress(), box, 0, 1);
			while (true) {
				// command ID, CCW type, LSS, number of CCWs, buffer size; the buffer; the identifier
				// buffer's length and that buffer
				byte[] head = read(in, 20);
				byte[] buffer = read(in, ByteArrayConverter.buildIntArrayFromByteArray(head)[4]);
				byte[] length = read(in, 4);
				byte[] ids = read(in, ByteArrayConverter.buildIntArrayFromByteArray(length)[0]);
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(head);
				frame.write(buffer);
				frame.write(length);
				frame.write(ids);
				stream.write(frame.toByteArray());
				out.write(stream.read());
				out.commitWrites();
			}
		} catch (IOException | NIServerException | NIIOException | InterruptedException | RuntimeException e) {
			// the connection ended or sent what is no frame
		} finally {
			if (stream != null) {
				stream.close();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
