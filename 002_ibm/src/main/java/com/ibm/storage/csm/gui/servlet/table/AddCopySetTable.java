/*
 * Wraps each row around a CopySet and sorts rows by two columns. Column 0 sorts by the copy set ID
 * plus the first element's nickname, and column 1 by a validity code. Selection scans the cached
 * rows in order and returns the linked copy sets that are selected, which the volume lookup then
 * searches.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;

import java.util.Comparator;
import java.util.List;

public class AddCopySetTable extends CachedTable {

	public AddCopySetTable(int rows, int cols) {
		super(rows, cols);
	}

	/**
	 * Builds a new comparator for each sort request, so the column and direction checks in its
	 * constructor run again every time.
	 */
	@Override
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
        return new CopySetRowComparator(primColumn, secColumn, direction);
	}

 	/**
 	 * Orders rows by the primary column and breaks ties with the secondary column; a direction of
 	 * 2 reverses the result.
 	 */
 	private class CopySetRowComparator implements Comparator<Row> {
        private int mPrimColumn = 0;
        private int mSecColumn = 0;
        private int mDirection = 0;

        public CopySetRowComparator(int primColumn, int secColumn, int direction) {
            mPrimColumn = primColumn;
            mSecColumn = secColumn;
            mDirection = direction;
            // Out-of-range column numbers fall back to column 0. For the secondary column, a later
            // check can still replace this.
            if (mPrimColumn >= getNumCols() || mPrimColumn < 0) {
            	mPrimColumn = 0;
            }
            if (mSecColumn >= getNumCols() || mSecColumn < 0) {
                mSecColumn = 0;
            }
            // Only columns 0 and 1 have copy-set-aware values, so any other secondary column takes
            // the raw primary argument. For example, secColumn 3 in a 4-column table becomes
            // primColumn.
            if (mSecColumn < 0 || mSecColumn > 1) {
                mSecColumn = primColumn;
            }
        }

		@Override
		public int compare(Row o1, Row o2) {
			if (!(o1 instanceof Row) || !(o2 instanceof Row)) {
				return 0;
			}

			Row r1 = o1;
			Row r2 = o2;

			// A primary column other than 0 or 1 makes every pair compare equal, so sorting leaves
			// the row order unchanged.
			if (mPrimColumn < 0 || mPrimColumn > 1) {
				return 0;
			}

            String value1 = getValueForColumn(r1, mPrimColumn);
            String value2 = getValueForColumn(r2, mPrimColumn);

            int comp = compareNumberString(value1, value2);

            // A single-column table has no secondary key, so ties stay at 0.
            if (comp == 0 && getNumCols() > 1) {
            	value1 = getValueForColumn(r1, mSecColumn);
                value2 = getValueForColumn(r2, mSecColumn);

                comp = compareNumberString(value1, value2);
            }

            // direction 2 means descending
            if (mDirection == 2) {
            	comp = -comp;
            }

            return comp;
		}

		/**
		 * Rows with no linked copy set use their stored cell text. Otherwise column 0 becomes ID
		 * plus "(nickname)" of the first element, for example "CS1(vol)". Column 1 becomes a code:
		 * "0" if the set is invalid, "1" if the last result type is 1, and "2" otherwise.
		 */
		private String getValueForColumn(Row row, int columnNumber) {
			String value = row.getValue(columnNumber);
			CopySet copyset = null;

			if (null == row.getLinkedObject()) {
				return value;
			}
			copyset = (CopySet)row.getLinkedObject();
			if (columnNumber == 0) {
				value = copyset.getCopySetID();
				Element elem = copyset.getElements().get(0);
				if (elem.getNickname() != null) {
					value += "(" + elem.getNickname() + ")";
				}
			} else if (columnNumber == 1) {
				copyset = (CopySet)row.getLinkedObject();
				if (!copyset.isValid()) {
					return "0";
				} else {
					if (copyset.getLastResult().getResultType() == 1) {
						return "1";
					} else {
						return "2";
					}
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

	/**
	 * @param volID
	 *            the volume ID by which we're searching the table
	 * @return if the volume ID was found
	 */
	public boolean isVolumeInTable(String volID) {
		// Only selected copy sets are searched, and the ID match ignores case.
		CopySet[] copySets = getSelectedCopySets();

		for (int i = 0; i < copySets.length; i++) {
			List<Element> list = copySets[i].getElements();
			for (int j = 0; j < list.size(); j++) {
				Element element = list.get(j);
				if (volID.equalsIgnoreCase(element.getElementID())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the CopySets which the user has selected
	 * @return CopySets which have been selected
	 */
	public CopySet[] getSelectedCopySets() {
		// The array is sized from the selected count, and the loop stops once that many selected
		// rows are collected.
		CopySet[] copysets = new CopySet[getSelectedCount()];
		int count = 0;

		for (int j = 0; j < mRows.size(); j++) {
			Object obj = mRows.get(j);
			if ((count >= getSelectedCount())) {
				break;
			}
			if (obj instanceof Row) {
				Row row = (Row) obj;
				if (row.isSelected()) {
					copysets[count] = (CopySet) row.getLinkedObject();
					count++;
				}
			}
		}

		return copysets;
	}
}
