package com.ibm.csm.server.ha;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.msg.HaMsg;
import com.ibm.csm.server.log.Log;

import java.util.LinkedList;

/**
 * This queue is synchronized to allow access by multiple consumers 
 * and suppliers protecting each thread against the others.
 * 
 */
final class HaQueue
{
	/**
	 * Default capacity, used when the configuration does not set queueSize.
	 */
	public static final int MAX_QUEUE_SIZE_HEX = 65536;
	private int maxHAQueue = CSMConfiguration.get("com.ibm.csm.server.ha.queueSize",MAX_QUEUE_SIZE_HEX);

	private final LinkedList msgQueue; 
	private final LinkedList syncQueue; 
	private final LinkedList updateQueue;

	/**
	 * Counts the items in all three lists together. The capacity check uses this total.
	 */
	private int totalQueueSize = 0;
	private boolean lockDbUpdateQueue = false;
	private boolean queueRunning = true;

	public HaQueue()
	{
		msgQueue 	= new LinkedList();
		syncQueue 	= new LinkedList();
		updateQueue = new LinkedList();

		totalQueueSize = 0;
		lockDbUpdateQueue = false;  //do not lock the db update queue at the beginning
		queueRunning = true;

		Log.debug(this,"HAQueue","Max Queue size set to "+maxHAQueue);
	}

	/**
	 * 
	 * stops the queue, then makes sure all clients are notified 
	 *
	 */
	public final synchronized void shutdownQueue()  //stops the queue
	{
		// After this, enqueues are dropped without an exception and dequeue returns null.
		// notifyAll wakes blocked consumers so they can return null.
		queueRunning = false;

		msgQueue.clear();
		syncQueue.clear();
		updateQueue.clear();

		totalQueueSize = 0;
		notifyAll();
	}

	/**
	 * returns the queue size.
	 * 
	 */
	public final synchronized int queueSize()
	{
		return totalQueueSize;
	}

	/**
	 * returns out of the queue the first object in the highest level
	 * of priority. If no objects are in the queue, the method waits
	 * 
	 */
	public final synchronized HaObject dequeue()
	{
		if (queueRunning == false)
			return null;

		HaObject dqObj = null;

		// Priority order is msgQueue, then syncQueue, then updateQueue. The update queue is read
		// only while unlocked. With nothing eligible, the consumer waits until an enqueue, an
		// unlock or a shutdown.
		while (queueRunning && (dqObj == null))
		{
			if (!msgQueue.isEmpty())
			{
				dqObj = (HaObject) msgQueue.removeFirst();
				break;
			}

			if (!syncQueue.isEmpty())
			{
				dqObj = (HaObject) syncQueue.removeFirst();
				break;
			}

			if (lockDbUpdateQueue == false)
			{
				if (!updateQueue.isEmpty())
				{
					dqObj = (HaObject) updateQueue.removeFirst();
					break;
				}
			}

			if (queueRunning == true)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ex)
				{
					// An interrupt is only logged and the consumer waits again.
					Log.exception(this,"dequeue()",ex);
				}
			}
		}

		if (queueRunning == false)
			return null;

		totalQueueSize--;

		return dqObj;
	}

	/**
	 * Locks or unlocks the DB update queue.
	 * @param lockQueue
	 */
	public final synchronized void lockUpdateQueue(boolean lockQueue)
	{
		// Wakes waiting consumers so they can recheck the update queue after an unlock.
		this.lockDbUpdateQueue = lockQueue;
		notifyAll();
	}
	////////////////////////////////////////////////////////////////
	//PRIVATE QUEUING METHODS
	////////////////////////////////////////////////////////////////
	private final synchronized void checkQueueSize() throws HaQueueFullException
	{
		// With 65536 allowed, the 65536th item is accepted and the 65537th is rejected.
		if ((totalQueueSize + 1) > maxHAQueue)
			throw new HaQueueFullException("The HA QUEUE is FULL with "+MAX_QUEUE_SIZE_HEX + " objects");
	}

	private final synchronized void addObjectToQueue(LinkedList queue, HaObject obj) throws HaQueueFullException
	{
		if (queueRunning == false)
			return;

		checkQueueSize();

		queue.addLast(obj);
		totalQueueSize++;
		notifyAll();
	}

	////////////////////////////////////////////////////////////////
	//PUBLIC ENQUEUE METHODS
	////////////////////////////////////////////////////////////////	

	/**
	 * enqueues the standard m3k objects. this will have a higher priority
	 * for processing
	 * 
	 */
	public final synchronized void enqueueMsg(HaMsg msg) throws HaQueueFullException
	{
		addObjectToQueue(msgQueue, msg);
	}

	/**
	 * enqueues sync events.
	 * 
	 */
	public final synchronized void enqueueDbSyncMsg(DbSyncMsg dbSyncMsg) throws HaQueueFullException
	{
		addObjectToQueue(syncQueue, dbSyncMsg);
	}

	/**
	 * enqueues a message behind the sync events, so that it is sent
	 * once they are all sent.
	 * 
	 */
	public final synchronized void enqueueSyncEndMsg(HaMsg msg) throws HaQueueFullException
	{
		addObjectToQueue(syncQueue, msg);
	}

	/**
	 * enqueues db update events. this queue will not
	 * be used while the update queue is locked
	 * 
	 */
	public final synchronized void enqueueDbUpdateMsg(HaObject msg) throws HaQueueFullException
	{
		addObjectToQueue(updateQueue, msg);
	}
}
