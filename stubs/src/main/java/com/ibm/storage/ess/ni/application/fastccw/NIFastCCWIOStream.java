/*
 * Stand-in for the HMC client library (outside code): the FastCCW stream to one cluster of a
 * storage system behind the HMC. The storage system is the in-memory stand-in of StorageFacility.
 * A request frame holds, as big-endian ints, the command ID, the CCW type, the LSS number, the
 * number of CCWs and the buffer size, then the buffer, then the length of the identifier buffer and
 * that buffer; several frames may come in one write. Each frame is carried out and its reply frame
 * (command ID, return code, data length, data) is queued for read().
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.storage.ess.ni.exception.NIIOException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableStorageServerException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NIFastCCWIOStream {

	private static final byte[] CLOSED = new byte[0];

	private final StorageFacility.Box box;
	private final int clusterNumber;
	private final BlockingQueue<byte[]> replies;
	private volatile boolean closed = false;

	/**
	 * Opens the stream to cluster clusterNumber of the storage system essName (type.sequence) at the
	 * HMC hmcAddress, which must point at this machine; at most queueSize replies wait unread.
	 */
	public NIFastCCWIOStream(String hmcAddress, String essName, int clusterNumber, int queueSize)
			throws NIServerException {
		NIHMCConnection.checkAddress(hmcAddress);
		this.box = StorageFacility.box(essName);
		if (box == null) {
			throw new NIUnavailableStorageServerException("Storage system " + essName + " is not managed by " + hmcAddress);
		}
		this.clusterNumber = clusterNumber;
		this.replies = new ArrayBlockingQueue<byte[]>(Math.max(1, queueSize) + 1);
	}

	/**
	 * Carries out the request frames in bytes and queues their replies.
	 *
	 * @throws NIIOException reason 1 when the reply queue is full, 2 when the stream is closed or
	 *             a frame is cut short
	 */
	public void write(byte[] bytes) throws NIIOException {
		if (closed) {
			throw new NIIOException("FastCCW stream to " + box.getName() + " is closed", 2);
		}
		ByteBuffer in = ByteBuffer.wrap(bytes);
		try {
			while (in.remaining() >= 20) {
				int commandID = in.getInt();
				int ccwType = in.getInt();
				in.getInt(); // the LSS, which the CCWs name themselves
				int numberCCWs = in.getInt();
				byte[] buffer = new byte[in.getInt()];
				in.get(buffer);
				byte[] ids = new byte[in.getInt()];
				in.get(ids);
				CCWProcessor.Reply reply = CCWProcessor.run(box, ccwType, numberCCWs, buffer, ids);
				ByteBuffer out = ByteBuffer.allocate(12 + reply.data.length);
				out.putInt(commandID).putInt(reply.returnCode).putInt(reply.data.length).put(reply.data);
				if (replies.remainingCapacity() <= 1 || !replies.offer(out.array())) {
					throw new NIIOException("Reply queue of " + box.getName() + " is full", 1);
				}
			}
		} catch (BufferUnderflowException | NegativeArraySizeException e) {
			throw new NIIOException("Incomplete request frame for " + box.getName(), 2);
		}
	}

	/**
	 * The next reply frame; waits until one is there.
	 *
	 * @throws NIIOException reason 2 once the stream is closed
	 */
	public byte[] read() throws NIIOException, InterruptedException {
		byte[] reply = closed ? CLOSED : replies.take();
		if (reply == CLOSED) {
			replies.offer(CLOSED);
			throw new NIIOException("FastCCW stream to " + box.getName() + " is closed", 2);
		}
		return reply;
	}

	public void close() {
		closed = true;
		replies.clear();
		replies.offer(CLOSED);
	}

	public String getEssName() {
		return box.getName();
	}

	public int getClusterNumber() {
		return clusterNumber;
	}
}
