package com.ibm.storage.csm.gui.servlet.table;

/**
* Abstract table that keeps its rows in step with cache observer
* notifications. Derived tables only need to build rows from the
* linked data objects.
*/
public abstract class CacheObservingTable extends CachedTable {

	public CacheObservingTable(int rows, int cols) {
        super(rows, cols);
	}

    /**
    * Item replaced handler for cache observer
    * @return true if a row linked to the old object was found
    */
    public boolean itemReplacedHandler(Object oldLinkedObject, Object newLinkedObject) {
        boolean found = false;
        
        synchronized (this) {
        	// len is fixed before the loop; this is only safe because the loop breaks right after
        	// any row is replaced or removed.
        	for(int i = 0, len = mRows.size(); i< len;i++){
        		Row row = getRow( i);
        		// Every row must have a non-null linked object, and matching uses equals rather
        		// than identity.
        		if(row.getLinkedObject().equals(oldLinkedObject)){
        				Row newRow = buildRowFromLinkedObject(newLinkedObject);
        				if(newRow != null){
        					newRow.setLinkedObject(newLinkedObject);
        					// The replacement row keeps the disabled and selected state of the row
        					// it replaces.
        					newRow.setDisabled(row.isDisabled());
        					newRow.setSelected(row.isSelected());
        					setRow(newRow, i);
        				} else {
        					// no row could be built for the new linked object, so the old row is removed.
        					mRows.remove(i);
        				}
        				found = true;
        				break;
        			}
        	}
        }
        // Observers are notified even when no matching row was found.
        notifyObservers(3);
        return found;
    }

    /**
    * Item removed handler for cache observer
    */
    public void itemRemovedHandler(Object linkedObject) {
        synchronized (this) {
        	for(int i = 0, len = mRows.size(); i< len;i++){
        		Row row = getRow( i);
        		// Only the first row linked to an equal object is removed.
        		if(row.getLinkedObject().equals(linkedObject)){
        			removeRow( row);
        			break;
      			}
        	}
        }
        notifyObservers(3);
    }

    /**
    * Item added handler for cache observer
    */
    public void itemAddedHandler(Object linkedObject) {
        synchronized (this) {
        	// Adding an object equal to one already shown updates that row in place instead of
        	// adding a duplicate. The nested synchronized(this) re-enters the same lock.
        	if(!itemReplacedHandler(linkedObject, linkedObject)){
	        	Row newRow  = buildRowFromLinkedObject(linkedObject);
	        	if(newRow != null){
	        		newRow.setLinkedObject( linkedObject);
                    addRow(newRow);
                }
                // When no existing row matched, observers are notified twice: once inside
                // itemReplacedHandler and once here.
                notifyObservers(3);
    		}
        }
    }

    /**
    * Convert the given data object from the cache into a table row. This
    * function must be implemented by all objects derived from this class
    * @param linkedObject data object to be converted to a row
    * @return row that was built, or null if one was not built
    */
    public abstract Row buildRowFromLinkedObject(Object linkedObject);

}
