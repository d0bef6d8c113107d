/*
 * Holds a list of strings together with a flag that says whether more values remain to be fetched.
 * The constructor converts the values it is given into strings one by one.
 */
package com.ibm.csm.server.security.tpc;

import java.util.ArrayList;
import java.util.List;

public class SecurityResult
{
    private List<String> list = new ArrayList<String>();
    private boolean hasMore = false;

    /**
     * Default no-arg ctor.
     */
    public SecurityResult() {
    }

    /**
     * Constructor to create Security Result class.
     * @param col specified list
     * @param hasMore whether there are more values to fetch.
     */
    public SecurityResult(List<?> col, boolean hasMore) {
        // The enhanced for loop in addAll throws NullPointerException when col is null. Each
        // element is stored as its String.valueOf text, so a null element becomes the text "null".
        this.addAll(col);
        this.hasMore = hasMore;
    }

    protected void addAll(List<?> o) {
        for ( Object obj : o ) {
            this.list.add(String.valueOf(obj));
        }
    }

    /**
     * @return the list
     */
    public List<String> getList() {
        // Returns the live internal list, not a copy, so any change the caller makes shows up in
        // this result and in toString.
        return this.list;
    }

    /**
     * @return the hasMore
     */
    public boolean hasMore() {
        return this.hasMore;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(this.list.toString());
        text.append(", hasMore = ").append(this.hasMore);
        return text.toString();
    }
}
