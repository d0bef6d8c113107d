/*
 * Lists, for each sequence and data type, the date range of recorded data that can be exported.
 * Constraints are appended in call order, with no check for duplicates. buildJSONMap turns them
 * into a list of plain maps, with dates as epoch milliseconds.
 */
package com.ibm.csm.common.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a session that can be exported to CSV: per sequence and kind of data, the first and
 * last time data was recorded.
 */
public class CSVExportConstraints extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/** The kinds of data that can be exported */
	public enum DataType
	{
		/**
		 * Its name() is what goes into the JSON map, so renaming a constant changes the output.
		 */
		rpo
	}

	/**
	 * The time range of one kind of data recorded for a sequence.
	 */
	public static class Constraint implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String sequenceName;
		private final DataType type;
		private final Date minDate;
		private final Date maxDate;

		public Constraint(String sequenceName, DataType type, Date minDate, Date maxDate)
		{
			this.sequenceName = sequenceName;
			this.type = type;
			// The Date objects are kept as passed, not copied, so later changes to them show in
			// the constraint.
			this.minDate = minDate;
			this.maxDate = maxDate;
		}

		public String getSequenceName()
		{
			return sequenceName;
		}

		public DataType getType()
		{
			return type;
		}

		public Date getMinDate()
		{
			return minDate;
		}

		public Date getMaxDate()
		{
			return maxDate;
		}
	}

	/**
	 * Kept in insertion order. The getter returns this list itself, so changes a caller makes to
	 * it reach the JSON output.
	 */
	private final List<Constraint> constraints = new ArrayList<Constraint>();

	public CSVExportConstraints()
	{
		super();
	}

	public void addConstraint(Constraint constraint)
	{
		constraints.add(constraint);
	}

	public List<Constraint> getConstraints()
	{
		return constraints;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Constraint c : constraints)
		{
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("sequence", c.getSequenceName());
			// The type must not be null, because name() is called on it here.
			m.put("type", c.getType().name());
			// A null date is written as null rather than 0, so readers can tell a missing bound
			// from the epoch.
			m.put("mindate", (c.getMinDate() == null) ? null : c.getMinDate().getTime());
			m.put("maxdate", (c.getMaxDate() == null) ? null : c.getMaxDate().getTime());
			list.add(m);
		}
		map.put("constraints", list);
		return map;
	}
}
