/*
 * Lists users with three columns: name, role and classification. The rows are rebuilt from linked
 * User objects through the cache-observer handlers of the parent table. Sorting compares text
 * without regard to case, and column 2 always runs in reverse before the requested direction is
 * applied. Each row's hash comes from the user's name and classification.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.CSMServlet;
import com.ibm.storage.csm.system.User;
import com.ibm.storage.csm.system.UserHandler;

import java.util.Comparator;

public class AdministrationTable extends CacheObservingTable {
	
	UserHandler userHandler = null;
    private Logger log;
	
	public AdministrationTable(int rows, int cols){
		super(rows, cols);
        userHandler = UserHandler.getInstance();
        log = LoggerFactory.getLogger("ServletLogger", CSMServlet.class);        
        log.info("init()", "Constructing AdministrationTable...");
	}

	@Override
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return new StringRowComparator(primColumn, secColumn, direction);
	} 
		
	private class StringRowComparator implements Comparator<Row> {
		private int mPrimColumn = 0;
		private int mSecColumn = 0;
		private int mDirection = 0;
	
		public StringRowComparator(int primColumn, int secColumn, int direction) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
	
			// The secondary column falls back to the primary column when it is negative or when
			// the primary column is beyond the column count.
			if (mSecColumn < 0 || mPrimColumn > getNumCols()) {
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
	
			// A primary column above the column count makes all rows compare equal.
			if (mPrimColumn < 0 || mPrimColumn > getNumCols()) {
				return 0;
			}
	
			int comp = 0;
			
			// column 2 is sorted in reverse order
			if(mPrimColumn != 2 ){
				comp = r1.getValue(mPrimColumn).compareToIgnoreCase(r2.getValue(mPrimColumn));
			} else {
				comp = -(r1.getValue(mPrimColumn).compareToIgnoreCase(r2.getValue(mPrimColumn)));
			}
			
			if (comp == 0) {
				if(mPrimColumn != 2 ){
					comp = r1.getValue(mSecColumn).compareToIgnoreCase(r2.getValue(mSecColumn));
				} else {
					comp = -(r1.getValue(mSecColumn).compareToIgnoreCase(r2.getValue(mSecColumn)));
				} 
			}
	
			// direction 2 means descending
			if (mDirection == 2) {
				comp = -comp;
			}
	
			return comp;
		}
	}


	/**
	 * Method builds a table row based on the linked object passed.
	 * @see com.ibm.storage.csm.gui.servlet.table.CacheObservingTable#buildRowFromLinkedObject(java.lang.Object)
	 */
	@Override
	public Row buildRowFromLinkedObject(Object linkedObject) {
		Row row = null;
		
		// Objects that are not User give null. When an item is replaced, the parent table then
		// drops the old row instead of replacing it.
		if(linkedObject instanceof User){
			User user = (User)linkedObject;
			row = new Row (new String[] {user.getName(),
					 					 user.getRole(),
					 					 "" + user.getClassification()});
			row.setLinkedObject(user);
            
		}
		return row;
	}
 


	/**
	 * Method to generate a hash for an rows added to table.
	 * Uses name and Classification to generate Hash.
	 * @see com.ibm.storage.csm.gui.servlet.table.CachedTable#getHashForRow(com.ibm.storage.csm.gui.servlet.table.Row)
	 */
	@Override
	public synchronized String getHashForRow(Row row) {
        User user = (User)row.getLinkedObject();
        StringBuffer text = new StringBuffer("");
		// The hash covers only the name followed by the classification digits, so name "ab" with
		// classification 3 hashes the text "ab3". A change of role alone leaves the hash the same.
		text = text.append(user.getName()).append(Integer.toString(user.getClassification()));         
        return String.valueOf((text.toString()).hashCode());
	}
}
