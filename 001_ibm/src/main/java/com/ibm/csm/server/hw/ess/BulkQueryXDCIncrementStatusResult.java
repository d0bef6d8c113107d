/*
 * Holds the result of a bulk query: a session name, a sequence name, a session number, and a map
 * from each source volume ID to that volume's increment status result, plus the message key,
 * inserts and date that go to CmdResult. The nested builder collects these values and build checks
 * them before calling the private full constructor. That constructor copies the builder's map
 * entries into this object's own map, and callers read the map only through an unmodifiable view.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.results.CmdResult;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BulkQueryXDCIncrementStatusResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private final String sessionName;
	private final String sequenceName;
	private final int sessionNumber;
	private final Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> resultMap = new HashMap<ESSVolumeIdentification, QueryXDCIncrementStatusResult>();

	/**
	 * The session number of -1 here is the same "unset" value that build rejects.
	 */
	private BulkQueryXDCIncrementStatusResult() {
		super();
		sessionName = null;
		sequenceName = null;
		sessionNumber = -1;
	}

	private BulkQueryXDCIncrementStatusResult(String sessionName, String sequenceName, int sessionNumber,
			Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> results, String msgKey, String[] inserts,
			Date date) {
		super(msgKey, inserts, date);
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.sessionNumber = sessionNumber;
		// Copies the entries, so later builder calls do not change this result, though the value
		// objects are still shared; a null map set through the builder's resultMap method makes
		// this throw NullPointerException.
		resultMap.putAll(results);
	}

	static class BulkQueryXDCIncrementStatusResultBuilder {
		private String sessionName = null;
		private String sequenceName = null;
		/**
		 * -1 means unset: build throws unless sessionNumber sets another value, so 0 passes but
		 * the default fails.
		 */
		private int sessionNumber = -1;
		private Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> resultMap = new HashMap<ESSVolumeIdentification, QueryXDCIncrementStatusResult>();
		/**
		 * Default key; build rejects only null, so an empty key would pass.
		 */
		private String msgKey = "IWNH1000I";
		private String[] inserts = new String[0];
		/**
		 * The default is when the builder was created, not when build runs.
		 */
		private Date date = new Date();

		public BulkQueryXDCIncrementStatusResultBuilder() {
		}

		public BulkQueryXDCIncrementStatusResultBuilder sessionName(String sessionName) {
			this.sessionName = sessionName;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder sequenceName(String sequenceName) {
			this.sequenceName = sequenceName;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder sessionNumber(int sessionNumber) {
			this.sessionNumber = sessionNumber;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder addResult(ESSVolumeIdentification sourceVolId,
				QueryXDCIncrementStatusResult result) {
			// A repeated source volume ID replaces the earlier result.
			resultMap.put(sourceVolId, result);
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder resultMap(
				Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> results) {
			// Keeps the caller's map by reference: entries added earlier are dropped, and later
			// addResult calls write into the caller's map.
			resultMap = results;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder msgKey(String msgKey) {
			this.msgKey = msgKey;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder inserts(String[] inserts) {
			this.inserts = inserts;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder date(Date date) {
			this.date = date;
			return this;
		}

		/**
		 * Only the session number and message key are checked; null names, inserts or date pass
		 * through unchanged.
		 */
		public BulkQueryXDCIncrementStatusResult build() {
			if (-1 == sessionNumber)
				throw new IllegalArgumentException("Session Number must not be -1");
			if (null == msgKey)
				throw new IllegalArgumentException("MsgKey must not be null");
			return new BulkQueryXDCIncrementStatusResult(sessionName, sequenceName, sessionNumber, resultMap, msgKey,
					inserts, date);
		}

	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> getResultMap() {
		// Puts on this view throw UnsupportedOperationException.
		return Collections.unmodifiableMap(resultMap);
	}

}
