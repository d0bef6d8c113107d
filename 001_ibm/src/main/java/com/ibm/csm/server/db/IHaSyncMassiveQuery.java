/*
 * Declares paged reading of one table: callers take row lists from getNextResults while
 * hasMoreResults is true, then call close.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;

import java.util.List;

/**
 * Reads one table in pages for the HA synchronization: each page is a list of rows, each row an
 * Object[] of the column values in the order of getColumnNames().
 */
public interface IHaSyncMassiveQuery {

	public String[] getColumnNames();

	public int getNumColumns();

	public boolean hasMoreResults();

	public List getNextResults();

	public void close() throws CSMDBException;
}
