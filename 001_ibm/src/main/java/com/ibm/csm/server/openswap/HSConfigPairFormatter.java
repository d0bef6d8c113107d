/*
 * Converts configuration pairs to and from tab-separated text lines.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.openswap.comm.ProtocolConstants;
import com.ibm.csm.util.CollectionUtils;

public class HSConfigPairFormatter implements PairFormatter<HSConfigPair>, ProtocolConstants {


	/**
	 * Writes only the source and the target.
	 */
	public String formatPair(Pair pair) {
		return pair.getSource() + "\t" + pair.getTarget();
	}

	/**
	 * Needs at least five tab-separated fields in the order source, target, direction, error,
	 * action; fewer fields throw ArrayIndexOutOfBoundsException.
	 */
	public HSConfigPair readPair(String data) {
		String[] fields = data.split("\t");
		
		String source = fields[0];
		String target = fields[1];
		Direction direction = Direction.parse(fields[2]);
		// An error name that does not match is read as Unknown because that is the fallback passed
		// in.
		HSConfigPair.Error error = CollectionUtils.parseEnum(HSConfigPair.Error.class,  fields[3], HSConfigPair.Error.Unknown);
		HSConfigPair.Action action = CollectionUtils.parseEnum(HSConfigPair.Action.class,  fields[4]);
		
		HSConfigPair pair = new HSConfigPair(source, target);
		pair.setDirection(direction);
		pair.setAction(action);
		pair.setErrorCode(error);
		
		return pair;
	}


}
