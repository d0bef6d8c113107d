package com.ibm.storage.csm.gui.servlet.table;

import java.util.Comparator;

public class RandomDataTable extends CachedTable {
	
	/**
	 * Fills a 10000 by 4 table. Each cell holds the text of a random double in [0, 1).
	 */
	public RandomDataTable() {
		super(10000,4);
		for( int i = 0; i < 10000; i++ ){
			for( int j = 0; j < 4; j++ ) {
				setValue( i, j, String.valueOf( Math.random() ) );
			}
		}
	}
	
	public RandomDataTable(int rows, int cols) {
		super(rows,cols);
		for( int i = 0; i < rows; i++ ){
			for( int j = 0; j < cols; j++ ) {
				setValue( i, j, String.valueOf( Math.random() ) );
			}
		}
	}
	
	/**
	 * The secondary column is passed on but never stored, so only the primary column decides the
	 * order.
	 */
	public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
		return( new RandomRowComparator(primColumn, secColumn, direction) );
	}

	private class RandomRowComparator implements Comparator<Row> {
		
		private int primColumn;
		private int sortDirection;
		
		public RandomRowComparator( int primColumn, int secColumn, int direction ) {
			this.primColumn = primColumn;
			this.sortDirection = direction;
		}
		
		public int compare( Row o1, Row o2 ) {
			int res = 0;
			if( o1 instanceof Row && o2 instanceof Row ) {
				Row r1 = o1;
				Row r2 = o2;
				
				//compare primary and secondary columns. If both are equal then return 0
				//Note: For this comparator we don't support multiple table sorting.
				//If you wanted to handle multiple table sorting then the logic
				//for the secondary column comparison would go here. However, just be aware
				//if you allow multiple table sorting that the logic you implement for sorting
				//the table with multiple columns must match that of arrays.sort that we use
				//in the other places where multiple columns may be sorted. If these two algorithms
				//do not match the table may not be sorted properly due to internal data structure
				//issues otherwise.
				int comp = 0;
				// Parsing to double orders by number, not by text. For example, "1.0E-4" sorts
				// before "0.5" even though '1' comes after '0' as text. A cell that is not a
				// number makes Double.valueOf throw NumberFormatException.
				comp = Double.valueOf(r1.getValue( primColumn )).compareTo(Double.valueOf(r2.getValue( primColumn )));
				if( comp == 0 ) {
					comp = Double.valueOf(r1.getValue( primColumn )).compareTo(Double.valueOf(r2.getValue( primColumn )));
				}
				if ( comp > 0 ) {
					res = 1;
				} else if( comp < 0 ) {
					res = -1;
				}
			}
			// direction 2 means descending
			if( sortDirection == 2 ) {
				res = -res;
			}
			return (res);
		}
    }
}
