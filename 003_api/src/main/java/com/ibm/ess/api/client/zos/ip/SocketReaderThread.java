/*
 * Background reader that turns the socket's byte stream into reply packets for one
 * ZOSSocketConnection. Each pass reads a fixed 56-byte header under the connection's reader lock,
 * reads any payload the header's size field announces, then logs the packet and hands it to
 * markComplete outside the lock. The loop ends on shutdown or on any Throwable; an unplanned
 * failure closes the connection with IO_READ_EXCEPTION, and the input stream is closed either way.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread in which data from the socket input stream will be read.
 */
public class SocketReaderThread extends Thread {
	/**
	 * Shared by all instances, so each thread gets a distinct numbered name.
	 */
	private final static AtomicInteger threadCount = new AtomicInteger(0);
	private final static int READ_CHUNK_SIZE = 8192;
	private final Socket socket;
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	private final ZOSSocketConnection connection;
	public SocketReaderThread(Socket socket, ZOSSocketConnection connection) {
		super("SocketReaderThread" + threadCount.getAndIncrement());
		this.socket = socket;
		this.connection = connection;
	}
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	
	@Override
	public void run() {
		final String METHOD = "run";
		InputStream input = null;

		Logger.entry(this, METHOD,"");

		try {
			// The flag is checked only between packets, so a thread inside a read keeps waiting
			// until that read returns or throws.
			while (!shutdown.get()) {
				byte[] header = new byte[BHIMYTOH.HEADER_SIZE];
				BHIMYTOH headerWrapper;
				//To prevent multiple threads from running this code at same time.
				Object readerLock=this.connection.getReaderLock();
				// The header and its payload are read under one lock, so another reader on the
				// same connection cannot take bytes from between them.
				synchronized(readerLock){
					input = this.socket.getInputStream();
					IOTools.readInputStreamWrapper(header.length, input, header);
	
					headerWrapper = new BHIMYTOH(header);
					int numAdditionalBytes = headerWrapper.getNumAdditionalBytes();
					if (numAdditionalBytes > 0) {
						
						byte[] data = readData(input, numAdditionalBytes);
						headerWrapper.setData(data);
					}
				}
				Logger.info(this, METHOD, this.connection.getTracePrefix() + headerWrapper.toString());
				this.connection.markComplete(headerWrapper);
			}
		} catch (Throwable t) {
			Logger.exception(this, METHOD, t);
			
			if (!this.shutdown.get()){ //Don't mark closed if it was on purpose
				this.connection.close(ConnectionErrorReason.IO_READ_EXCEPTION);
			}
		} finally {
			if (input != null){
				try {
					input.close();
				} catch (IOException e) {
					Logger.exception(this, METHOD, e);
				}
			}
		}

		Logger.exit(this, METHOD,"Shutdown = " + this.shutdown.get());

	}
	
	/**
	 * Reads the given number of bytes in chunks, so that memory grows only
	 * with the data actually received.
	 */
	private static byte[] readData(InputStream input, int length) throws Exception {
		// For 20000 bytes the buffer is 8192 and the passes read 8192, 8192 and 3616 bytes; a
		// 100-byte payload uses a single 100-byte buffer.
		int chunkSize = Math.min(length, READ_CHUNK_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			IOTools.readInputStreamWrapper(count, input, chunk);
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}
	
	public void shutdown() {
		Logger.info(this, "shutdown","Notifying of shutdown");
		this.shutdown.set(true);
	}
}
