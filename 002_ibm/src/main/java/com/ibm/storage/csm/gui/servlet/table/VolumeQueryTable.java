/*
 * Sorts volume query rows on any of columns 0 to 7, with a rule for each column: the user name
 * column ignores case, the capacity column compares the linked Element's numeric capacity, and the
 * rest use compareNumberString on the cell text. The same rules apply to the secondary column when
 * the primary ties.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.Element;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Comparator;

public class VolumeQueryTable extends CachedTable {
	
	private Logger log;
	/**
	 * These column positions select the special sort rules in the comparator.
	 */
	private int CAPACITY_INDEX = 4;
	private int USER_NAME_INDEX = 0;
	
	public VolumeQueryTable( int rows, int cols ) {
		super( rows, cols );
		log = LoggerFactory.getLogger( "ServletLogger", VolumeQueryTable.class );
		log.info( "init()", "Constructing..." );
		
	}
	
	public Comparator<Row> getComparator( int primColumn, int secColumn, int direction ) {
		return new StringRowComparator( primColumn, secColumn, direction );
	}
	
	private class StringRowComparator implements Comparator<Row> {
		private int mPrimColumn = 0;
		private int mSecColumn = 0;
		private int mDirection = 0;
		
		/**
		 * A secondary outside 0..7 falls back to the primary.
		 */
		public StringRowComparator(int primColumn, int secColumn, int direction) {
			mPrimColumn = primColumn;
			mSecColumn = secColumn;
			mDirection = direction;
			if (mSecColumn < 0 || mSecColumn > 7) {
				mSecColumn = primColumn;
			}
		}

		public int compare( Row o1, Row o2 ) {
			if (!( o1 instanceof Row ) || !( o2 instanceof Row )) {
				return 0;
			}
			Row r1 = o1;
			Row r2 = o2;
			// A primary outside 0..7 makes every pair compare equal.
			if (mPrimColumn < 0 || mPrimColumn > 7) {
				return 0;
			}
			
			int comp = 0;
			String value1 = r1.getValue(mPrimColumn);
			String value2 = r2.getValue(mPrimColumn);
			
			// Upper-casing both names makes abc and ABD compare as ABC and ABD, so case never
			// decides the order.
			if( mPrimColumn == VolumeQueryTable.this.USER_NAME_INDEX ){
				value1 = value1.toUpperCase();
				value2 = value2.toUpperCase();
				comp = compareNumberString( value1, value2 );
			}else if( mPrimColumn == VolumeQueryTable.this.CAPACITY_INDEX ){
				// Capacity comes from the linked Element rather than the displayed text, so every
				// row sorted on this column must link an Element.
				Long val1 = Long.valueOf(((Element)r1.getLinkedObject()).getCapacity() );
				Long val2 = Long.valueOf(((Element)r2.getLinkedObject()).getCapacity() );
				comp = (val1.compareTo( val2 ));
			}else{
				comp = compareNumberString(value1, value2);
			}
			
			if (comp == 0) {// compare secondary column
				value1 = r1.getValue(mSecColumn);
				value2 = r2.getValue(mSecColumn);
				if( mSecColumn == VolumeQueryTable.this.USER_NAME_INDEX ){
					value1 = value1.toUpperCase();
					value2 = value2.toUpperCase();
					comp = compareNumberString( value1, value2 );
				}else if( mSecColumn == VolumeQueryTable.this.CAPACITY_INDEX ){
					Long val1 = Long.valueOf(((Element)r1.getLinkedObject()).getCapacity() );
					Long val2 = Long.valueOf(((Element)r2.getLinkedObject()).getCapacity() );
					comp = (val1.compareTo( val2 ));
				}else{
					comp = compareNumberString(value1, value2);
				}
			}
			// direction 2 means descending
			if (mDirection == 2) {
				comp = -comp;
			}
			return comp;
		}
    }
}
