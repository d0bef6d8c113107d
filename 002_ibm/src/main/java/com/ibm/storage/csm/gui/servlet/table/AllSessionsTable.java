/*
 * Sessions table whose sort compares cell text with case sensitivity. It uses the primary column,
 * breaks ties with the secondary column, and reverses the order when the direction is 2. Each
 * comparator logs the columns it was asked for when it is created.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.CSMServlet;

import java.util.Comparator;

public class AllSessionsTable extends CachedTable {
    private Logger log = 
        LoggerFactory.getLogger("ServletLogger", CSMServlet.class);

	public AllSessionsTable(int rows, int cols){
		super(rows, cols);
        log.info("init()", "Constructing AllSessionsTable...");
	}

    @Override
    public Comparator<Row> getComparator(
        int primColumn, int secColumn, int direction) {
        return new StringRowComparator(primColumn, secColumn, direction);
    }

    private class StringRowComparator implements Comparator<Row> {
        private int mPrimColumn = 0;
        private int mSecColumn = 0;
        private int mDirection = 0;

        public StringRowComparator(
            int primColumn, int secColumn, int direction) {
            log.info("AllSessionsTable StringRowComparator", "p1=" + primColumn + " p2=" + secColumn);
            mPrimColumn = primColumn;
            mSecColumn = secColumn;
            mDirection = direction;

            // A negative secondary column means the primary column is used again for tie-breaking.
            if (mSecColumn < 0) {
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

            // A negative primary column makes all rows compare equal, so a sort leaves their order
            // unchanged.
            if (mPrimColumn < 0) {
                return 0;
            }

            // String.compareTo sorts by character code, so capital letters come before lowercase;
            // for example, "Zeta" sorts before "alpha".
            int comp = r1.getValue(mPrimColumn).compareTo(
                r2.getValue(mPrimColumn));

            if (comp == 0) {
                comp = r1.getValue(mSecColumn).compareTo(
                    r2.getValue(mSecColumn));
            }

            // direction 2 means descending
            if (mDirection == 2) {
                comp = -comp;
            }

            return comp;
        }
    }
}
