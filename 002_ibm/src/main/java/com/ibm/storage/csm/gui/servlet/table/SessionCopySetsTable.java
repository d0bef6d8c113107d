/*
 * Lists a session's copy sets, one row per linked CopySet, and sorts rows by values read from the
 * copy set's elements rather than from the cell text. The snapshot flag set at construction
 * changes what column 1 sorts by.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Comparator;
import java.util.List;

public class SessionCopySetsTable extends CachedTable  {
	private boolean isSnapshotSession;
	private Logger log;
	
	public SessionCopySetsTable(int rows, int cols, boolean isSnapshotSession) {
		super(rows,cols);
		this.isSnapshotSession  = isSnapshotSession;
		log = LoggerFactory.getLogger("ServletLogger", SessionCopySetsTable.class);
		log.info("init()","Constructing...");
		
	}
	
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return( new SessionCopySetRowComparator(primColumn, secColumn, direction) );
	}

	private class SessionCopySetRowComparator implements Comparator<Row> {
		private int mPrimColumn = 0;
		private int mSecColumn = 0;
		private int mDirection = 0;
		
		/**
		 * The secondary must lie within the table's column count, otherwise it falls back to the
		 * primary.
		 */
		public SessionCopySetRowComparator( int primColumn, int secColumn, int direction) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
			if ((mSecColumn < 0) || (mSecColumn >= getNumCols())) {
				mSecColumn = primColumn;
			}
		}
		public int compare( Row o1, Row o2 ) {
			if( !( o1 instanceof Row ) || !( o2 instanceof Row ) ){return 0;}
			Row r1 = o1;
			Row r2 = o2;
			// A primary outside the table's columns makes every pair compare equal.
			if ((mPrimColumn < 0) || (mPrimColumn >= getNumCols())) {
				return 0;
			}
			String value1 = getSortValue(r1, mPrimColumn);
			String value2 = getSortValue(r2, mPrimColumn);

			log.debug("SessionCopySetRowComparator.compare","val1="+value1+" val2="+value2);
			
			int comp = value1.compareTo(value2);
			if (comp == 0) {
				// compare secondary column 
				value1 = getSortValue(r1, mSecColumn);
				value2 = getSortValue(r2, mSecColumn);
				comp = value1.compareTo(value2);
			}
			// direction 2 means descending
			if (mDirection == 2 ) {
				comp = - comp;
			}
			return (comp);
		}
		/**
		 * Column n sorts by the copy set's nth element: its nickname, or its element ID when the
		 * nickname is null or empty. In a snapshot session, column 1 instead uses the first
		 * element's capacity as text. Each row must link a CopySet with enough elements for the
		 * column asked.
		 */
		private String getSortValue(Row r, int primCol) {
			CopySet copySet = (CopySet)r.getLinkedObject();
			List<Element> elementList = copySet.getElements();
			String value;
			if(isSnapshotSession && primCol == 1){
				//in case of snapshot sort by the first element's capacity
				value = String.valueOf(elementList.get(0).getCapacity());
 			}else{
				value = elementList.get(primCol).getNickname();
				if ( (value==null) || (value.length()==0)) {
					value = elementList.get(primCol).getElementID();
				}
			}
			return value;
		}
	}
}
