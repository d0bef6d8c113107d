/*
 * Reports progress as a copied count over a total, together with the capacity it refers to. The
 * percentage is derived on every call rather than stored, and all fields are final.
 */
package com.ibm.csm.common.progress;

import com.ibm.csm.common.hw.base.Capacity;

/**
 * Progress of a copy: how much of the total is copied. Without a copied count (the out of sync
 * count is unknown) nothing is counted as copied yet.
 */
public class CopyProgress extends Progress
{
	private static final long serialVersionUID = 1L;

	private final long copied;
	private final long total;
	private final Capacity capacity;

	public CopyProgress(long copied, long total, Capacity capacity)
	{
		this.copied = copied;
		this.total = total;
		this.capacity = capacity;
	}

	/**
	 * Copied counts as 0, so getPercentComplete reports 0 unless total is 0 or less.
	 */
	public CopyProgress(long total, Capacity capacity)
	{
		this(0, total, capacity);
	}

	public long getCopied()
	{
		return copied;
	}

	public long getTotal()
	{
		return total;
	}

	public Capacity getCapacity()
	{
		return capacity;
	}

	/**
	 * Rounded down, so 100 is reported only when everything is copied; an empty total is complete.
	 */
	public int getPercentComplete()
	{
		// Guards against division by zero, and a zero or negative total counts as finished.
		if (total <= 0)
			return 100;
		// Integer division rounds down, so 999 of 1000 gives 99. The clamp turns a copied count
		// above the total into 100 and a negative one into 0.
		long percent = (copied * 100) / total;
		return (int) Math.max(0, Math.min(100, percent));
	}
}
