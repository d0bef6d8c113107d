/*
 * Debug table whose cells hold the row number as text in every column, with every row i where i %
 * 3 == 1 pre-selected (rows 1, 4, 7, ...). Its comparator orders rows numerically by the primary
 * column.
 */
package com.ibm.storage.csm.gui.servlet.table;

import java.util.Comparator;

/**
 * A table with predetermined values to display.
 */
public class FixedDataTable extends CachedTable {

    public FixedDataTable() {
        // The default table has 10000 rows and 4 columns.
        super(10000,4);
        for (int i = 0; i < 10000; i++) {
            for (int j = 0; j < 4; j++) {
                setValue(i,j, String.valueOf(i));
            }
            if (i % 3 == 1) {
                this.setSelected(true,i);
            }
        }
    }
    
    public FixedDataTable(int rows, int cols) {
        super(rows,cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                setValue(i,j, String.valueOf(i));
            }
            if (i % 3 == 1) {
                this.setSelected(true,i);
            }
        }        
    }

    /**
     * Only the primary column and the direction are used; secColumn has no effect on this table's
     * ordering.
     */
    public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
        return new FixedRowComparator(primColumn, secColumn, direction);
    }
    private class FixedRowComparator implements Comparator<Row> {
        
        private int primColumn;
        private int sortDirection;

        public FixedRowComparator(int primColumn, int secColumn, int direction) {
            this.primColumn = primColumn;
            this.sortDirection = direction;
        }

        public int compare(Row o1, Row o2) {
            int res = 0;
            if (o1 instanceof Row && o2 instanceof Row) {
                Row r1 = o1;
                Row r2 = o2;
                // Values are parsed as doubles, so "10" sorts after "9"; a non-numeric cell throws
                // NumberFormatException.
                int comp = Double.valueOf(r1.getValue(primColumn)).compareTo(Double.valueOf(r2.getValue(primColumn)));
                if (comp == 0) {
                    comp = Double.valueOf(r1.getValue(primColumn)).compareTo(Double.valueOf(r2.getValue(primColumn)));
                }
                // TODO: should implement the secondary sort in this table
                if (comp > 0) {
                    res = 1;
                } else if (comp < 0) {
                    res = -1;
                }
            }

            // if descending sort
            if (sortDirection == CachedTableManager.DESCENDING) {
                // Negating the result reverses the order only for DESCENDING.
                res = -res;
            }
            
            return res;
        }        
    }
}
