/*
 * Keeps an in-memory grid of Row objects for a servlet table view, with per-row selected and
 * disabled flags, a running count of selected rows, and a record of which rows were last sent to
 * the client. getXML and getSelectedXML re-sort only when needed, using the subclass comparator,
 * and render a range of rows as XML. They also store each rendered row under its hash string in
 * sentRows, so that updateSelected can map hash strings posted back by the client to Row objects.
 * Mutators keep selectedCount in step with the row flags and notify registered observers with an
 * integer event code. State methods synchronize on the table. delete nulls the collections, after
 * which getXML throws IllegalStateException.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.servlet.ClientProcessor;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;

/**
 * Subclasses supply the comparator used for sorting and may override getRowDetails for the detail
 * section of the XML.
 */
public abstract class CachedTable
{

    private int numCols;
    /**
     * The last primary column, secondary column and direction actually sorted by; -1 means no sort
     * has happened yet, so the first request with a nonzero direction always sorts.
     */
    private int lastPrimSortCol;
    private int lastSecSortCol;
    private int lastSortDir;
    private Date mLastUsedTime;
    protected ArrayList<Row> mRows;
    /**
     * Row selected most recently in single-select mode; updateSelected deselects it when a
     * different row is chosen.
     */
    private Row mOldSingleSelect;
    /**
     * Rows rendered to the client, keyed by getHashForRow, so that selections posted back as hash
     * strings can be resolved even after a re-sort changes row indexes.
     */
    private Hashtable<String, Row> sentRows;
    /**
     * Counts rows that are both selected and enabled; every mutator adjusts it on state
     * transitions rather than recounting.
     */
    private int selectedCount;
    private String mKey;
    private boolean mPermanent;
    private boolean mShared;
    private List<CachedTableObserver> mObservers;
    /**
     * Cleared by setValue, setRow and addRow so the next getXML re-sorts even if the sort
     * parameters are unchanged.
     */
    private boolean mSortValid;
    private int mCurrentSharedUsers;
    /**
     * Created lazily on first use in getValue and reused by later calls on this table.
     */
    private XMLEventFactory encoder;
    private DocumentBuilder parser;

    public synchronized int getNumCols() {
        return numCols;
    }

    /**
     * The table starts with numRows empty rows, each numCols wide, so setValue can address any
     * cell in that range immediately.
     */
    public CachedTable(int numRows, int numCols)
    {
        lastPrimSortCol = -1;
        lastSecSortCol = -1;
        lastSortDir = 0;
        mOldSingleSelect = null;
        sentRows = new Hashtable();
        selectedCount = 0;
        mKey = "";
        mPermanent = false;
        mShared = false;
        mObservers = new ArrayList();
        mSortValid = true;
        mCurrentSharedUsers = 0;
        mLastUsedTime = new Date();
       
        this.numCols = numCols;
        mRows = new ArrayList(numRows);
        for(int row = 0; row < numRows; row++)
            mRows.add(row, new Row(numCols));

    }

    /**
     * sort passes the primary column, the secondary column and the direction, in that order.
     */
    public abstract Comparator<Row> getComparator(int i, int j, int k);

    public synchronized Row createRow()
    {
        return new Row(numCols);
    }

    /**
     * Out-of-range coordinates are ignored silently; a real write marks the current sort order
     * stale.
     */
    public synchronized void setValue(int row, int col, String value)
    {
        if(row >= mRows.size() || row < 0)
            return;
        if(col >= numCols || col < 0)
        {
            return;
        } else
        {

            Row currentRow = mRows.get(row);
            currentRow.setValue(col, value);
            mSortValid = false;
            return;
        }
    }

    /**
     * Returns null for out-of-range coordinates.
     */
    public synchronized String getValue(int row, int col)
    {
        String s;
        if(row >= mRows.size() || row < 0)
            return null;
        if(col >= numCols || col < 0)
            return null;
        
        Row currentRow = mRows.get(row);
        s = currentRow.getValue(col);
        // values that are well-formed XML content are returned as is, others are escaped twice
        try {
        	if(parser == null) {
        		parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        	}
        	// A null cell concatenates as the text "null", which parses, so null is returned
        	// unchanged.
        	parser.parse(new ByteArrayInputStream(("<root>" + s + "</root>").getBytes()));
		} catch (Exception e) {
			try {
	        	StringWriter sw = new StringWriter();
	        	if(encoder == null) {
	        		encoder = XMLEventFactory.newInstance();
	        	}
	        	encoder.createCharacters(s).writeAsEncodedUnicode(sw);
	        	String encoded = sw.toString();
	        	sw.getBuffer().setLength(0);
	        	// Second escaping pass: for example, "a<b" becomes "a&lt;b" after the first pass
	        	// and "a&amp;lt;b" after this one.
	        	encoder.createCharacters(encoded).writeAsEncodedUnicode(sw);
	        	encoded = sw.toString();
	        	return encoded;
			}
			catch (Exception ee) {
				// If escaping itself fails, the raw value is returned.
				return s;
			}
		}
		return s;
    }

    public synchronized boolean getSelected(int rowNum)
    {
        return mRows.get(rowNum).isSelected();
    }

    public synchronized boolean getDisabled(int rowNum)
    {
        return mRows.get(rowNum).isDisabled();
    }

    
    /**
     * Out-of-range and disabled rows are ignored. The count changes only when the flag actually
     * flips, so repeated calls with the same value never double-count.
     */
    public synchronized void setSelected(boolean selected, int rowNum)
    {
        if(rowNum >= mRows.size() || rowNum < 0 || !(mRows.get(rowNum) instanceof Row))
            return;
        Row row = mRows.get(rowNum);
        if(row.isDisabled())
            return;
        if(row.isSelected() && !selected)
        {
            selectedCount--;
        } else if(!row.isSelected() && selected)
        {
            
            selectedCount++;
        }
        row.setSelected(selected);
        notifyObservers(1);
    }

    public synchronized void setDisabled(boolean disabled, int rowNum)
    {
        if(rowNum >= mRows.size() || rowNum < 0)
            return;
        Row row = mRows.get(rowNum);
        row.setDisabled(disabled);
    }

    /**
     * Recounts from zero over enabled rows only. Afterwards mOldSingleSelect points at the last
     * enabled row.
     */
    public synchronized void selectAll()
    {
        selectedCount = 0;
        int len = mRows.size();
        for(int i = 0; i < len; i++)
        {
            Row row = mRows.get(i);
            if(!row.isDisabled())
            {
                row.setSelected(true);
                mOldSingleSelect = row;
                selectedCount++;
            }
        }

        notifyObservers(1);
    }

    public synchronized void deselectAll()
    {
        // The count is reset to zero even though disabled rows keep whatever selected flag they
        // had.
        selectedCount = 0;
        int len = mRows.size();
        for(int i = 0; i < len; i++)
            if(!mRows.get(i).isDisabled())
                mRows.get(i).setSelected(false);

        mOldSingleSelect = null;
        notifyObservers(1);
    }

    public synchronized void disableAll()
    {
        
        // Every row becomes disabled, and disabled rows are never counted, so zero is the
        // resulting count.
        selectedCount = 0;
        int len = mRows.size();
        for(int i = 0; i < len; i++)
        {
            Row row = mRows.get(i);
            row.setDisabled(true);
            mOldSingleSelect = row;
        }

        notifyObservers(1);
    }

    /**
     * Rebuilds the count from the selected flags that survived while rows were disabled.
     */
    public synchronized void enableAll()
    {
        
        selectedCount = 0;
        int len = mRows.size();
        for(int i = 0; i < len; i++)
        {
            Row row = mRows.get(i);
            if(row.isSelected())
                selectedCount++;
            row.setDisabled(false);
        }

        mOldSingleSelect = null;
        notifyObservers(1);
    }

    /**
     * Reorders mRows in place, so a row index sent earlier may now refer to a different row.
     */
    public synchronized void sort(int defPrimSortCol, int defSecSortCol, int direction)
    {
        Collections.sort(mRows, getComparator(defPrimSortCol, defSecSortCol, direction));
    }

    public synchronized String getXML(int start, int stop, int defPrimSortCol, int defSecSortCol, int sortDir, int detRowNum, ClientProcessor client)
    {
        
        StringBuffer sb = new StringBuffer();
        if(mRows == null)
            throw new IllegalStateException("The Table has already been deleted");
        // A direction of 0 keeps the current order. Otherwise the table re-sorts only if the
        // parameters changed or the data was modified since the last sort.
        if(sortDir != 0)
            if(defPrimSortCol != lastPrimSortCol || defSecSortCol != lastSecSortCol || sortDir != lastSortDir || !mSortValid)
            {
                sort(defPrimSortCol, defSecSortCol, sortDir);
                lastPrimSortCol = defPrimSortCol;
                lastSecSortCol = defSecSortCol;
                lastSortDir = sortDir;
                mSortValid = true;
            }
        
        sb.append("<cachedTable key=\"" + getKey() + "\" selectedCount=\"" + selectedCount + "\" totalRows=\"" + mRows.size() + "\" primSortCol=\"" + defPrimSortCol + "\" secSortCol=\"" + defSecSortCol + "\" sortDir=\"" + sortDir + "\" >");
        // getRowDetails returns an empty string for an out-of-range detRowNum.
        sb.append("<detailRow>" + getRowDetails(detRowNum, client) + "</detailRow>");
        
        
        if(start >= 0)
        {
            // stop is inclusive and clamped to the table size; for example, start 10 and stop 19
            // on a 15-row table emit rows 10 to 14. A negative start emits only the header and the
            // detail row.
            int len = (stop + 1 < mRows.size()) ? stop + 1 : mRows.size();
            for(int i = start; i < len; i++)
            {
                Row row = mRows.get(i);
                sb.append("<row num=\"" + i + "\" selected=\"" + String.valueOf(row.isSelected()) + "\" disabled=\"" + String.valueOf(row.isDisabled()) + "\" selectValue=\"" + getHashForRow(row) + "\" >");
                for(int j = 0; j < numCols; j++)
                {
                    sb.append("<col num=\"" + j + "\" >");
                    // Goes through getValue so that non-XML cell text is escaped before it is
                    // embedded.
                    sb.append(getValue(i, j));
                    sb.append("</col>");
                }

                sb.append("</row>");
                // sentRows is added to here and never cleared, so rows from earlier pages stay
                // resolvable.
                sentRows.put(getHashForRow(row), row);
            }

        }
        sb.append("</cachedTable>");
        return sb.toString();
    }

    public synchronized String getSelectedXML(int start, int stop, int defPrimSortCol, int defSecSortCol, int sortDir)
    {
        StringBuffer sb;
        sb = new StringBuffer();
        // Re-sorts only when the sort parameters differ from the last ones used.
        if(sortDir != 0)
            if(defPrimSortCol != lastPrimSortCol || defSecSortCol != lastSecSortCol || sortDir != lastSortDir)
            {
                sort(defPrimSortCol, defSecSortCol, sortDir);
                lastPrimSortCol = defPrimSortCol;
                lastSecSortCol = defSecSortCol;
                lastSortDir = sortDir;
            }
        // Replaced with a fresh table, so only rows in this response can be resolved by hash
        // afterwards.
        sentRows = new Hashtable();
        sb.append("<cachedTable selectedCount=\"" + selectedCount + "\" totalRows=\"" + mRows.size() + "\" primSortCol=\"" + defPrimSortCol + "\" secSortCol=\"" + defSecSortCol + "\" sortDir=\"" + sortDir + "\" >");
        
        
        
        int count = 0;
        // start is a row index, but stop + 1 caps how many selected rows are emitted; for example,
        // start 0 and stop 9 emit up to the first ten selected rows.
        for(int i = start; count < stop + 1 && i < mRows.size(); i++)
        {
            Row row = mRows.get(i);
            if(row.isSelected())
            {
                sb.append("<row num=\"" + i + "\" selected=\"" + String.valueOf(row.isSelected()) + "\" disabled=\"" + String.valueOf(row.isDisabled()) + "\" selectValue=\"" + getHashForRow(row) + "\" >");
                for(int j = 0; j < numCols; j++)
                {
                    sb.append("<col num=\"" + j + "\" >");
                    sb.append(getValue(i, j));
                    sb.append("</col>");
                }

                sb.append("</row>");
                sentRows.put(getHashForRow(row), row);
                count++;
            }
        }

        sb.append("</cachedTable>");
        return sb.toString();
        
    }
    /**
     * Returns null for a hash that was never sent, or that was dropped when getSelectedXML
     * replaced sentRows.
     */
    public synchronized Row getRowByHashCode(String hashCode)
    {
        if(sentRows.containsKey(hashCode))
        {
            return sentRows.get(hashCode);
        } else
        {
            return null;
        }
    }

    /**
     * The count changes when the row's counted state (enabled and selected) changes; for example,
     * replacing a selected enabled row with a disabled one decrements it. The replacement also
     * marks the sort stale and notifies observers with code 2.
     */
    public final synchronized void setRow(Row row, int rowNum)
    {
        Object objOldRow = mRows.get(rowNum);
        if((objOldRow instanceof Row))
        {
            Row oldRow = (Row)objOldRow;
            if(!oldRow.isDisabled() && oldRow.isSelected() && (row.isDisabled() || !row.isSelected()))
                selectedCount--;
            if((oldRow.isDisabled() || !oldRow.isSelected()) && !row.isDisabled() && row.isSelected())
                selectedCount++;
        }
        mRows.set(rowNum, row);
        mSortValid = false;
        notifyObservers(2);
    }

    protected final synchronized Row getRow(int rowNum)
    {
        return mRows.get(rowNum);
    }
    
    /**
     * Selections are applied before deselections, and unknown or disabled hashes are skipped.
     */
    public synchronized void updateSelected(String deselected[], String selected[], boolean singleSelect)
    {
        int len = selected.length;
        for(int i = 0; i < len; i++)
        {
            String current = selected[i];
            Row row = getRowByHashCode(current);
            // In single-select mode, each valid selected hash deselects the previously chosen row
            // and resets the count to zero before the increment below.
            if(singleSelect && row != null && !row.isDisabled())
            {
                selectedCount = 0;
                if(mOldSingleSelect != null)
                    mOldSingleSelect.setSelected(false);
                mOldSingleSelect = row;
            }
            if(row != null && !row.isDisabled())
            {
                if(!row.isSelected())
                    selectedCount++;
                row.setSelected(true);
            }
        }

        int len1 = deselected.length;
        for(int i = 0; i < len1; i++)
        {
            String current = deselected[i];
            Row row = getRowByHashCode(current);
            if(row != null && !row.isDisabled())
            {
                // In single-select mode a deselection does not decrement the count.
                if(row.isSelected() && !singleSelect)
                    selectedCount--;
                row.setSelected(false);
            }
        }

        notifyObservers(1);
    }

    public synchronized Date getLastUsedTime()
    {
        return mLastUsedTime;
    }

    public synchronized void setLastUsedTime(Date lastUsedTime)
    {
        mLastUsedTime = lastUsedTime;
    }

    public synchronized int getNumRows()
    {
        return mRows.size();
    }

    /**
     * Only an enabled, selected row adds to the count. Additions and removals notify observers
     * with code 3.
     */
    public synchronized void addRow(Row row)
    {
        if(!row.isDisabled() && row.isSelected())
            selectedCount++;
        mRows.add(row);
        mSortValid = false;
        notifyObservers(3);
    }

    public synchronized void removeRow(Row row)
    {
        if(!row.isDisabled() && row.isSelected())
            selectedCount--;
        // Removes the first element equal to row, using Row's equals.
        mRows.remove(row);
        notifyObservers(3);
    }

    public synchronized void removeLastRow()
    {
        // Throws IndexOutOfBoundsException on an empty table.
        Row row = mRows.get(mRows.size() - 1);
        if(!row.isDisabled() && row.isSelected())
            selectedCount--;
        mRows.remove(row);
        notifyObservers(3);
    }

    /**
     * The same string serves as the selectValue attribute in the XML and as the key in sentRows.
     */
    public synchronized String getHashForRow(Row row)
    {
        return String.valueOf(row.getHashValue());
    }

    public int compareNumberString(String s1, String s2)
    {
        // Plain lexicographic comparison, so "10" sorts before "9".
        return s1.compareTo(s2);
    }

    public synchronized int getSelectedCount()
    {
        return selectedCount;
    }

    public synchronized String getKey()
    {
        return mKey;
    }

    public synchronized void setKey(String key)
    {
        mKey = key;
    }

    public synchronized boolean isPermanent()
    {
        return mPermanent;
    }

    public synchronized void setPermanent(boolean perm)
    {
        mPermanent = perm;
    }

    public synchronized void addObserver(CachedTableObserver obs)
    {
        mObservers.add(obs);
    }

    public synchronized void removeObserver(CachedTableObserver obs)
    {
        mObservers.remove(obs);
    }

    /**
     * Selection changes pass 1, setRow passes 2, and row additions or removals pass 3. Observers
     * run synchronously while the table lock is held.
     */
    protected synchronized void notifyObservers(int eventType)
    {
        for(CachedTableObserver obs : mObservers) {
            obs.update(eventType);
        }
    }

    protected final synchronized void setSelectedCount(int count)
    {
        selectedCount = count;
    }

    /**
     * Returns rows in their current sorted order and leaves out disabled rows even when their
     * selected flag is set.
     */
    public synchronized Row[] getSelectedRows()
    {
        ArrayList<Row> list = new ArrayList();
        int len = mRows.size();
        for(int i = 0; i < len; i++)
        {
            Row row = getRow(i);
            if(row.isSelected() && !row.isDisabled())
                list.add(row);
        }

        return list.toArray(new Row[list.size()]);
    }

    protected synchronized String getRowDetails(int rowNum, ClientProcessor client)
    {
        if(rowNum < 0 || rowNum >= mRows.size())
            return "";
        Row row = getRow(rowNum);
        // Uses the row's linked object's toString as the detail content.
        return row.getLinkedObject().toString();
    }

    public synchronized boolean isShared()
    {
        return mShared;
    }

    public synchronized void setShared(boolean shared)
    {
        mShared = shared;
    }

    public synchronized int getCurrentSharedUsers()
    {
        return mCurrentSharedUsers;
    }

    public synchronized void setCurrentSharedUsers(int currentSharedUsers)
    {
        mCurrentSharedUsers = currentSharedUsers;
    }

    protected synchronized void delete()
    {
        mRows = null;
        mObservers = null;
        sentRows = null;
    }

    protected synchronized void removeUnselected()
    {
        // Walks backwards so that each removal does not shift indexes still to be visited. Only
        // unselected rows are removed, so selectedCount is left unchanged.
        for(int i = mRows.size() - 1; i >= 0; i--)
            if(!getRow(i).isSelected())
                mRows.remove(i);

        notifyObservers(3);
    }
}
