/*
 * Shows volumes with each row linked to an Element, where a selected row means the volume should
 * be protected. Rows sort on column 0 (name) or column 1 (protection state).
 * updateAllVolumeStrings compares each row's selection with the element's current protection and
 * records only the changed volumes in two parallel arrays, which the getters return. The getters
 * give empty arrays until that update runs, and they keep the old arrays if rows change afterward.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.CSMServlet;

import java.util.Comparator;

public class VolumeProtectionTable extends CachedTable {
	private Logger log;

	public VolumeProtectionTable( int rows, int cols ) {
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
    	 * Only columns 0 and 1 are sortable; any other secondary falls back to the primary.
    	 */
    	public StringRowComparator( int primColumn, int secColumn, int direction ) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
			if ((mSecColumn < 0) || (mSecColumn > 1)) {
				mSecColumn = primColumn;
			}
		}
		
		public int compare( Row o1, Row o2 ) {
			if (!( o1 instanceof Row ) || !( o2 instanceof Row )) {
				return 0;
			}
			Row r1 = o1;
			Row r2 = o2;
			// Any other primary makes every pair compare equal.
			if ((mPrimColumn < 0) || (mPrimColumn > 1)) {
				return 0;
			}
			String value1 = getSortValue(r1, mPrimColumn);
			String value2 = getSortValue(r2, mPrimColumn);
			int comp = compareNumberString(value1, value2);
			
			if (comp == 0) {
				// compare secondary column
				value1 = getSortValue(r1, mSecColumn);
				value2 = getSortValue(r2, mSecColumn);
				comp = compareNumberString(value1, value2);
			}
			// direction 2 means descending
			if (mDirection == 2 ) {
				comp = - comp;
			}
			return (comp);
		}
		
		// get the sort value
		private String getSortValue(Row row, int columnNumber) {
			// Column 0 needs a linked Element. It starts from the element ID and, when a nickname
			// exists, either uses the nickname alone for the listed device types or appends it
			// otherwise, e.g. ID V1 with nickname db gives V1(db). Column 1 sorts by the
			// "true"/"false" text from isProtected.
			String value = row.getValue(columnNumber);
			if (columnNumber == 0) {
				Element elem = (Element)row.getLinkedObject();
				value = elem.getElementID();
				if (elem.getNickname() != null) {
			    	// for XIV, SVC and ESS device types the nickname replaces the ID
			    	if (elem.getSpecificType().equals(XIVECConstants.deviceSpecificTypeConstant())
			    			|| elem.getSpecificType().equals(SVCECConstants.deviceSpecificTypeConstant())
			    			|| elem.getSpecificType().equals(ESSECConstants.deviceTypeConstant())) {
						value = elem.getNickname();
					}
					else {
						value += "("+elem.getNickname()+")";
					}
				}
			} else if (columnNumber == 1) { // Protection
			    value = String.valueOf(((Element)row.getLinkedObject()).isProtected());
			}
		    return value;
		}
	}
    
    /**
     * These arrays are parallel: volumes[i] is the ID of a changed volume and volumeSelection[i]
     * is its newly wanted protection state.
     */
    private String volumes[] = new String[0];
	private boolean volumeSelection[] = new boolean[0];

	/**
	 * sets for all volumes that are marked in the table those
	 * that have changed their selection states (=> to protect/not to protect)
	 */
	public void updateAllVolumeStrings(){
        // Two passes over the rows: the first counts the changes to size the arrays, and the
        // second fills them in the same order, so index i matches in both. E.g. rows as (selected,
        // protected) of (true,false), (false,false), (false,true) give count 2, volumes [first ID,
        // third ID] and selection [true, false].
        int numRows = mRows.size();
        int count = 0;
        //count volumes whose selection state changed
        for (int i = 0; i < numRows; i++) {
        	Row row = mRows.get(i);
        	Element element = (Element)row.getLinkedObject();
        	if ( row.isSelected() != element.isProtected() ) {
        		count++;
			}
        }
        
        log.info("updateAllVolumes", "count = "+count );
        
        volumes = new String[count];
        volumeSelection = new boolean[count];
        int index = 0;
        for (int i = 0; i < numRows; i++) {
        	Row row = mRows.get(i);
        	Element element = (Element)row.getLinkedObject();
        	if ( row.isSelected() != element.isProtected() ) {
        		volumes[index] = element.getElementID();
        		volumeSelection[index] = row.isSelected();
        		index++;
			}
        }
	}

	/**
	 * Returns the array built by the last updateAllVolumeStrings call itself, not a copy.
	 */
	public String[] getAllVolumeStrings(){
		return volumes;
	}

	public boolean[] getAllVolumeSelectionArray(){
		return volumeSelection;
	}
}
