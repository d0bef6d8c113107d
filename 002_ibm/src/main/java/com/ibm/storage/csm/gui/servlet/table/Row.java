/*
 * Holds one table row's column texts and its two flags. Each Row takes a distinct hash value from
 * a counter shared by every row in the JVM.
 */
package com.ibm.storage.csm.gui.servlet.table;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One row of a CachedTable: the text of its columns, its selected and disabled flags and the
 * object the row shows. Each row gets a hash value of its own, by which the browser names it.
 */
public class Row
{
    /**
     * getAndIncrement is atomic, so rows built on different threads still get distinct values,
     * starting at 1.
     */
    private static final AtomicLong nextHashValue = new AtomicLong(1);

    private final String[] values;
    private final long hashValue = nextHashValue.getAndIncrement();
    private boolean selected = false;
    private boolean disabled = false;
    private Object linkedObject = null;

    public Row(int numCols)
    {
        values = new String[numCols];
        // Every column starts as an empty string, never null.
        for (int i = 0; i < numCols; i++)
            values[i] = "";
    }

    public Row(String[] values)
    {
        // Cloned, so later changes to the caller's array do not reach the row; a null array throws
        // a NullPointerException.
        this.values = values.clone();
    }

    public String getValue(int col)
    {
        return values[col];
    }

    public void setValue(int col, String value)
    {
        values[col] = value;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public Object getLinkedObject()
    {
        return linkedObject;
    }

    public void setLinkedObject(Object linkedObject)
    {
        this.linkedObject = linkedObject;
    }

    public long getHashValue()
    {
        return hashValue;
    }
}
