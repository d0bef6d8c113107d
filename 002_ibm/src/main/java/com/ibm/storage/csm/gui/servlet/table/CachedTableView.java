/*
 * Holds a read-only subset of another table: only its selected rows, in their original order. It
 * observes the source table, rebuilds its rows on every update and deletes itself when told the
 * source is gone (type 0). Sorting delegates to the source's comparator.
 */
package com.ibm.storage.csm.gui.servlet.table;

import java.util.ArrayList;
import java.util.Comparator;

public class CachedTableView extends CachedTable implements CachedTableObserver {

	private CachedTable orig;
		
	public CachedTableView(CachedTable orig) {
		super(orig.getSelectedCount(),orig.getNumCols());
		this.orig = orig;
		orig.addObserver(this);
		// Fills the rows right away; any type other than 0 triggers a rebuild.
		update(3);
	}

	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return orig.getComparator(primColumn, secColumn, direction);
	}
	
	
	public void update(int type) {
		if (type == 0) {
			CachedTableManager.getInstance().deleteTable(this); //clean up this view too...
		} else {
			int count = 0;
			int maxOrigRows = orig.getNumRows();
			int maxRows = orig.getSelectedCount();
			mRows = new ArrayList<Row>(maxRows);
			// The loop stops once it has collected selectedCount rows, so the view never holds
			// more rows than the source reports as selected.
			for (int i = 0; i < maxOrigRows && count < maxRows; i++) {
				Row row = orig.getRow(i);
				if (row.isSelected()) {
					mRows.add(count, row);
					count++;
				}
			}
			setSelectedCount(maxRows);
		}
	}

}
