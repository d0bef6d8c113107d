/*
 * Sorts user and group rows by the plain text of a primary column, and breaks ties with a
 * secondary column.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.CSMServlet;

import java.util.Comparator;

public class UsersAndGroupsTable extends CachedTable {
	private Logger log;
	
	public UsersAndGroupsTable(int rows, int cols) {
		super(rows,cols);
		log = LoggerFactory.getLogger("ServletLogger", CSMServlet.class);
		log.info("init()","Constructing...");
	}
	
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return( new StringRowComparator(primColumn, secColumn, direction) );
	}
	
	private class StringRowComparator implements Comparator<Row> {
		
		private int mPrimColumn = 0;
		private int mSecColumn = 0;
		private int mDirection = 0;
		
		/**
		 * A negative secondary falls back to the primary; no upper bound is checked.
		 */
		public StringRowComparator(int primColumn, int secColumn, int direction) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
			if (mSecColumn < 0) {
				mSecColumn = primColumn;
			}
		}
		public int compare( Row o1, Row o2 ) {
			if( !( o1 instanceof Row ) || !( o2 instanceof Row ) ){return 0;}
			Row r1 = o1;
			Row r2 = o2;
			// A negative primary makes every pair compare equal.
			if (mPrimColumn < 0) {
				return 0;
			}
			// String.compareTo is case-sensitive, so "Zed" sorts before "adm" because uppercase
			// letters come first in Unicode.
			int comp = r1.getValue(mPrimColumn).compareTo(r2.getValue(mPrimColumn));
			if (comp == 0) {
				comp = r1.getValue(mSecColumn).compareTo(r2.getValue(mSecColumn));
			}
			// direction 2 means descending
			if (mDirection == 2 ) {
				comp = - comp;
			}
			return (comp);
		}
	}
}
