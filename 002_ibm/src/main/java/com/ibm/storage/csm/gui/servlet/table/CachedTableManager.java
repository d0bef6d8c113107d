/*
 * Keeps one process-wide registry of CachedTable instances keyed by string and answers table
 * requests from the client. cachedTableRequest reads the key, paging and sort parameters, looks up
 * or builds the table, applies selection and enable/disable changes, and renders the requested row
 * range into the CachedTable.xml template. Every registry access synchronizes on clientTables, and
 * deleteTable is the shared removal path that honours shared-user counts and notifies observers.
 * getInstance must be followed by a single initialize call, which starts a background thread that
 * retires non-permanent tables unused for a day.
 */
package com.ibm.storage.csm.gui.servlet.table;

import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.XMLFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CachedTableManager extends AbstractRequestHandler {

    //parameters used in the request
	public static final String START = "start";
	public static final String STOP  = "stop";
	public static final String PRIM_SORT_COL = "primSortCol";
	public static final String SEC_SORT_COL = "secSortCol";
	public static final String SORT_DIR = "sortDir";
	public static final String INIT = "init";
    public static final String SELECTED = "selected";
    public static final String SELECTED_START = "selectedStart";
    public static final String SELECTED_STOP = "selectedStop";
    public static final String DESTROY = "destroy";
    public static final String IS_SINGLE_SELECT = "isSingleSelect";
    public static final String SELECT_ALL = "selectAll";
    public static final String DESELECT_ALL = "deselectAll";
    /**
     * Sort direction codes received as the sortDir parameter; the comparators negate their result
     * only for DESCENDING, so NO_SORT and any other value sort the same way as ASCENDING.
     */
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;
    public static final int NO_SORT = 0;
    public static final String GET_ONLY_SELECTED = "getOnlySelected";
    public static final String DISABLE_ALL = "ctDisableAll";
    public static final String ENABLE_ALL = "ctEnableAll";
    public static final String ROW_DETAILS = "rowDetails";
    public static final String REMOVE_DESELECTED = "remDeselected";
    

    private static CachedTableManager ctmSingleton = null;                          //singleton instantiation must be thread safe
    private CachedTableManagerDeleter mDeleterThread = null;                        //retire old tables
    //private Hashtable of table instances
    private Hashtable<String,CachedTable> clientTables = new Hashtable<String,CachedTable>();
    
    /**
     * Next value written into a row added to "randomSizedTable"; makeTable sets it to the initial
     * row count, so new rows continue the numbering of the existing ones.
     */
    private int randomSizedTableMax = 0;
    
    /*
     * Finalizer (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
        mDeleterThread.stopThread(); //make sure thread stops when finalized
        super.finalize();
    }
    
    /**
     * returns a single instance of the CachedTableManager, which manages client-side view 
     * instances of CachedTables
     */
    public static synchronized CachedTableManager getInstance() {
        // The method is synchronized, so concurrent first calls still create exactly one manager
        // and one deleter thread.
        if (ctmSingleton == null) {
            ctmSingleton = new CachedTableManager();
        }
        return ctmSingleton;
    }   

    /**
     * Private constructor creates the deleter thread; it is started by initialize().
     */
    private CachedTableManager() {
        mDeleterThread = new CachedTableManagerDeleter();
    }
    
    public void initialize(){
    	// Thread.start may run only once, so a second initialize call throws
    	// IllegalThreadStateException; the deleter does nothing until this is called.
    	mDeleterThread.start();
    }    
    
    /**
     * Inserts the CachedTable instance indexed by the key specified.
     * @param key The key for this table.
     * @param ct The CachedTable instance.
     */
    public void insertCachedTable(String key, CachedTable ct) {
    	synchronized (clientTables)
    	{
    		// A table already under this key goes through deleteTable first, so its observers are
    		// notified and a shared count is decremented; the put then overwrites the mapping
    		// either way.
    		if(clientTables.get(key) != null)
    		{
    			//there is an existing table here, clear it
    			CachedTable oldTable = clientTables.get(key);
    			deleteTable(oldTable);
    		}
    		clientTables.put(key, ct);
    		// The key stored on the table is what deleteTable later uses to remove the entry, and
    		// a null key there means the table has already been deleted.
    		ct.setKey(key);
    	}
    }
    
    /**
     * Returns the portion of xml requested by this cached table request.
     * @param parms   Request parameters (table key, init, destroy, range and sort settings).
     * @param additionalArgs Additional arguments.
     * @param client   The client information.
     * @param inserts Hashtable of values inserted into the response template.
     * @throws Exception 
     */
    public String cachedTableRequest(Map<String,String[]> parms,
    							      String additionalArgs,
    								  ClientProcessor client,
                                      Hashtable<String, String> inserts) throws Exception {
    	String response = "";
    	// The value of "cachedTableRequest" is the registry key; every lookup, creation and log
    	// line below uses it.
    	String cachedTableRequest = getArg(parms, "cachedTableRequest");
        String strStart = getArg(parms, START);
        String strStop = getArg(parms, STOP);
        String strPrimSortCol = getArg(parms, PRIM_SORT_COL);
        String strSecSortCol = getArg(parms, SEC_SORT_COL);
        String strSortDir = getArg(parms, SORT_DIR);
        String strInit = getArg(parms, INIT);
        String strDestroy = getArg(parms, DESTROY);
        String strGetOnlySelected = getArg(parms, GET_ONLY_SELECTED);
        boolean getOnlySelected = false;
        CachedTable table = null;
        // Yields -1 when rowDetails is absent or not an integer.
        int detailRow = getDetailRow(parms);
        
        // Boolean.valueOf gives true only for "true" in any letter case; any other value,
        // including null, leaves the flag false.
        if (strGetOnlySelected != null) getOnlySelected = Boolean.valueOf(strGetOnlySelected).booleanValue();
        //do not allow poorly formed requests...
        if (cachedTableRequest == null) {
            String message = MessageProvider.getMessage("IWNG5018E", null, client.getLocale());
            log.error("cachedTableRequest()", message);
            xmlLog.info("cachedTableRequest()", message);
            return getErrorMessage("IWNG5018E", null, client, "cachedTableRequest()");            
        }
        
        //if this is a destroy request, try to get the table and destroy it, but don't worry if no table is there.
        if (strDestroy != null && Boolean.valueOf(strDestroy).booleanValue() == true) {
            log.info("cachedTableRequest()", "Destroying table " + cachedTableRequest);
            table = clientTables.get(cachedTableRequest);
            if (table != null) {
            	if (!table.isPermanent()) {
            		deleteTable(table);
            	}
            }
            inserts.put("${cachedTableResponse}", ""); //append nothing...
            response += XMLFormatter.getInstance().getFormattedXML("CachedTable.xml",inserts);
            return response;
        }
                
        /*
         * Otherwise assume that we have a request for data.  If we do not have parameters we cannot handle this.
         * If any of the parameters are numbers, they should be checked for valid values.
         */
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a request lacking any of start, stop, primSortCol, secSortCol or sortDir
            // ends in the IWNG6015E error from the catch below.
            int start = Integer.parseInt(strStart);
            int stop = Integer.parseInt(strStop);
            int primSortCol = Integer.parseInt(strPrimSortCol);
            int secSortCol = Integer.parseInt(strSecSortCol);
            int sortDir = Integer.parseInt(strSortDir);
            boolean init = Boolean.valueOf(strInit).booleanValue();
            
            // For example, primSortCol=2 with secSortCol=-1 sorts by column 2 for both keys.
            if (secSortCol == -1) secSortCol = primSortCol;
            if (start < 0) start = 0;
            // Lookup, mutation and rendering all hold the registry lock, so the deleter thread
            // cannot retire the table partway through a request.
            synchronized (clientTables) {
                //an init request creates a debug table, otherwise the existing table is used
                if (init) {
                    log.info("cachedTableRequest()", "Creating debug table " + cachedTableRequest);
                    // On the init path the selection, enable/disable and last-used updates below
                    // are not applied; the new table is rendered as built.
                    table = makeTable(cachedTableRequest);
                } else {
                	log.info("cachedTableRequest()", "Using existing table " + cachedTableRequest);
                	table = clientTables.get(cachedTableRequest);
                	// A missing key that starts with "PairsTable" is built on demand; the key must
                	// be at least 15 characters long, or substring throws.
                	if ((table == null) && (cachedTableRequest != null) && cachedTableRequest.startsWith("PairsTable")){
                		// The ten characters of "PairsTable" are skipped and the last five
                		// characters are the role, so "PairsTableS1ABCDE" yields session "S1" and
                		// role "ABCDE".
                		String sessionName = cachedTableRequest.substring(10, cachedTableRequest.length()-5);
                		String roleName = cachedTableRequest.substring(cachedTableRequest.length()-5, cachedTableRequest.length());
                		// getPairInfo is expected to register a table under the same key, which is
                		// why the lookup is repeated right after it.
                		this.system.getPairInfo(client, sessionName, roleName, cachedTableRequest, 
            				strStart, strStop, strPrimSortCol, strSecSortCol, strSortDir);
                		table =  clientTables.get(cachedTableRequest);
                	}
                    
                    if (table == null) {
                        log.error("cachedTableRequest()", "Error: table not found.");
                        return getErrorMessage("IWNG6014E", null, client, "cachedTableRequest()");
                    } else {
	                    if (cachedTableRequest.equals("randomSizedTable")) {
	                        //randomly add a row or remove the last row
	                        if ((Math.random() > 0.5) || table.getNumRows() <= 5) {
	                            //add row
	                            Row row = new Row(4);
	                            for (int i = 0; i < 4; i++) {
	                                row.setValue(i, String.valueOf(randomSizedTableMax));
	                            }
	                            randomSizedTableMax++;
	                            table.addRow(row);
	                        } else {
	                            //remove row
	                            table.removeLastRow();
	                        }
	                    }
                    }
                    
                    //we accessed it, so mark the last used time as now
                    table.setLastUsedTime(new Date());
                    
                    //Update the table for any selection requests on the rows
                    updateSelection(table, parms);
                    
                    //Update state of disable-all for the table if applicable
                    updateDisable(table, parms);
                }
                
                // Reached only on the init path, when makeTable does not recognise the name.
                if (table == null) {
                    log.error("cachedTableRequest()", "Error: table creation failed.");
                    return getErrorMessage("IWNG9998E", null, client, "cachedTableRequest()");
                }
                
                
                
                if (getOnlySelected) {
                	log.info("cachedTableRequest()", "View only selected table " + cachedTableRequest);
                	// One view per source table, stored in the registry under the table key plus
                	// "view".
                	String key2 = table.getKey() + "view";  //loop back to ctm for a session specific view...
                	CachedTable temp = this.getCachedTable(key2);
                	CachedTableView view;
                	// An existing view is reused, because the view rebuilds itself through
                	// observer updates from the source table.
                	if ((temp == null) || !(temp instanceof CachedTableView)) {
                    	view = new CachedTableView(table);
                    	this.insertCachedTable(key2, view);
                    } else {
                        view = (CachedTableView) getCachedTable(key2);
                    }
                	inserts.put("${cachedTableResponse}", view.getXML(start, stop, primSortCol, secSortCol, sortDir, detailRow, client));
                } else {
                    log.info("cachedTableRequest()", "Standard table " + cachedTableRequest);
                	inserts.put("${cachedTableResponse}", table.getXML(start, stop, primSortCol, secSortCol, sortDir, detailRow, client));
                }
                
                // Both paths fill the same placeholder and use the same template, so the client
                // sees one response format.
                response += XMLFormatter.getInstance().getFormattedXML("CachedTable.xml",inserts);
            }
        } catch (NumberFormatException nfe) {
            log.error("cachedTableRequest()", "Warning: number format exception:" + nfe.toString());
            return getErrorMessage("IWNG6015E", null, client, "cachedTableRequest()");
        }
        
        return response;
    }

    /**
     * Returns the row whose details are requested, or -1 when the parameter is missing or not an
     * integer.
     */
    private int getDetailRow(Map<String,String[]> parms) {
        String strRowDetails = getArg(parms,ROW_DETAILS);
        if (strRowDetails != null) {
            try {
                return Integer.parseInt(strRowDetails);
            } catch (NumberFormatException nfe) { }
        }
        
        return -1;
    }

    private void updateDisable(CachedTable table, Map<String,String[]> parms) {
        String strDisableAll = getArg(parms,DISABLE_ALL);
        String strEnableAll = getArg(parms,ENABLE_ALL);
        // Enable runs before disable, so a request with both set to true leaves the table
        // disabled.
        if (strEnableAll != null && strEnableAll.equalsIgnoreCase("true")) {
            table.enableAll();
        }
        if (strDisableAll != null && strDisableAll.equalsIgnoreCase("true")) {
        	table.disableAll();
        }
    }

    private void updateSelection(CachedTable table, Map<String,String[]> parms) {
        //Update the table for any selection requests on the rows
        String strSelected = getArg(parms, SELECTED);
        String strIsSingleSelect = getArg(parms,IS_SINGLE_SELECT);
        String strSelectAll = getArg(parms, SELECT_ALL);
        String strDeselectAll = getArg(parms, DESELECT_ALL);
        String strRemoveDeselected = getArg(parms, REMOVE_DESELECTED);

        // Bulk select and deselect run first, so the explicit lists in "selected" are applied on
        // top of them.
        if (strSelectAll != null && strSelectAll.equalsIgnoreCase("true")) {
            table.selectAll();
        }
        if (strDeselectAll != null && strDeselectAll.equalsIgnoreCase("true")) {
        	table.deselectAll();
        }
        if (strSelected != null) {
            boolean singleSelect = false;
            if (strIsSingleSelect != null) singleSelect = Boolean.valueOf(strIsSingleSelect).booleanValue();
            // Format is "selectedIds:deselectedIds", each list comma-separated; for example
            // "1,4:2" selects 1 and 4 and deselects 2.
            String[] lists = strSelected.split(":");
            if (lists.length >= 2) {
                String[] selected = lists[0].split(",");
                String[] deselected = lists[1].split(",");
                table.updateSelected(deselected,selected,singleSelect);
            } else if (lists.length >= 1) {
                String[] selected = lists[0].split(",");
                String[] deselected = new String[0];
                table.updateSelected(deselected,selected,singleSelect);                
            }
        }
        // Runs last, so rows deselected by this same request are also removed.
        if ((strRemoveDeselected != null) && (Boolean.valueOf(strRemoveDeselected).equals(Boolean.TRUE))) {
            table.removeUnselected();
        }
    }

    /**
     * Creates a table for debugging.  Hard-coded to table names used for debugging.
     * @param cachedTableRequest The string identifying this request.
     * @return The new table.
     */
    private CachedTable makeTable(String cachedTableRequest) {
        CachedTable table = null;

        // Only these fixed debug names produce a table; any other name gives null.
        if (cachedTableRequest.equals("randomDoubleData")) {
            table = new RandomDataTable();
        } else if (cachedTableRequest.equals("fixedDoubleData")) {
            table = new FixedDataTable();
        } else if (cachedTableRequest.equals("smallFixedDoubleData")) {
            table = new FixedDataTable(6,4);            
        } else if (cachedTableRequest.equals("noData")) {
            table = new FixedDataTable(0,4);
        } else if (cachedTableRequest.equals("largeTable")) {
            table = new RandomDataTable(100000,4);
        } else if (cachedTableRequest.equals("hugeTable")) {
            table = new RandomDataTable(1000000,4);
        }
        if (cachedTableRequest.equals("randomSizedTable")) {
            // Math.random()*10+5 lies in [5,15), so after ceil the table has between 5 and 15
            // rows.
            table = new FixedDataTable((int) Math.ceil((Math.random() * 10) + 5),4); //0 to 9 plus 5
            randomSizedTableMax = table.getNumRows();
        }
        
        synchronized (clientTables) {
            //Hashtable does not accept null values; unknown names yield no table
            if (table != null) {
                // Unlike insertCachedTable, this neither deletes a table already stored under the
                // name nor calls setKey on the new one.
                clientTables.put(cachedTableRequest, table);
            }
        }
        return table;
    }

    /**
     * Deletes old tables.
     */
    private class CachedTableManagerDeleter extends Thread {

        /**
         * Volatile so the value written by stopThread from another thread is seen by the running
         * loop.
         */
        private volatile boolean killThread = false;
        
        public void run() {
            while (!killThread) {
                //delete tables not used for a day
                synchronized(clientTables) {
                    // The whole sweep holds the registry lock, so requests wait until it finishes.
                    Iterator<CachedTable> itr = clientTables.values().iterator();
                    Object obj;
                    while (itr.hasNext() && ((obj = itr.next()) != null)) {
                        if (obj instanceof CachedTable) {
                            CachedTable ct = (CachedTable) obj;
                            Calendar yesterday = Calendar.getInstance();
                            yesterday.add(Calendar.DAY_OF_MONTH, -1);
                            // Permanent tables and tables with no last-used time never expire; a
                            // shared table only loses one user per sweep.
                            if ((!ct.isPermanent()) && (ct.getLastUsedTime() != null) && ct.getLastUsedTime().before(yesterday.getTime())) {
                                deleteTable(ct);
                                // deleteTable removes from the Hashtable, which would make the
                                // fail-fast iterator throw ConcurrentModificationException on the
                                // next call, so a fresh iterator is taken after each removal.
                                itr = clientTables.values().iterator(); //restart the iterator
                            }
                        }
                    }
                    // Logs the table and row totals after every sweep.
                    countCurrentTables();
                }
                
                //sleep 30 minutes, checking every second whether the thread should stop
                for (int i = 0; i < 30 * 60; i++) {
                    try {
                        if (killThread) return;
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        //do nothing
                    }
                }
            }
        }
        
        /**
         * Only sets the flag; an interrupt alone does not end the loop because
         * InterruptedException is swallowed above.
         */
        public void stopThread() {
            killThread = true;
        }
    }
    
    public CachedTable getCachedTable(String key) {
    	synchronized(clientTables) {
    		// Returns null when the key is absent.
    		Object obj = clientTables.get(key);
    		if ((obj != null) && (obj instanceof CachedTable)) {
    			return (CachedTable) obj;
    		} else {
    			return null;
    		}
    	}
    }
    
    /**
     * Deletes a table.
     * For a shared table this involves decrementing the current shared user count.  Only when the count reaches 0 will 
     * the table contents actually be removed.
     * @param table  The table to delete.
     */
    public void deleteTable(CachedTable table) {
    	synchronized(clientTables) {
    		// The null-key check makes a second delete of the same table a no-op, since a deleted
    		// table has its key cleared below.
    		if ((table == null) || (table.isPermanent()) || (table.getKey() == null)) return; //recheck after we have a lock...
    		StringBuffer logInfo = new StringBuffer("key = ");
    		logInfo.append(table.getKey());
    		// Locking the table keeps the shared-count decrement and test from interleaving with
    		// other code that synchronizes on the same table.
    		synchronized(table) {
    			if (table.isShared()) {
    				// With 2 users the count drops to 1 and the table stays registered; with 1
    				// user it drops to 0 and the table is removed.
    				table.setCurrentSharedUsers(table.getCurrentSharedUsers() - 1);
    				logInfo.append(", Shared table with remaining instances:");
    				logInfo.append(table.getCurrentSharedUsers());
    				if (table.getCurrentSharedUsers() > 0) {
    					log.info("deleteTable()", logInfo.toString());
    					return; //cannot delete a shared table unless current users is 0
    				}
    			}
    			clientTables.remove(table.getKey());
                table.setKey(null);
                // Type 0 tells observers that the table is gone; a CachedTableView reacts by
                // calling deleteTable on itself, re-entering the locks already held by this
                // thread.
                table.notifyObservers(0);
    			table.delete();
    		}
    		log.info("deleteTable()", logInfo.toString());
    	}
    }
    
    /**
     * Gets an array of tables that match a regular expression
     * @param regex The regular expression matched against the table keys.
     * @return The matching tables.
     */
    public CachedTable[] getTables(String regex) {
    	// String.matches must match the whole key, so "PairsTable.*" selects every key beginning
    	// with PairsTable; the array is a snapshot taken under the lock.
    	ArrayList<CachedTable> list = new ArrayList<CachedTable>();
    	synchronized(clientTables) {
			Enumeration<String> e = clientTables.keys();
			Object obj;
    		while (e.hasMoreElements()) {
    			obj = e.nextElement();
    			log.info("getTables", "key = " + obj.toString());
    			if (obj.toString().matches(regex)) {
    				log.info("getTables", "Regex Matched");
    				obj = clientTables.get(obj);
    				if ((obj != null) && (obj instanceof CachedTable)) {
    					log.info("getTables", "is a CachedTable");
    					list.add((CachedTable) obj);
    				} 
    			}
			}
    	}
		return list.toArray(new CachedTable[list.size()]);
    }
    
    /**
     * Builds a log entry with each table's key and row count, followed by the total number of
     * tables and rows.
     */
    public void countCurrentTables() {
        StringBuffer buf = new StringBuffer("");
        synchronized (clientTables) {
            Enumeration<String> e = clientTables.keys();
            int tables = 0;
            int rows = 0;
            while (e.hasMoreElements()) {
                CachedTable c = clientTables.get(e.nextElement());
                buf.append("Table with key = " + c.getKey() + ", and rows" + c.getNumRows() + "\n");
                tables++;
                rows += c.getNumRows();
            }
            buf.append("Total # of tables = " + tables + "\n");
            buf.append("Total # of rows = " + rows);
        }
        log.info("countCurrentTables",buf.toString());
    }
    
    
}
