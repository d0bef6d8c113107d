/*
 * Shared table of copy pairs in which each row's linked object is a Pair. It starts with one
 * shared user, so CachedTableManager.deleteTable removes it only when that count falls to zero.
 * getRowDetails renders one pair's state, flags, timestamp, status and last result as a details
 * XML element. The comparator sorts on values taken from the Pair rather than from the row cells,
 * with a numeric path for the progress column and a secondary column used to break ties.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.Progress;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * Shared table of copy pairs.
 * Row details (xml) contain:
 *         pair state (string)
 *         pair recoverable (boolean)
 *         pair copying (boolean)
 *         pair is new (boolean)
 *         pair timestamp (date)
 *         pair status (string)
 *         pair error/warning message (xml)
 */
public class PairsTable extends CachedTable {
    private Logger log;
    /**
     * Taken from the JVM line.separator property, so the XML line breaks follow the host platform.
     */
    public final static String NEW_LINE = System.getProperty("line.separator");
    public final static String NOT_APPLICABLE = "n/a";
    
    public PairsTable(int rows, int cols) {
        super(rows, cols);
        this.setShared(true);
        // One shared user from creation means the first deleteTable call removes the table unless
        // more users have been counted.
        this.setCurrentSharedUsers(1);
        this.log = LoggerFactory.getLogger("ServletLogger", PairsTable.class);
        log.info("PairTable()","Creating new PairTable");
    }

    public Comparator<Row> getComparator(int primColumn, int secColumn, int direction) {
        return new StringRowComparator(primColumn, secColumn, direction);
    }
    
    protected String getRowDetails(int rowNum, ClientProcessor client) {
        // A row number out of range, or a row whose linked object is not a Pair, yields an empty
        // string.
        if ((rowNum >= 0) && (rowNum < mRows.size())) {
            Row row = getRow(rowNum);
            if (!(row.getLinkedObject() instanceof Pair)) return "";
            
            Pair pair = (Pair) row.getLinkedObject();
            
            String timestamp = NOT_APPLICABLE;
            // The timestamp stays "n/a" when it is missing, empty or cannot be parsed into a date.
            if (!(pair.getTimestamp()==null || pair.getTimestamp().equals(""))) {
                Date date = RMUtil.parseFormattedDate(pair.getTimestamp());
                if (date != null) {
                    timestamp = MessageProvider.getFormattedDate(client.getLocale(), date);
                }
            }
            
            String status = "Unknown";
            if (pair.getLastResult() != null) {
                // Result types 0, 1 and 2 map to Normal, Warning and Error; any other type, or no
                // result, leaves "Unknown".
                switch (pair.getLastResult().getResultType()) {
                  case 0: status = "Normal"; break;
                  case 1: status = "Warning"; break;
                  case 2: status = "Error"; break;
                }
            }
            
            StringBuffer col4 = new StringBuffer();
            col4.append(XMLUtils.createOpenTag("details",
                         new String[] {"state",pair.getState(),
                           "recoverable", pair.isRecoverable() +"",
                           "copying", pair.isShadowing()+"",
                           "isnew", pair.isNew() + "",
                           "timestamp", timestamp,
                           "status", status}));
            col4.append(NEW_LINE).append("\t\t\t");
            col4.append(MessageProvider.getLongMessageAsXML(client, pair.getLastResult()));
            col4.append(XMLUtils.createCloseTag("details"));
            return col4.toString();
        }
        return "";
    }
    
    private class StringRowComparator implements Comparator<Row> {
       
        private int mPrimColumn = 0;
        private int mSecColumn = 0;
        private int mDirection = 0;
        
        
        public StringRowComparator(int primColumn, int secColumn, int direction) {
            this.mPrimColumn = primColumn;
            this.mSecColumn = secColumn;
            this.mDirection = direction;
            // A secondary column outside 0..5 falls back to the primary column.
            if ((this.mSecColumn < 0) || (this.mSecColumn > 5)) this.mSecColumn = primColumn;
        }
        
        /*
         * Compares based on primary column, and if they are equal,
         * compares based on secondary column. 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Row r1, Row r2) {
            // A primary column outside 0..4 makes every pair of rows compare as equal, which
            // leaves their order up to the sort.
            if ((mPrimColumn < 0) || (mPrimColumn > 4)) return 0; //only columns 0 to 4 are sortable
            int comp = 0;
            // Column 2 holds progress; whole-number percentages compare as integers, so "9" sorts
            // before "10".
            if (mPrimColumn == 2) {
                //special handling for numbers
                String st1 = getSortValue(r1, mPrimColumn);
                String st2 = getSortValue(r2, mPrimColumn);
                try {
                    Integer value1 = Integer.valueOf(st1);
                    Integer value2 = Integer.valueOf(st2);
                    comp = value1.compareTo(value2);
                } catch (NumberFormatException nfe) {
                    // "n/a", exposure keys and non-integer percentages are not integers, so the
                    // comparison falls back to compareNumberString.
                    comp = compareNumberString(st1,st2);;
                }
                
            } else {
                String st1 = getSortValue(r1, mPrimColumn);
                String st2 = getSortValue(r2, mPrimColumn);
                comp = compareNumberString(st1, st2);
            }
            
            if (comp == 0) {
                // Ties on the primary column are broken by the secondary column; secondary column
                // 5 always yields "" and therefore never breaks a tie.
                comp=compareNumberString(getSortValue(r1, mSecColumn),getSortValue(r2, mSecColumn));
            }
            
            // The direction is applied after the secondary comparison, so both sort keys are
            // reversed together.
            if (this.mDirection == CachedTableManager.DESCENDING) comp = -comp;
            
            return comp;
        }
        
        private String getSortValue(Row row, int columnNumber) {
            String value = row.getValue(columnNumber);
            // Every row must be linked to a Pair; another object throws ClassCastException, and a
            // missing one throws NullPointerException for columns 0 to 4.
            Pair p = (Pair) row.getLinkedObject();
            
            if (columnNumber == 0) {
                // The nickname is preferred and the ID is used only when no nickname is set;
                // column 1 does the same for the target.
                if (p.getSourceNickname() != null){
                    value = p.getSourceNickname();
                } else {
                    value = p.getSourceID();
                }
            } else if (columnNumber == 1) {
                if (p.getTargetNickname() != null){
                    value = p.getTargetNickname();
                } else {
                    value = p.getTargetID();
                }
            } else if (columnNumber == 2) {
                Progress progress = p.getProgress();
                if (progress == null) {
                    value = NOT_APPLICABLE; //fake out non-null
                } else if (progress instanceof DataExposure){
                    DataExposure dataExp = (DataExposure) progress;
                    // The exposure key is the exposure time text, then ";", then the query
                    // interval.
                    String key = dataExp.exposureTimeAsString() + ";" + String.valueOf(dataExp.getQueryTimeInterval());
                    value = key;
                } else {                
                    value = String.valueOf(progress.getPercentComplete());
                }
            } else if (columnNumber == 3) {
                value = p.getState();
            } else if (columnNumber == 4) {
                value = getStateSortValue(p);
            } else if (columnNumber == 5) {
            	value ="";
            }
            
            // Null sort values become "" after a warning, so the string comparisons always receive
            // non-null input.
            if (value == null) {
                log.warn("getStateSortValue", "Value was null for column: " + columnNumber + " and pair: " + p);
                value = "";
            }
            return value;
        }
        
        public String getStateSortValue(Pair p) {
            // Errors map to "A", warnings to "B", normal results to "C" and no result to "D", so
            // an ascending sort lists errors first.
            String status = "D";
            if (p.getLastResult() != null) {
                switch (p.getLastResult().getResultType()) {
                  case 0: status = "C"; break;
                  case 1: status = "B"; break;
                  case 2: status = "A"; break;
                }
            }
            return status;
        }
    }
}
