/*
 * Stand-in for the SVC CLI API (a device client library): what the cluster answered to one
 * command: the return code, the standard output and the error text (CMMVCnnnnX message).
 */
package com.ibm.svc.cli.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CliResult {
	/** The delimiter the queries of this API ask for. */
	public static final String DELIM = ":";

	private final int returnCode;
	private final String output;
	private final String error;

	protected CliResult(int returnCode, String output, String error) {
		this.returnCode = returnCode;
		this.output = output == null ? "" : output;
		this.error = error == null ? "" : error;
	}

	/** @return 0 if the command succeeded, else the command's return code */
	public int getResultType() {
		return returnCode;
	}

	public boolean isSuccess() {
		return returnCode == 0;
	}

	public String getOutput() {
		return output;
	}

	public String getMessage() {
		return isSuccess() ? output : error;
	}

	/** @return the CMMVC message id of a failure, or an empty string */
	public String getErrorCode() {
		return error.isEmpty() ? "" : error.split("\\s+", 2)[0];
	}

	/**
	 * @return the rows of a listing made with "-delim :", each keyed by the header's column names
	 */
	public List<Map<String, String>> getRecords() {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		String[] lines = output.split("\\r?\\n");
		if (!isSuccess() || lines.length < 2) {
			return records;
		}
		String[] header = lines[0].split(DELIM, -1);
		for (int i = 1; i < lines.length; i++) {
			String[] values = lines[i].split(DELIM, -1);
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int c = 0; c < header.length; c++) {
				record.put(header[c], c < values.length ? values[c] : "");
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * @return the attributes of a detailed view of one object made with "-delim :"
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		if (isSuccess()) {
			for (String line : output.split("\\r?\\n")) {
				int i = line.indexOf(DELIM);
				if (i > 0) {
					attributes.put(line.substring(0, i), line.substring(i + 1));
				}
			}
		}
		return attributes;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[rc=" + returnCode + ", " + getMessage() + "]";
	}
}
