/*
 * Holds one volume pair with its copy direction and the HyperSwap status a host reports. Equality
 * and hashing rest only on the source and target volumes, so direction and status can change
 * without affecting how a pair matches or where it sits in a hash set or map.
 */
package com.ibm.csm.server.openswap;

/**
 * A pair of volumes of an Open HyperSwap configuration: the source and target volume, the
 * direction the copy runs in and the HyperSwap status a host reports for it. Two pairs are equal when their source and target volumes are; the
 * direction does not count, so a pair read back from a host matches the pair of the session.
 */
public class Pair {

	private final Volume source;

	private final Volume target;

	/**
	 * Every new pair starts as Forward, and only setDirection changes it; neither constructor
	 * takes a direction.
	 */
	private Direction direction = Direction.Forward;

	/** The HyperSwap status a host reports for the pair; null until one does. */
	private Status status = null;

	public Pair(Volume source, Volume target) {
		this.source = source;
		this.target = target;
	}

	public Pair(String source, String target) {
		this(new Volume(source), new Volume(target));
	}

	public Volume getSource() {
		return source;
	}

	public Volume getTarget() {
		return target;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		// Keeps to the same two fields as equals. Because the source is weighted by 31, A->B and
		// B->A usually hash differently, just as equals treats them as different pairs.
		return 31 * source.hashCode() + target.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair))
			return false;
		Pair p = (Pair) other;
		return source.equals(p.source) && target.equals(p.target);
	}

	@Override
	public String toString() {
		// Shows the direction but not the status, so two pairs that differ only in status print
		// alike.
		return source + "->" + target + " (" + direction + ")";
	}
}
