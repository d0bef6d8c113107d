/*
 * Holds copy-set rows for a removal view, each row linked to a CopySet through createRow, and
 * sorts them on column 0 or 1 with a secondary column to break ties. getSelectedCopySetIds walks
 * the rows in table order and collects the IDs of the selected ones.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;

import java.util.Comparator;

public class RemoveCopySetsTable extends CachedTable {

	public RemoveCopySetsTable(int rows, int cols) {
		super(rows,cols);
	}
	
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return( new CopySetRowComparator(primColumn, secColumn, direction) );
	}

	private class CopySetRowComparator implements Comparator<Row> {
		private int mPrimColumn = 0;
		private int mSecColumn = 0;
		private int mDirection = 0;
		
		/**
		 * Only columns 0 and 1 are sortable; any other secondary falls back to the primary, so a
		 * primary tie then stays at 0.
		 */
		public CopySetRowComparator( int primColumn, int secColumn, int direction) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
			if ((mSecColumn < 0) || (mSecColumn > 1)) {
				mSecColumn = primColumn;
			}
		}
		public int compare( Row o1, Row o2 ) {
			if( !( o1 instanceof Row ) || !( o2 instanceof Row ) ){return 0;}
			Row r1 = o1;
			Row r2 = o2;
			// A primary outside 0..1 makes every pair compare equal.
			if ((mPrimColumn < 0) || (mPrimColumn > 1)) {
				return 0;
			}
			String value1 = getValueForColumn(r1, mPrimColumn);
			String value2 = getValueForColumn(r2, mPrimColumn);
			int comp = compareNumberString(value1, value2);
			if (comp == 0) {
				// compare secondary column 
				value1 = getValueForColumn(r1, mSecColumn);
				value2 = getValueForColumn(r2, mSecColumn);
				comp = compareNumberString(value1, value2);
			}
			// direction 2 means descending
			if (mDirection == 2 ) {
				comp = - comp;
			}
			return (comp);
		}
		/**
		 * For linked rows, column 0 sorts by the copy set ID plus the first element's nickname,
		 * e.g. ID CS1 with nickname vol gives CS1(vol), and column 1 sorts as "" so it never
		 * breaks a tie. Unlinked rows, and column 0 of a copy set with no elements, use the cell
		 * text.
		 */
		private String getValueForColumn(Row row, int columnNumber) {
			String value = row.getValue(columnNumber);
			if (row.getLinkedObject() != null) {
				CopySet copyset = (CopySet)row.getLinkedObject();
				if (columnNumber == 0 && copyset.getElements().size() > 0) {
					// copy set ID with the first element's nickname
					value = copyset.getCopySetID();
					Element elem = copyset.getElements().get(0);
					if (elem.getNickname() != null) {
						value += "("+elem.getNickname()+")";
					}
				} else if (columnNumber == 1) { // "" (ignored) when sorting
					return ""; 
				}
			}
			return value;
		}
    }

	public Row createRow(CopySet copySet) {
		Row row = super.createRow();
		row.setLinkedObject(copySet);
		return row;
	}

	public String[] getSelectedCopySetIds() {
		//Get information from table
		String[] copysets = new String[ getSelectedCount() ];
		int count = 0;
		for( int j = 0; j < this.mRows.size() && count < this.getSelectedCount(); j++ ){
			Object obj = this.mRows.get( j );
			if( obj instanceof Row ){
				Row row = (Row)obj;
				if( row.isSelected() ){
					CopySet copyset = (CopySet)row.getLinkedObject();
					copysets[ count ] = copyset.getCopySetID();
					count++;
				}
			}
		}
		return copysets;
	}
}
