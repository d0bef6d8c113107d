/*
 * Manages the element catalog kept in the database, always through ECDBCmdHandler. It finds
 * elements by building SQL from attribute tables, and it inserts or updates elements after filling
 * in default values and checking the parent chain. It carries parent and super-parent changes down
 * to descendants, deletes subtrees or whole super-parent families, drops site locations no storage
 * system uses, and sets protection flags. It also matches volume or parent IDs against a session's
 * copy rules to build copy sets to add or remove. Mutating methods open their own handler, close
 * it in finally, and post ElementBulkEvent batches to EventService after the database work.
 * Results come back as message-keyed ElementCatalogResult or CopySetMatches objects rather than
 * exceptions.
 */
package com.ibm.csm.server.ec;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementEvent;
import com.ibm.csm.common.events.SiteLocationEvent;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.permission.ElementModifyPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.migrate.SVCVolIDChange;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.selection.CopySetMatcher;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.util.OrderedHashSet;
import com.ibm.replication.util.ElementIDUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Has no instance fields: all catalog state lives in the database, so the single instance mainly
 * serves as the monitor for the synchronized create, update, life and destroy methods.
 */
public class ECMgr implements ECMgrInterface {

	 /**
	  * Private so that the holder class below is the only place an instance is created.
	  */
	 private ECMgr() { }
	 
	 /**
	  * Holder idiom: ECMgrHolder is initialized only when getInstance first reads INSTANCE, and
	  * JVM class initialization guarantees the instance is built once, without explicit locking.
	  */
	 private static class ECMgrHolder {
		 public static final ECMgr INSTANCE = new ECMgr();
	 }
	
	 public static ECMgr getInstance() {
		 return ECMgrHolder.INSTANCE;
	 }

    
    /**
     * Exact lookup of one element by ID through the static findElementByElementID. It yields key
     * IWNE9152I with the element, or IWNE9002E with the ID as insert when no row matches. The
     * trace flag only switches entry and exit logging.
     */
    public ElementCatalogResult getElement(String elementID, boolean trace) {
        final String METHOD = "getElement";
        if (trace) Log.entry(this, METHOD, elementID);
        
        Element e = ECDBCmdHandler.findElementByElementID(elementID);
        
        ElementCatalogResult result;
        if (e != null) result = new ElementCatalogResult("IWNE9152I", new Element[] {e});
        else result = new ElementCatalogResult("IWNE9002E", new String[] {elementID});            
        
        if (trace) Log.exit(this, METHOD, result);
        return result;
    }
    
    /**
     * Traced form; lookupElement relies on it to resolve a user-supplied ID to the stored element.
     */
    public ElementCatalogResult getElement(String elementID) {
        return getElement(elementID, true);
    }

    /**
     * Attribute-table search with tracing on; getAddRemoveCopySetMatches uses it to find volumes
     * by element ID or parent ID.
     */
    @Override
    public ElementCatalogResult getElement(Hashtable<String, ?> attributes) {
        return getElement(attributes, true);
    }
    
    /**
     * Turns an attribute table into SELECT statements on the element table. Conditions for non-ID
     * keys are ANDed into nonPrimaryKeyQuery. ElementID values are split into chunks of at most
     * elementIDIncrement IDs, each becoming its own query, and the rows from all chunks are
     * concatenated. Values may be a String or a String[]. Any rule broken by a key or value
     * returns IWNE9153E at once, with a single ECResult naming the problem.
     */
    public ElementCatalogResult getElement(Hashtable<String, ?> attributes, boolean trace) {
        final String METHOD = "getElement";
        if (trace) Log.entry(this, METHOD);
        String nonPrimaryKeyQuery = null;
        String[] idQuery = null;
        String[] nickidQuery = null;
        
        // Starts at 1 so that the do-while below runs exactly one query when there is no elementID
        // key or it holds no values.
        int numOfQueries = 1;
        // Chunk size comes from configuration with a default of 256, and Math.max keeps it at
        // least 1, so the division and modulo below never divide by zero even if the setting is 0
        // or negative.
        int elementIDIncrement = Math.max(1, CSMConfiguration.get("com.ibm.csm.server.ec.ECMgr.getElement.query.size", 256));  
        int i = 0;
        int j = 0;
            
        // A null table is treated as empty, which leaves both query parts null and selects every
        // element.
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        Enumeration<String> enumeration = attributes.keys();
        
        
        String values[] = null;
        ECResult ecError[] = null;
        
        // Hashtable enumeration order is not defined, so the ANDed conditions may appear in any
        // order; that does not change the rows selected.
        while (enumeration.hasMoreElements()) {
            Object obj;
            String key = enumeration.nextElement();
            obj = attributes.get(key);
            values = new String[0];
            // A String[] is used directly rather than copied, so the trimming and quote doubling
            // below write back into the caller's array.
            if(obj instanceof String[]){
                values = (String[])obj;
            } else{
                //Not a String[], try to cast to string
                try{
                    // A null value casts to String without error and gives {null}. Any other
                    // non-String type throws ClassCastException, which becomes error IWNE9055E
                    // naming the offending class.
                    values = new String[] { (String)obj };
                }catch(ClassCastException cce){
                    ecError = new ECResult[1];
                    ecError[0] = new ECResult(obj.getClass().getName(), "IWNE9055E");
                    Log.exception(this, METHOD, cce);
                    return new ElementCatalogResult("IWNE9153E", ecError);
                }
            }	
            // Key names are compared ignoring case here and for parentID through capacityType;
            // SUPER_PARENTID, nickname, internalName and ELEMENTTYPE must match exactly.
            if( key.equalsIgnoreCase("elementID") ) {
                
                //build idQuery String
                boolean wildcardSearch = false;
                int numOfIncrements = 0;
                if(values.length > 0){
	                //check  how large / how many queries
	                numOfIncrements = values.length/elementIDIncrement;
	                if(numOfIncrements == 0){
	                    idQuery = new String[1];
	                    nickidQuery = new String[1];
	                }	                
	                else if (values.length%(elementIDIncrement * numOfQueries) > 0){               
	                    idQuery = new String[numOfIncrements + 1];
	                    nickidQuery = new String[numOfIncrements + 1];
	                    numOfQueries = numOfIncrements + 1;
	                }
	                else {
	                    idQuery = new String[numOfIncrements];
	                    nickidQuery = new String[numOfIncrements];
	                    numOfQueries = numOfIncrements;
	                }
                }
                // currentIncrement tracks which chunk value i belongs to: it goes up by one
                // whenever i reaches a multiple of the chunk size. With 256, i=255 lands in chunk
                // 0 and i=256 starts chunk 1, which matches i / elementIDIncrement.
                int currentIncrement = 0;
                for (i = 0; i < values.length; i++) {	                 	                	                    
                    if (values[i] != null) {
                        if (i == 0) currentIncrement = 0;
                        else if ((i % elementIDIncrement) == 0) ++currentIncrement;
                        
                        // Values are trimmed and single quotes are doubled, so each value can sit
                        // inside a quoted SQL literal; the other single-valued keys below do the
                        // same.
                        values[i] = values[i].trim();
                        int index = values[i].indexOf("'");
                        if (index > -1) {
                            values[i] = values[i].replaceAll("'", "''");
                        }

                        // A '%' turns the search into a LIKE match. It is only accepted in the
                        // first chunk, so a wildcard placed after the first chunk's worth of IDs
                        // fails with IWNE9059E.
                        index = values[i].indexOf("%");
                        if (index > -1) {
                            wildcardSearch = true;
                            if (currentIncrement > 0) { 
                                ecError = new ECResult[1];
                                ecError[0] = new ECResult("elementID", "IWNE9059E");
                                return new ElementCatalogResult("IWNE9153E", ecError);
                            }
                        }

                        // Once wildcardSearch is set it stays set, so every later value also takes
                        // this branch. Because idQuery[0] is then already filled, any second value
                        // fails. {"A%"} is accepted, while {"A%","B"} and {"B","A%"} both end in
                        // IWNE9059E.
                        if (wildcardSearch) {
                            if(idQuery[currentIncrement] == null) {                     
	                            // The LIKE clause closes its own parenthesis and adds ESCAPE '\'
	                            // for the escapes made by buildStringWithWildcardEscapes; the
	                            // closing loop after the value loop skips wildcard searches for
	                            // this reason.
	                            idQuery[currentIncrement] = " ( EC.ELEMENTS.ELEMENTID like '" + 
                                        ECDBCmdHandler.buildStringWithWildcardEscapes(values[i]) + "' " + " ESCAPE '\\'" + " )";
	                    		} 
	                    		else {
	                        		ecError = new ECResult[1];
	                        		ecError[0] = new ECResult("elementID", "IWNE9059E");
	                        		Log.trace(this, METHOD, "attempted to perform a search with a wildcard and another value of elementID");
	                        		return new ElementCatalogResult("IWNE9153E", ecError);
	                    		}
                        } 
                        else {
                            
                        	// Values go through ElementIDUtils.convertOldSVCVolID before use, so
                        	// the converted form is what lands in the IN list and in the nickname
                        	// clause.
                        	values[i] = ElementIDUtils.convertOldSVCVolID(values[i]);
                        	
                        	//build regular idQuery (something like "LSS:23:1")
                            idQuery[currentIncrement] = (idQuery[currentIncrement] == null) ? 
                                    " ( ELEMENTID in ('" + 
                                    values[i] + "' " : idQuery[currentIncrement] + ", '" + values[i] + "'";

                            //if dealing with a volume and the hardware supports nicknames in the elementid
                            //check to see if the nickname is in the elementid                        
                            if (values[i].contains(ECConstants.volumeConstant()) &&  isNicknameInElementIDSupported(values[i])) {
                                
                                // For volume IDs that isNicknameInElementIDSupported accepts, the
                                // text after the last ':' is also tried as a nickname. The clause
                                // requires both the nickname and the super parent derived by
                                // buildSuperParentID. An ID with no ':' adds only the IN-list
                                // entry.
                                int lastIndexOfDelim = values[i].lastIndexOf(':');
                                if (lastIndexOfDelim >= 0) {
                                    String nickname = values[i].substring(lastIndexOfDelim + 1);
                                    String superParentID = buildSuperParentID(values[i]);
                                    // The first nickname clause in a chunk starts with "or " so it
                                    // can follow the closed IN list directly; later ones are
                                    // joined with " or ".
                                    if (nickidQuery[currentIncrement] != null) {
                                        nickidQuery[currentIncrement] = nickidQuery[currentIncrement] + " or ";
                                    } else {
                                        nickidQuery[currentIncrement] = "or ";
                                    }
                                    nickidQuery[currentIncrement] = nickidQuery[currentIncrement] + " ( NICKNAME = '" + nickname + "' and " + 
                                        "SUPERPARENTID" + " = '" + superParentID + "' )";
                                }
                                
                                
                            }
                        }
                    } else {
                        // A null entry anywhere in the elementID array aborts the whole search
                        // with IWNE9235E, before any query runs.
                        ecError = new ECResult[1];
                        ecError[0] = new ECResult("IWNE9235E");
                        return new ElementCatalogResult("IWNE9153E", ecError);
                    }
                }
	            
	            //trailing paran
	            if(!wildcardSearch && values.length > 0){
	                // Closes each chunk. For IDs A and B with a nickname match, the text becomes "
	                // ( ELEMENTID in ('A' , 'B') or ( NICKNAME = 'n' and SUPERPARENTID = 's' ))".
	                // The first ")" ends the IN list, and the last one ends the group that began
	                // before ELEMENTID.
	                for(currentIncrement = 0; currentIncrement < idQuery.length ; currentIncrement++){
	                    idQuery[currentIncrement] = idQuery[currentIncrement] + ")";
	                    if (nickidQuery[currentIncrement] != null) {
	                        idQuery[currentIncrement] = idQuery[currentIncrement] + nickidQuery[currentIncrement];
	                    }
	                    
	                    //add final parentheses
	                    idQuery[currentIncrement] = idQuery[currentIncrement] + ")" ;
	                }
	            }                
            }
            else if (key.equalsIgnoreCase("parentID")) {
                // Every key except elementID accepts a single value; more than one gives IWNE9054E
                // naming the key.
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("parentID", "IWNE9054E")});
                }

                // A null first value becomes an IS NULL test instead of a string comparison.
                if (values == null || values[0] == null || values.length == 0) {
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.PARENTID is null )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.PARENTID is null )");
                } else {
                    String parentID = values[0];
                    parentID = parentID.trim();
                    int index = parentID.indexOf("'");
                    if (index > -1) {
                        parentID = parentID.replaceAll("'", "''");
                    }
                    // Each additional condition is ANDed onto the text built so far, so all non-ID
                    // attributes must match together.
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.PARENTID = '" + parentID + "' )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.PARENTID = '" + parentID + "' )");
                }
            } else if (key.equalsIgnoreCase("baseType")) {
                    if (values != null && values.length > 1) {
                        return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("baseType", "IWNE9054E")});
                    }
                    
                    // Same rules as parentID, against the BASETYPE column.
                    if (values == null || values[0] == null || values.length == 0) {
                        nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.BASETYPE is null )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.BASETYPE is null )");
                    } else {
                        String baseType = values[0];
                        baseType = baseType.trim();
                        int index = baseType.indexOf("'");
                        if (index > -1) {
                            baseType = baseType.replaceAll("'", "''");
                        }
                        nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.BASETYPE = '" + baseType + "' )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.BASETYPE = '" + baseType + "' )");
                    }
            } else if (key.equalsIgnoreCase("specificType")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("specificType", "IWNE9054E")});
                }
                
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                            ? " ( EC.ELEMENTS.BASETYPE is null )"
                            : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.BASETYPE is null )");
                } else {
                    String specificType = values[0];
                    specificType = specificType.trim();
                    int index = specificType.indexOf("'");
                    if (index > -1) {
                        specificType = specificType.replaceAll("'", "''");
                    }
                    // A non-null value is compared with the SPECIFICTYPE1 column.
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                            ? " ( EC.ELEMENTS.SPECIFICTYPE1 = '" + specificType + "' )"
                            : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.SPECIFICTYPE1 = '" + specificType + "' )");
                }
            } else if (key.equalsIgnoreCase("isAlive")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("isAlive", "IWNE9054E")});
                }
                // isAlive has no null form: a missing value, or any text other than true or false
                // in any case, gives IWNE9049E.
                if (values == null || values[0] == null || values.length == 0) {
                    ecError = new ECResult[1];
                    ecError[0] = new ECResult("IWNE9049E");
                    return new ElementCatalogResult("IWNE9153E", ecError);
                } 
                String isAlive = values[0].trim();
                if (!isAlive.equalsIgnoreCase("true") && !isAlive.equalsIgnoreCase("false")) {
                    ecError = new ECResult[1];
                    ecError[0] = new ECResult("IWNE9049E");
                    return new ElementCatalogResult("IWNE9153E", ecError);
                }
                // The flag is stored as a number, so the value is written unquoted: "TRUE" gives "
                // ( EC.ELEMENTS.ISALIVE = 1 )".
                String aliveValue = isAlive.equalsIgnoreCase("true") ? "1" : "0";
                nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.ISALIVE = " + aliveValue + " )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.ISALIVE = " + aliveValue + " )");
            } else if (key.equalsIgnoreCase("capacity")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("capacity", "IWNE9054E")});
                }
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.CAPACITY is null )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.CAPACITY is null )");
                } else {
                    // Capacity is compared as a quoted string, so it must match the stored text
                    // exactly, not numerically.
                    String capacity = values[0];
                    if (capacity != null) {
                        capacity = capacity.trim();
                        capacity = capacity.replaceAll("'", "''");
                    }
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.CAPACITY = '" + capacity + "' )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.CAPACITY = '" + capacity + "' )");
                }
            } else if (key.equalsIgnoreCase("capacityType")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("capacityType", "IWNE9054E")});
                }
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.CAPACITYTYPE is null )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.CAPACITYTYPE is null )");
                } else {
                    String capacityType = values[0];
                    capacityType = capacityType.trim();
                    int index = capacityType.indexOf("'");
                    if (index > -1) {
                        capacityType = capacityType.replaceAll("'", "''");
                    }
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.CAPACITYTYPE = '" + capacityType + "' )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.CAPACITYTYPE = '" + capacityType + "' )");
                }

           } else if (key.equals("SUPER_PARENTID")) {
               // This key must be spelled exactly SUPER_PARENTID; it filters on the SUPERPARENTID
               // column with the usual null and quoting rules.
               if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("SUPER_PARENTID", "IWNE9054E")});
               } 
               
               if (values == null || values[0] == null || values.length == 0) {              	
                   nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                               ? " ( EC.ELEMENTS.SUPERPARENTID is null )"
                               : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.SUPERPARENTID is null )");
               } else {
                   String superParentID = values[0];
                   superParentID = superParentID.trim();
                   int index = superParentID.indexOf("'");
                   if (index > -1) {
                       superParentID = superParentID.replaceAll("'", "''");
                   }
                   nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                           ? " ( EC.ELEMENTS.SUPERPARENTID = '" + superParentID + "' )"
                           : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.SUPERPARENTID = '" + superParentID + "' )");
                   
               }

            } else if (key.equals("nickname")) {
                // The key must be exactly "nickname"; elementID values can also match nicknames
                // through the nickname clauses built above.
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("nickname", "IWNE9054E")});
                }
                
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.NICKNAME is null )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.NICKNAME is null )");
                } else {
                    String nickname = values[0];
                    nickname = nickname.trim();
                    int index = nickname.indexOf("'");
                    if (index > -1) {
                        nickname = nickname.replaceAll("'", "''");
                    }
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.NICKNAME = '" + nickname + "' )"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.NICKNAME = '" + nickname + "' )");
                }
            } else if (key.equals("internalName")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("internalName", "IWNE9054E")});
                }
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.INTERNALNAME is null )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.INTERNALNAME is null )");
                } else {
                    // internalName is the only non-ID key that allows a wildcard: a '%' switches
                    // the operator to LIKE and adds an ESCAPE clause.
                    String elementKey = values[0];
                    elementKey = elementKey.trim();
                    int index = elementKey.indexOf("'");
                    if (index > -1) {
                        elementKey = elementKey.replaceAll("'", "''");
                    }
                    // The closing quote and space are appended before the '%' test. So "abc" gives
                    // "INTERNALNAME = 'abc' )", while "ab%" is passed, quote included, through the
                    // escape helper and gets ESCAPE '\' after the literal.
                    elementKey = elementKey + "' ";
                    String operator = " = '";
                    index = elementKey.indexOf("%");
                    if (index >= 0) {
                        operator = " like '";
                        elementKey = ECDBCmdHandler.buildStringWithWildcardEscapes(elementKey) + " ESCAPE '\\'";
                    }
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                    ? " ( EC.ELEMENTS.INTERNALNAME" + operator + elementKey + ")"
                                    : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.INTERNALNAME" + operator + elementKey + ")");
                }
            } else if (key.equals("ELEMENTTYPE")) {
                if (values != null && values.length > 1) {
                    return new ElementCatalogResult("IWNE9153E", new ECResult[] {new ECResult("ELEMENTTYPE", "IWNE9054E")});
                }
                
                if (values == null || values[0] == null || values.length == 0) {              	
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.ELEMENTTYPE is null )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.ELEMENTTYPE is null )");
                } else {
                    String elementType = values[0];
                    elementType = elementType.trim();
                    int index = elementType.indexOf("'");
                    if (index > -1) {
                        elementType = elementType.replaceAll("'", "''");
                    }
                    nonPrimaryKeyQuery = ( (nonPrimaryKeyQuery == null) 
                                ? " ( EC.ELEMENTS.ELEMENTTYPE = '" + elementType + "' )"
                                : nonPrimaryKeyQuery + " AND ( EC.ELEMENTS.ELEMENTTYPE = '" + elementType + "' )");
                }
            } else {
                // Any key not handled above fails with IWNE9036E, carrying the key and the word
                // "element"; nothing is queried.
                ecError = new ECResult[1];
                ecError[0] = new ECResult(new String[] {key, "element"}, "IWNE9036E");
                Log.trace(this, METHOD, "incorrect key for search");
                return new ElementCatalogResult("IWNE9153E", ecError);
            }
        }
        Element e[] = null;
        ArrayList<Element> elems = new ArrayList<Element>();
        String query;
        // j indexes idQuery chunks; the do-while runs numOfQueries times, pairing chunk j with the
        // same nonPrimaryKeyQuery each time.
        j = 0;
        String ELEMENT_TABLE = ECDBCmdHandler.TABLE_ELEMENTS;
        
        // One handler is shared by all chunk queries and closed in the finally block, even when a
        // query throws.
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
        try {
        	do {
        		// Four query shapes: no conditions selects the whole table; both parts give
        		// "(others) and (chunk j)"; otherwise only the part that is present is used. Every
        		// shape also selects QUERY_ELEMENT_SITE_NAME alongside the element columns.
        		if(nonPrimaryKeyQuery == null && idQuery == null){
        			query =  (new StringBuffer("select ").append(ELEMENT_TABLE).append(".*, ")
        				.append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).append(" from ")
        				.append(ELEMENT_TABLE)).toString();
        		}
        		else if(nonPrimaryKeyQuery != null && idQuery != null){
        			query =  (new StringBuilder("select ").append(ELEMENT_TABLE).append(".*, ")
                    	.append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).append(" from ").append(
                    	ELEMENT_TABLE).append(" WHERE ((").append(nonPrimaryKeyQuery).append(") and (").append(idQuery[j]).append("))")).toString();	
        		}
        		else if(nonPrimaryKeyQuery == null && idQuery != null){
        			query =  (new StringBuilder("select ").append(ELEMENT_TABLE).append(".*, ")
                        .append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).append(" from ").append(
                        ELEMENT_TABLE).append(" WHERE (").append(idQuery[j]).append(")")).toString();	
        		} else {
        			query =  (new StringBuilder("select ").append(ELEMENT_TABLE).append(".*, ")
                            .append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).append(" from ").append(
                            ELEMENT_TABLE).append(" WHERE (").append(nonPrimaryKeyQuery).append(")")).toString();
        		}                	
        	
        	if (trace) Log.debug(this, METHOD, "query:" + query);
        	// Each chunk's rows are appended in chunk order. An ID matched by both its IN entry
        	// and another chunk's nickname clause can therefore appear twice.
        	List<Element> tempElems = ECDBCmdHandler.findElements(ecdb, query, trace);
        	elems.addAll(tempElems);
            
            } while(++j < numOfQueries);
        } catch (Throwable ex) {
        	// Any failure is logged and swallowed, so the method goes on with whatever rows
        	// earlier chunks returned; a failure in the first chunk looks the same as an empty
        	// result.
        	Log.exception(this, "query:Throwable", ex);
        } finally {
        	try {
        		ecdb.close();
        	} catch (Exception ex) {
        		Log.exception(this, "query:ECDBCmdHandler.close()", ex);
        	}
        }
        
        e = elems.toArray(new Element[elems.size()]);
        // No match still uses key IWNE9152I, but the result carries an IWNE9057I ECResult holding
        // the attribute table instead of elements. Callers such as getAddRemoveCopySetMatches
        // therefore test the entities for null or empty.
        if (e.length == 0) {
            ecError = new ECResult[1];
            ecError[0] = new ECResult(attributes.toString(), "IWNE9057I");
            return new ElementCatalogResult("IWNE9152I", ecError);
        }
        if (trace) Log.exit(this, METHOD);
        return new ElementCatalogResult("IWNE9152I", e);
    }
        
    
    /**
     * Does the best guess at the superParentID. Understands some SVC and XIV dependencies
     * in the elementID.
     * 
     * @param elementID
     * @return the guessed superParentID, or null if elementID is null
     */
    protected static String buildSuperParentID(String elementID) {
    	if(null == elementID) {
    		return elementID;
    	}
    	
    	// All splitting below uses ECConstants.stringSeparator(); buildSuperParentID expects an ID
    	// made of at least two parts joined by it.
    	final String SEP = ECConstants.stringSeparator();

        // For IDs that SVCUtils.isSVCEntity accepts, the last part is dropped and every occurrence
        // of the volume constant is replaced with the cluster constant. An ID with no separator
        // makes lastIndexOf return -1, and substring then throws.
        if (SVCUtils.isSVCEntity(elementID)) {
            String superParentType = SVCECConstants.clusterConstant();
            
            int lastDelimIndex = elementID.lastIndexOf(SEP);
            return elementID.substring(0, lastDelimIndex).replace(ECConstants.volumeConstant(), superParentType);
        } else if(XIVUtils.isXIVEntity(elementID)) {
        	// Same shape for IDs that XIVUtils.isXIVEntity accepts, except the device box constant
        	// replaces the volume constant.
        	String superParentType = ECConstants.deviceBoxConstant();
        	return elementID.substring(0, elementID.lastIndexOf(SEP)).replace(ECConstants.volumeConstant(), superParentType);
        }
        
        String superParentType = ECConstants.deviceBoxConstant();
        // For any other ID, String.split treats SEP as a regular expression. The result is part 0,
        // then the device box constant from ESSECConstants, then part 1; parts beyond the second
        // are dropped, and an ID with fewer than two parts throws ArrayIndexOutOfBoundsException.
        String[] parts = elementID.split(SEP);
        return parts[0] + SEP + ESSECConstants.deviceBoxConstant() + SEP + parts[1]; 
    }
    
    /**
     * Checks an element and writes it, leaving the site location as stored. When checkElement is
     * false, the element itself plays the stored copy. The defaults set below then change both
     * alike, so no parent change, ID change or super-parent cascade is ever seen; createElement
     * relies on this form. When sendUpdateEvent is false, the caller posts the event itself.
     */
    private synchronized ElementCatalogResult updateElementExceptSiteLocation(ECDBCmdHandler ecdb, Element element, final boolean checkElement, final boolean sendUpdateEvent) {
        if (element == null) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9221E");
            return new ElementCatalogResult("IWNE9149E", result);
        }

        String elementID = element.getElementID();
        if ((elementID == null) || (elementID.equals(""))) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9000E");
            return new ElementCatalogResult("IWNE9149E", result);
        }
        
        // With checkElement the stored row is looked up by element ID first, then by key. A caller
        // can therefore pass a renamed element whose key still finds the old row, and the rename
        // is carried to the children below.
        Element oldElement = element;
        if (checkElement) {
            oldElement = ECDBCmdHandler.findElementByElementID(ecdb, elementID);
            if (oldElement == null) {
                oldElement = ECDBCmdHandler.findElementByKey(ecdb, elementID);
                if (oldElement == null) {
                    ECResult result[] = new ECResult[1];
                    result[0] = new ECResult(elementID, "IWNE9002E");
                    Log.trace(this, "updateElement(Element)", "element not found: " + element.toString());
                    return new ElementCatalogResult("IWNE9149E", result);
                }
            }
        }
        
        // The old ID and super parent are read before any defaults are applied, so the comparisons
        // after the write are made against the stored values.
        String oldElementID = oldElement.getElementID();
        String oldSuperParentID = oldElement.getSuperParentID();
        String newSuperParentID = oldSuperParentID;

        // Blank fields get placeholder values: "PARENT" marks a top-level element, and "baseType"
        // and "specificType" fill those columns. The internal name and the nickname fall back to
        // the element ID.
        if ((element.getParentID() == null) || (element.getParentID().trim().equals("")))
            element.setParentID("PARENT");
        if((element.getBaseType() == null) || (element.getBaseType().trim().equals("")))
            element.setBaseType("baseType");
        if((element.getInternalName() == null) || (element.getInternalName().equals(""))){
            element.setInternalName(element.getElementID());
        }
            
        if((element.getSpecificType() == null) || (element.getSpecificType().trim().equals("")))
            element.setSpecificType("specificType");
        // An element may not be its own parent; this is checked after defaulting, so a blank
        // parent never trips it.
        if (element.getParentID().equals(element.getElementID())) {
            ECResult err[] = new ECResult[1];
            err[0] = new ECResult(element.pktoString(), "IWNE9022E");
            return new ElementCatalogResult("IWNE9149E", err);
        }
        if ((element.getNickname() == null) || (element.getNickname().trim().equals("")))
            element.setNickname(element.getElementID());

        // Each text column is limited to 250 characters, and each has its own message key so the
        // caller can tell which field was too long.
        if (element.getNickname() != null && element.getNickname().length() > 250) {
            ECResult ecResult[] = new ECResult[1];
            ecResult[0] = new ECResult(element.getNickname(), "IWNE9126E");
            return new ElementCatalogResult("IWNE9149E", ecResult);
        }

        if (element.getBaseType() != null && element.getBaseType().length() > 250) {
            ECResult ecResult[] = new ECResult[1];
            ecResult[0] = new ECResult(element.getBaseType(), "IWNE9124E");
            return new ElementCatalogResult("IWNE9149E", ecResult);
        }
        
        if (element.getSpecificType() != null && element.getSpecificType().length() > 250) {
            ECResult ecResult[] = new ECResult[1];
            ecResult[0] = new ECResult(element.getSpecificType(), "IWNE9125E");
            return new ElementCatalogResult("IWNE9149E", ecResult);
        }
        
        if (element.getElementType() != null && element.getElementType().length() > 250) {
            ECResult ecResult[] = new ECResult[1];
            ecResult[0] = new ECResult(element.getElementType(), "IWNE9287E");
            return new ElementCatalogResult("IWNE9149E", ecResult);
        }

        // A changed parent triggers a cycle check. parentIDs starts with the element and its new
        // parent, then gains each ancestor's parent while walking up. Example: moving E under P
        // whose parent is E finds E already in the set and gives IWNE9041E. A missing ancestor
        // gives IWNE9007E.
        if (!oldElement.getParentID().equals(element.getParentID())) {
            //the parentID of this element changes
            OrderedHashSet<String> parentIDs = new OrderedHashSet<String>();
            // OrderedHashSet keeps each ID once, so contains() tells whether the walk has reached
            // an ID it already saw.
            parentIDs.add(element.getElementID());
            if (element.getParentID().equals("PARENT"))
                newSuperParentID = "SUPER_PARENT";
            
            // Moving an element to the top level sets newSuperParentID to the marker
            // "SUPER_PARENT", which is resolved to the element's own ID just before children are
            // updated.
            if (!element.getParentID().equals("PARENT")) {
                //do a quick error check for a circular loop here
                parentIDs.add(element.getParentID());
                Element parentElement = ECDBCmdHandler.findElementByElementID(ecdb, element.getParentID());
                if (parentElement == null) {
                    ECResult err[] = new ECResult[1];
                    err[0] = new ECResult(new String[] {element.getParentID(), element.pktoString()}, "IWNE9007E");
                    return new ElementCatalogResult("IWNE9149E", err);
                }
                // The new super parent is the parent's own super parent. When the parent is itself
                // top level (super parent "SUPER_PARENT"), the parent becomes the super parent,
                // e.g. moving V under root B gives V the super parent B.
                newSuperParentID = parentElement.getSuperParentID();
                
                if (newSuperParentID.equals("SUPER_PARENT"))
                    newSuperParentID = element.getParentID();
                if (parentIDs.contains(parentElement.getParentID())) {
                    ECResult ecResult[] = new ECResult[1];
                    ecResult[0] = new ECResult(element.pktoString(), "IWNE9041E");
                    return new ElementCatalogResult("IWNE9149E", ecResult);
                }
                parentIDs.add(parentElement.getParentID());
                
                // The walk ends at the first ancestor whose parent is "PARENT", so its length
                // equals the depth of the new parent.
                while (!parentElement.getParentID().equals("PARENT")) {
                    parentElement = ECDBCmdHandler.findElementByElementID(ecdb, parentElement.getParentID());
                    if (parentElement == null) {
                        ECResult ecResult[] = new ECResult[1];
                        ecResult[0] = new ECResult(new String[] {element.getParentID(), element.pktoString()}, "IWNE9007E");
                        return new ElementCatalogResult("IWNE9149E", ecResult);
                    }
                    if (parentIDs.contains(parentElement.getParentID())) {
                        ECResult err[] = new ECResult[1];
                        err[0] = new ECResult(element.pktoString(), "IWNE9041E");
                        return new ElementCatalogResult("IWNE9149E", err);
                    }
                    parentIDs.add(parentElement.getParentID());
                }
            }
        }
        // A database error is returned as IWNE9999E with the exception message, and no event is
        // posted.
        try {
            ecdb.updateElementExceptSiteLocation(element);
        } catch (CSMDBException ex) {
            ECResult err[] = new ECResult[1];
            err[0] = new ECResult(ex.getMessage(), "IWNE9999E");
            return new ElementCatalogResult("IWNE9149E", err);
        }
        
        // Event type 2 is posted for the single element only when asked; createElement passes
        // false and batches its own type 2 events.
        if (sendUpdateEvent) {
        	EventService.postEvent(new ElementBulkEvent(new ElementEvent[] {
        			new ElementEvent(2, element.getElementID(), element)
        	}));
        	Log.debug(this, "updateElement(Element)", (new StringBuffer(
        			"Successfully sent element update event for ")).append(element.getElementID()).toString());
        }
        
        List<ECResult> list = new ArrayList<ECResult>();
        // A changed element ID means the children still point at the old ID. changeParentID moves
        // them to the new ID and gives them the new super parent; the "SUPER_PARENT" marker
        // becomes the element's ID, since a top-level element is its descendants' super parent.
        if (!oldElementID.equals(element.getElementID())) {
            Collection<Element> childElements = ECDBCmdHandler.findElementByParentID(ecdb, oldElementID);
            if(newSuperParentID.equals("SUPER_PARENT")){
                newSuperParentID = element.getElementID();
            }
            if (childElements.size() > 0) {
                changeParentID(ecdb, oldElementID, element.getElementID(), newSuperParentID, childElements);
            }
        } else if (!newSuperParentID.equals(oldSuperParentID)) {
            // Same ID but a new super parent: every descendant gets the new super parent, while
            // the parent links stay as they are.
            Collection<Element> childElements = ECDBCmdHandler.findElementByParentID(ecdb, element.getElementID());
            if(newSuperParentID.equals("SUPER_PARENT")){
                newSuperParentID = element.getElementID();
            }
            if (childElements.size() > 0) {
                changeSuperParentID(ecdb, element.getElementID(), newSuperParentID, childElements);
            }
        }

        if (list.size() > 0) {
            list.add(new ECResult(element.pktoString(), "IWNE9065I"));
            ECResult result[] = list.toArray(new ECResult[list.size()]);
            return new ElementCatalogResult("IWNE9149E", result);
        }
        else { 
            // Children carried on the element are not processed here. With none, the result is
            // IWNE9148I with IWNE9065I; with some, an IWNE9109W entry is added after the same
            // IWNE9065I entry.
            if (element.getChildren() == null || element.getChildren().length <= 0) {
                ECResult ee[] = new ECResult[1];
                ee[0] = new ECResult(element.pktoString(), "IWNE9065I");
                
                ElementCatalogResult finalResult = new ElementCatalogResult("IWNE9148I", ee);
                
                Log.info(this, "updateElement(Element)", (new StringBuffer("Element has been updated: ")).append(element.toString())
                    .append(": result=").append(finalResult.toString()).toString());
                
                return finalResult;
            }
        }
        
        ECResult ecReslt[] = new ECResult[2];
        ecReslt[0] = new ECResult(element.pktoString(), "IWNE9065I");
        ecReslt[1] = new ECResult(element.pktoString(), "IWNE9109W");
        return new ElementCatalogResult("IWNE9148I", ecReslt);

        
    }
    
    /**
     * Wraps the single element in a list; the list form does all the work and the event posting.
     */
    public ElementCatalogResult createElement(Element element) {
		return createElement(Arrays.asList(new Element[] {element}));
    }

    /**
     * Public entry for bulk creation. The handler is put in auto-commit mode, so each insert or
     * update commits on its own, and a failure part way leaves earlier elements stored. Unexpected
     * exceptions become IWNE9145E, and the handler is always closed.
     */
    public synchronized ElementCatalogResult createElement(List<Element> elements) {
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
    	// A failure to set the isolation level is only logged; creation goes on with the handler's
    	// current level.
    	try { ecdb.setTransactionIsolation(1); }
        catch (Exception ex) { Log.exception(this, "createElement(Element[]):setTransactionIsolation", ex); }
        
        try {
            ecdb.setAutoCommit(true);
            return createElement(ecdb, elements);
        } catch (Exception ex) {
            Log.exception(this, "createElement(Element[]):unknown", ex);
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9145E");
            return new ElementCatalogResult("IWNE9145E", result);
        } finally {
	    	try { ecdb.close(); }
	    	catch (Exception ex) { Log.exception(this, "createElement(Element[]):ECDBCmdHandler.close()", ex); }
        }
    }
    
    /**
     * Per-element problems are collected as ECResults and the loop moves on, so one bad element
     * does not stop the rest. The final key is IWNE9145E if any collected result is an error and
     * IWNE9144I otherwise, and one bulk event covers every insert and update at this level.
     */
    private synchronized ElementCatalogResult createElement(ECDBCmdHandler ecdb, List<Element> elements) {
        final String METHOD = "createElement(Element[])";
        Log.entry(this, METHOD);
        ElementCatalogResult eResult = null;
        List<ECResult> list = new ArrayList<ECResult>();
        
        // A null list fails at once with IWNE9218E; null entries inside the list are skipped
        // without a message.
        if (elements == null) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9218E");
            return new ElementCatalogResult("IWNE9145E", result);
        }
        
        int elementLength = elements.size();
        Log.trace(this, METHOD, new StringBuffer("Creating ").append(elementLength).append(" elements").toString());

        String elementID = null;
        // parentIDs records parents already looked up in this call, so each distinct parent is
        // read from the database once. superParentIDs holds the super parent worked out for each
        // such parent.
        List<String> parentIDs = new OrderedHashSet<String>();
        
        // Snapshot of the stored elements, looked up by internal name below to choose between
        // insert and update. It is not refreshed as this loop inserts, so a second element with
        // the same internal name in one list reaches the DuplicateKeyException path instead.
        Map<String, Element> elementMap = ECDBCmdHandler.findAllElementsAsMap(ecdb, true);
        List<ElementEvent> elementEvents = new ArrayList<ElementEvent>();
        Hashtable<String, String> superParentIDs = new Hashtable<String, String>();
        
        int numOfInserted = 0, numOfUpdated = 0;
        for (Element e: elements) {
            if (e == null) continue;
            
            elementID = e.getElementID();
            if ((elementID == null) || (elementID.trim().equals(""))) {
                list.add(new ECResult("elementID", "IWNE9000E"));
                continue;
            }
            
            if((e.getInternalName() == null) || (e.getInternalName().equals(""))){
                e.setInternalName(e.getElementID());
            }
                
            if ((e.getParentID() == null) || (e.getParentID().trim().equals(""))) 
                e.setParentID("PARENT");
            if ((e.getSuperParentID() == null) || (e.getSuperParentID().trim().equals(""))) 
            	e.setSuperParentID("SUPER_PARENT");
            if ((e.getBaseType() == null) || (e.getBaseType().trim().equals(""))) 
                e.setBaseType("baseType");
            if ((e.getSpecificType() == null) || (e.getSpecificType().trim().equals(""))) 
                e.setSpecificType("specificType");
            
            // A '%' is rejected in new IDs because getElement would read it as a wildcard.
            if (elementID.indexOf("%") > -1) {
                list.add(new ECResult(e.pktoString(), "IWNE9060E"));
                continue;
            }
            if (e.getParentID().equals(e.getElementID())) {
                list.add(new ECResult(e.pktoString(), "IWNE9022E"));
                continue;
            }
            if ((e.getNickname() == null) || (e.getNickname().trim().equals(""))) 
                e.setNickname(e.getElementID());
            
            if (e.getElementID().length() > 250) {
                list.add(new ECResult(e.getElementID(), "IWNE9122E"));
                continue;
            }
            
            if (e.getInternalName().length() > 250) {
                list.add(new ECResult(e.getInternalName(), "IWNE9286E"));
                continue;
            }
            
            if (e.getNickname() != null && e.getNickname().length() > 250) {
                list.add(new ECResult(e.getNickname(), "IWNE9126E"));
                continue;
            }
            
            if (e.getBaseType() != null && e.getBaseType().length() > 250) {
                list.add(new ECResult(e.getBaseType(), "IWNE9124E"));
                continue;
            }
            
            if (e.getSpecificType() != null && e.getSpecificType().length() > 250) {
                list.add(new ECResult(e.getSpecificType(), "IWNE9125E"));
                continue;
            }
            if (e.getElementType() != null && e.getElementType().length() > 250) {
                list.add(new ECResult(e.getElementType(), "IWNE9287E"));
                continue;
            }

            Log.trace(this, METHOD, "processing createElement for element " + elementID + " parentID: " + e.getParentID() + " superParentID: " + e.getSuperParentID());
            // The parent must already be in the catalog, looked up through the same handler. A
            // parent placed earlier in the same list is found, because it has been inserted before
            // later elements are checked; a parent placed later gives IWNE9007E.
            if (!e.getParentID().equals("PARENT") && (!parentIDs.contains(e.getParentID()))) {
                Log.trace(this, METHOD, "check if parent " + e.getParentID() + " is in the element catalog");
            	Element parentElement = ECDBCmdHandler.findElementByElementID(ecdb, e.getParentID());
                if (parentElement == null) {
                    list.add(new ECResult(new String[] {e.getParentID(), e.toString()}, "IWNE9007E"));
                    continue;
                } 
                else {                   
                  // Super-parent inheritance traced: for child C of P, when P is top level (its
                  // parent is "PARENT") C's super parent is P itself; otherwise C inherits P's
                  // super parent. With R top level, P under R and C under P, P's super parent is
                  // R, so C gets R.
                  String superParID = parentElement.getSuperParentID();
                  if(parentElement.getParentID().equals("PARENT")){
                    superParentIDs.put(parentElement.getElementID(), e.getParentID());
                  }
                  else {
                    superParentIDs.put(e.getParentID(), superParID);
                  }
                }
                parentIDs.add(e.getParentID());
            } 
            // Only top-level elements keep the super parent they came with, or the "SUPER_PARENT"
            // default; any supplied value on a child is overwritten by the inherited one.
            if(!e.getParentID().equals("PARENT")){
              e.setSuperParentID(superParentIDs.get(e.getParentID()));
            }
            
            
            /*
             * Check to see if we should insert, update or just add the results
             * to the list of error messages to return
             */
            boolean insertElement = true;
            boolean updateElement = false;
            
            // An internal name already stored means no insert. If the stored element differs by
            // equals(), the element is updated instead. If it is equal, neither step runs, yet the
            // element still gets IWNE9063I and its children are still processed.
            if (elementMap.containsKey(e.getInternalName())) {
            	Log.trace(this, METHOD, "internal name " + e.getInternalName() + " was found in the db already");
            	insertElement = false;
        		Object obj = elementMap.get(e.getInternalName());
        		if (obj != null && !obj.equals(e)) {
        			Element element = (Element)obj;
        			// Before the update, a BOX or IOGROUP element with specific type SVC whose ID
        			// differs from the stored one calls SVCVolIDChange.updateClusterID. A BOX
        			// passes the new and old element IDs, an IOGROUP its new and old parent IDs.
        			if(e.getBaseType().equals("BOX")){
                        Log.trace(this, METHOD, "this was a box element " + e.getElementID() + " " + element.getElementID());
        			    if (e.getSpecificType().equals("SVC") && !e.getElementID().equals(
        				element.getElementID())) {
        				SVCVolIDChange.updateClusterID(e.getElementID(), element.getElementID());
        			    }
        			}
                    else if(e.getBaseType().equals("IOGROUP")){
                        Log.trace(this, METHOD, "this was an iogroup element " + e.getElementID() + " " + element.getElementID());
                        if (e.getSpecificType().equals("SVC") && !e.getElementID().equals(
                        	element.getElementID())) {
                            SVCVolIDChange.updateClusterID(e.getParentID(), element.getParentID());
                        }
                	}
        			updateElement = true;
        		}
            }
            if (insertElement) {
				try {
					// Capacity is passed as its decimal text via Long.valueOf(...).toString();
					// every other field goes in as it stands after defaulting.
					ecdb.insertElement(e.getInternalName(), e.getElementID(), e.getElementType(), e.getParentID(),
						e.getSuperParentID(), e.getNickname(), e.getBaseType(), e.getSpecificType(), 
						Long.valueOf(e.getCapacity()).toString(), e.getCapacityType(), e.getIsAlive(), e.getSiteLocationID(),
						e.getSpaceEfficientType(), e.getGrainsize(), e.isZAttached(), e.getManufacturer());
					++numOfInserted;
					elementEvents.add(new ElementEvent(1, e.getElementID(), e));
				} catch (DuplicateKeyException dke) {
					// A duplicate key not caught by the snapshot map falls through to the update
					// path below instead of being reported as an error.
					insertElement = false;
					updateElement = true;
				} catch (CSMDBException ce) {
					list.add(new ECResult(e.pktoString(), "IWNE9014E"));
					Log.exception(this, "createElement(Element[]):Could not create element:" + e.getInternalName(), ce);
					continue;
				}
            }
            if (updateElement) {
            	// The update uses checkElement false and no single event, so stored children are
            	// not re-pointed. Success queues a type 2 event and IWNE9065I; a result of type 2
            	// instead has its ECResults merged. continue skips child processing for updated
            	// elements.
            	eResult = updateElementExceptSiteLocation(ecdb, e, false, false); //if item exists already, update its information
            	if (eResult.getResultType() == 2) {
            		List<ECResult> lst = Arrays.asList(eResult.getECresults());
            		list.addAll(lst);
            	} else {
					elementEvents.add(new ElementEvent(2, e.getElementID(), e));
					++numOfUpdated;
					list.add(new ECResult(e.pktoString(), "IWNE9065I"));
            	}
            	continue;
            } else {
				//getting the info of the element created
				list.add(new ECResult(e.pktoString(), "IWNE9063I"));
			}
				
			// Children are handled only for newly inserted elements, or stored ones that compared
			// equal. Each child must name this element as its parent; any other child is reported
			// with IWNE9046E and left out.
			Element[] children = e.getChildren();
				
			if (children != null && children.length > 0) {
				ArrayList<Element> invalidChildren = new ArrayList<Element>();
				ArrayList<Element> childList = new ArrayList<Element>();
				for (int k = 0; k < children.length; ++k) {
					if (children[k] != null) {
						if (!children[k].getParentID().equals(e.getElementID())) {							
							invalidChildren.add(children[k]);
							list.add(new ECResult(new String[] {children[k].getParentID(), children[k].pktoString(),
								  e.getElementID()}, "IWNE9046E"));
						} else {
							childList.add(children[k]);
						}
					}
				}
				// Valid children go through the public overload, which opens a second handler
				// while this one stays open and posts its own bulk event. The monitor is
				// reentrant, so the synchronized call does not block this thread.
				eResult = createElement(childList);
				
				if (eResult.getResultType() == 2) {
					List<ECResult> lst = Arrays.asList(eResult.getECresults());
					list.addAll(lst);
				}
			}
        }

        // One ElementBulkEvent carries all type 1 (insert) and type 2 (update) events of this
        // level, posted after the database work.
        int numEvts = elementEvents.size();
        if (numEvts > 0) {
        	EventService.postEvent(new ElementBulkEvent(elementEvents.toArray(new ElementEvent[numEvts])));
        	Log.debug(this, "createElement(Element[])", (new StringBuffer("Successfully sent ")).append(numEvts)
        			.append(" element events: created=").append(numOfInserted).append(", updated=")
        			.append(numOfUpdated).toString());
        }
        
		ElementCatalogResult finalResult = new ElementCatalogResult();
		ECResult result[] = list.toArray(new ECResult[list.size()]);
		finalResult.setECResult(result);
		if(finalResult.anyErrorMsgs()){
			finalResult.setMsgKey("IWNE9145E");
		}else{
			finalResult.setMsgKey("IWNE9144I");
		}
        Log.exit(this, METHOD, (new StringBuffer("Finished with ")).append(elementLength)
        		.append(" Elements: created=").append(numOfInserted).append(", updated=")
        		.append(numOfUpdated).append(": ").append(finalResult.toString()).toString());
		return finalResult;
    }

    /**
     * A single database call moves every row whose parent is oldParentID to newParentID and sets
     * their super parent. Each moved child then passes the super parent on down its own subtree.
     * Example: renaming A to A2 under super parent S re-points A's children to A2 with super
     * parent S, then sets S on their descendants.
     */
    private synchronized ElementCatalogResult changeParentID(ECDBCmdHandler ecdb, String oldParentID, String newParentID, 
      String superParentID, Collection<Element> childrenElements) {
        try {
            // On failure the error is returned before any descendant is touched. Callers in this
            // class ignore the returned result, so the failure shows only in the log.
            ecdb.updateElementParentInfoByParent(oldParentID, newParentID, superParentID);
        } catch (CSMDBException ex) {
            Log.exception(this, "changeParentID(String,String,String,Collection)", ex);
            ECResult err[] = new ECResult[1];
            err[0] = new ECResult(ex.getMessage(), "IWNE9999E");
            return new ElementCatalogResult("IWNE9149E", err);
        }

        Iterator<Element> iterator = childrenElements.iterator();
        while(iterator.hasNext()) {
            Element theElement = iterator.next();
            // A null collection makes changeSuperParentID fetch the child's own children itself.
            changeSuperParentID(ecdb, theElement.getElementID(), superParentID, null);
        }            
        return new ElementCatalogResult();
    }

    /**
     * Sets superParentID on every direct child of parentID, then recurses depth first into each
     * child that has children of its own, so a whole subtree ends up with one super parent. Leaves
     * stop the recursion because their child collection is empty.
     */
    private synchronized ElementCatalogResult changeSuperParentID(ECDBCmdHandler ecdb, String parentID, String superParentID,
      Collection<Element> childrenElements) {
        if (childrenElements == null) {
            childrenElements = ECDBCmdHandler.findElementByParentID(ecdb, parentID);
        }

        try {
            // Passing parentID as both old and new parent leaves the parent links unchanged and
            // rewrites only the super parent column.
            ecdb.updateElementParentInfoByParent(parentID, parentID, superParentID);
            
        } catch (CSMDBException ex) {
            Log.exception(this, "changeSuperParentID(String,String,Collection)", ex);
            ECResult err[] = new ECResult[1];
            err[0] = new ECResult(ex.getMessage(), "IWNE9999E");
            return new ElementCatalogResult("IWNE9149E", err);
        }
        

        Iterator<Element> iterator = childrenElements.iterator();
        while(iterator.hasNext()){
        	Element theElement = iterator.next();
            // The grandchild collection is fetched here and handed to the recursive call, so that
            // call does not fetch it again.
            Collection<Element> coll = ECDBCmdHandler.findElementByParentID(ecdb, theElement.getElementID());
        	if (coll.size() > 0)
                changeSuperParentID(ecdb, theElement.getElementID(),superParentID, coll);
        }		
        return new ElementCatalogResult();	
    }

        
    /**
     * Sets the alive flag on a top-level element, then on every element that names it as super
     * parent. A null ID fails at once with IWNE9159E; the final key is IWNE9159E or IWNE9158I,
     * depending on whether any collected result is an error.
     */
    public synchronized ElementCatalogResult updateLifeofSuperParentAndChildren(boolean life, String superParentID) {
        Log.entry(this, "updateLifeofSuperParentAndChildren(boolean,String)", (new StringBuffer("Update life of elements to "))
            .append(life).append(" for super parent ").append(superParentID).toString());
        
        if (superParentID == null) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9224E");
            return new ElementCatalogResult("IWNE9159E", result);
        }
        
        List<ECResult> list = new ArrayList<ECResult>();

        ECDBCmdHandler ecdb = new ECDBCmdHandler();
        try { 
            ecdb.setTransactionIsolation(1);
            ecdb.setAutoCommit(false);
            
            // The element is found by element ID, then by key, using the static lookups rather
            // than the transaction handler; the updates below go through the handler.
            Element theElement = ECDBCmdHandler.findElementByElementID(superParentID);
            if (theElement == null) {
                theElement = ECDBCmdHandler.findElementByKey(superParentID);
            }
            if (theElement == null) {
                list.add(new ECResult(superParentID, "IWNE9002E"));
            } else {
                try {
                    // The super parent's own row is updated by internal name and committed before
                    // its descendants are touched. A failure in the second update then rolls back
                    // only that uncommitted step, and the first change stays. On success IWNE9066I
                    // is recorded twice, once per step.
                    ecdb.updateElementLife(theElement.getInternalName(), life);
                    list.add(new ECResult(superParentID, "IWNE9066I"));
                    ecdb.commit();
                    ecdb.updateElementLifeBySuperParentID(superParentID, life);
                    list.add(new ECResult(superParentID, "IWNE9066I"));
                    ecdb.commit();
                } catch (CSMDBException ex) {
                    Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String)", ex);
                    list.add(new ECResult(superParentID.toString() + ": " + ex.getMessage(), "IWNE9999E"));
                    ecdb.rollback();
                }
            }
        } catch (Throwable ex) {
            Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String)", ex);
            // Errors outside the inner try are logged and rolled back but add nothing to the
            // result list, so they do not change the final message key.
            try { ecdb.rollback(); }
			catch (Throwable ex2) { Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String):rollback()", ex2); }
        } finally { 
	    	try { ecdb.close(); }
			catch (Throwable ex) { Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String):close()", ex); }
        }
        
        ElementCatalogResult finalResult = new ElementCatalogResult();
        ECResult result[] = list.toArray(new ECResult[list.size()]);
        finalResult.setECResult(result);
        if(finalResult.anyErrorMsgs()) finalResult.setMsgKey("IWNE9159E");
        else finalResult.setMsgKey("IWNE9158I");
        
        Log.exit(this, "updateLifeofSuperParentAndChildren(boolean,String)",
        	(new StringBuffer("Updated life of elements to ")).append(life).append(" for super parent ")
        		.append(superParentID).append(": ").append(finalResult.toString()).toString());
		return finalResult;
    }
    
    /**
     * Same wrapper pattern as createElement: own handler, auto-commit, IWNE9147E on unexpected
     * exceptions, close in finally.
     */
    public synchronized ElementCatalogResult destroyElement(String[] elementIDs) {
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
    	try { ecdb.setTransactionIsolation(1); }
        catch (Exception ex) { Log.exception(this, "destroyElement(String[]):setTransactionIsolation", ex); }
        
        try {
            ecdb.setAutoCommit(true);
            return destroyElement(ecdb, elementIDs);
        } catch (Exception ex) {
            Log.exception(this, "destroyElement(String[]):unknown", ex);
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9147E");
            return new ElementCatalogResult("IWNE9147E", result);
        } finally {
	    	try { ecdb.close(); }
	    	catch (Exception ex) { Log.exception(this, "destroyElement(String[]):ECDBCmdHandler.close()", ex); }
        }
    }
    
    /**
     * Deletes each listed element after its whole subtree. Null entries are skipped silently,
     * blank ones give IWNE9000E and unknown IDs IWNE9002E. All type 3 delete events, descendants
     * included, go out in one bulk event after the result is built.
     */
    private synchronized ElementCatalogResult destroyElement(ECDBCmdHandler ecdb, String[] elementIDs) {
    	Log.entry(this, "destroyElement", "Element[]");
    	
    	if (elementIDs == null) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9219E");
            return new ElementCatalogResult("IWNE9147E", result);
        }
    	
        List<ECResult> list = new ArrayList<ECResult>();
        ArrayList<String> elementsDestroyed = new ArrayList<String>(elementIDs.length);
        List<ElementEvent> destroyEvents = new ArrayList<ElementEvent>(elementIDs.length);
        
        for (int i = 0; i < elementIDs.length; ++i) {
            if (elementIDs[i] != null) {
                if (elementIDs[i].trim().equals(""))
                    list.add(new ECResult("IWNE9000E"));
                else {
                    Element theElement = ECDBCmdHandler.findElementByElementID(ecdb, elementIDs[i]);
                    if (theElement == null)
                        list.add(new ECResult(elementIDs[i], "IWNE9002E"));
                    else {
	                    String elID = theElement.getElementID();
                    	// Descendants go first. If destroyChildren reports result type 2, its
                    	// messages are merged and the element itself is kept, so a parent is never
                    	// deleted here while destroyChildren reports a type 2 result.
                    	ElementCatalogResult eResult = destroyChildren(ecdb, elID, destroyEvents);
						if (eResult.getResultType() == 2) {
							List<ECResult> lst = Arrays.asList(eResult.getECresults());
							list.addAll(lst);
						} else {
							try {
								// Rows are deleted by internal name, while events and messages use
								// the element ID.
								ecdb.deleteElement(theElement.getInternalName());
								destroyEvents.add(new ElementEvent(3, theElement.getElementID()));
								list.add(new ECResult(elementIDs[i], "IWNE9064I"));
								elementsDestroyed.add(elID);
							} catch (Exception ex) {
								list.add(new ECResult(ex.getMessage(), "IWNE9999E"));       
							}
						}
                    }
                }
            }
        }
        ElementCatalogResult finalResult = new ElementCatalogResult();
        ECResult ecrs[] = list.toArray(new ECResult[list.size()]);
        finalResult.setECResult(ecrs);
        if(finalResult.anyErrorMsgs()) finalResult.setMsgKey("IWNE9147E");
        else finalResult.setMsgKey("IWNE9146I");
        
        if (!destroyEvents.isEmpty()) {
        	ElementBulkEvent event = new ElementBulkEvent(
        			destroyEvents.toArray(new ElementEvent[destroyEvents.size()]));
        	EventService.postEvent(event);
        }

        Log.exit(this, "destroyElement", finalResult);
        return finalResult;
        
    }
    
    /**
     * Post-order deletion of everything below elementID. For each child with children, the subtree
     * is cleared first. If that reports result type 2, the child is kept and the loop moves to the
     * next sibling. Delete events go into the caller's destroyEvents list rather than being posted
     * here.
     */
    private synchronized ElementCatalogResult destroyChildren(ECDBCmdHandler ecdb, String elementID, List<ElementEvent> destroyEvents) { 
        Log.entry(this, "destroyChildren", elementID);
        
        Collection<Element> collection = ECDBCmdHandler.findElementByParentID(ecdb, elementID);
        
        Iterator<Element> iterator = collection.iterator();
        List<ECResult> list = new ArrayList<ECResult>();
        String childKey = null;
        while (iterator.hasNext()) {
            Element childElement = iterator.next();
            childKey = childElement.getElementID();
            Collection<Element> childCollection = ECDBCmdHandler.findElementByParentID(ecdb, childKey);
            // Example with A over B over C: destroyChildren(A) finds B; B has C, so
            // destroyChildren(B) deletes C first, then B is deleted. The caller then deletes A, so
            // the events run C, B, A.
            if (childCollection.size() > 0) {
            	ElementCatalogResult childDestroyResult = destroyChildren(ecdb, childKey, destroyEvents);
            	if(childDestroyResult.getResultType() == 2){
            		List<ECResult> lst = Arrays.asList(childDestroyResult.getECresults());
            		list.addAll(lst);
            		continue;
            	} 
            }
            
            try {
                ecdb.deleteElement(childElement.getInternalName());
                destroyEvents.add(new ElementEvent(3, childElement.getElementID()));
                list.add(new ECResult(childKey, "IWNE9064I"));
            } catch (Exception ex) {
                   list.add(new ECResult(ex.getMessage(), "IWNE9999E"));
            }
        }
        
        ElementCatalogResult finalResult = new ElementCatalogResult();
        ECResult ee[] = list.toArray(new ECResult[list.size()]);
        finalResult.setECResult(ee);
        if(finalResult.anyErrorMsgs()) finalResult.setMsgKey("IWNE9147E");
        else finalResult.setMsgKey("IWNE9146I");

        Log.exit(this, "destroyChildren", finalResult);
        return finalResult;

    }

    /**
     * Determine if the specified sitelocation ID is still in EC and, if so, 
     * remove it when no storage system element in EC uses it any more.
     * @param siteLocationID The siteLocation ID to check
     * @return True if the site location was removed, false otherwise.
     */
    private synchronized boolean destroyLocationIfUnused(int siteLocationID) {
        // Removes a site location once no element whose base type is the device box constant still
        // refers to it. Called after a super parent's rows are deleted and committed, so the
        // deleted storage system no longer counts. Negative IDs are never checked.
        Log.entry(this, "destroyLocationIfUnused()", (new StringBuffer("Checking to see if site location ")).append(
                siteLocationID).append(" should be removed").toString());
        boolean locationDestroyed = false;
        if (siteLocationID < 0) {
            Log.exit(this, "destroyLocationIfUnused()");
            return false;
        }
        
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
        // The location is read before the transaction starts; its name is kept for the event,
        // because the row may be gone by the time the event is built.
        SiteLocation siteLocation = ECDBCmdHandler.findSiteLocationByID(ecdb, siteLocationID);
        String siteLocationName = null;
        if (siteLocation != null) {
        	siteLocationName = siteLocation.getSiteName();
            try {
                ecdb.setTransactionIsolation(1);
                ecdb.setAutoCommit(false);
            
                // Counts elements using this location that have the device box base type, with
                // both values bound as parameters. Volumes or other elements at the location do
                // not keep it alive.
                String str = (new StringBuffer("SELECT COUNT(")).append("SITELOCATIONID")
                    .append(") AS LOCATION_COUNT FROM ").append("EC").append(".").append("ELEMENTS")
                    .append(" WHERE ").append("SITELOCATIONID").append(" = ?")
                    .append(" AND ").append("baseType").append(" = ?").toString();
                ResultSet rs = ecdb.query(str,
                        new Object[] {Integer.valueOf(siteLocationID), ECConstants.deviceBoxConstant()});
                    
                // The count and the removal run in one transaction, committed together; any SQL or
                // catalog error rolls both back.
                if (rs.next() && (rs.getInt("LOCATION_COUNT") == 0)) {
                    Log.info(this, "destroyLocationIfUnused()", "Determined that this is the last storage system using location " +
                        siteLocationID + ", removing location from EC");
                    
                    ECDBCmdHandler.removeSiteLocation(ecdb, siteLocationID);
                    locationDestroyed = true;
                }
                
                ecdb.commit();
            } catch (SQLException sqle) {
                Log.exception("ECDBCmdHandler", "destroyLocationIfUnused():SQLException", sqle);
                try { ecdb.rollback(); }
                catch (Throwable ex) { Log.exception(this, "destroyLocationIfUnused():rollback()", ex); }
        	} catch (CSMDBException e) {
                Log.exception("ECDBCmdHandler", "destroyLocationIfUnused():CSMDBException", e);
                try { ecdb.rollback(); }
                catch (Throwable ex) { Log.exception(this, "destroyLocationIfUnused():rollback()", ex); }
        	} finally {
    	    	try { ecdb.close(); }
                catch (Throwable ex) { Log.exception(this, "destroyLocationIfUnused():close()", ex); }
        	}
            
	        // The SiteLocationEvent (type 2) is posted only after the handler is closed, and only
	        // when a name was found.
	        if (locationDestroyed) {
	        	if (siteLocationName != null) {
            		EventService.postEvent(new SiteLocationEvent(2, 
            				siteLocationID, siteLocationName), true);
	        	} else {
	        		Log.debug(this, "destroyLocationIfUnused()", "site location name is null");
	        	}

	        }
            Log.exit(this, "destroyLocationIfUnused()");
            return locationDestroyed;
        } else {
	    	// When the location row does not exist, only the handler is closed and false is
	    	// returned; there is nothing to count.
	    	try { ecdb.close(); }
	        catch (Throwable ex) { Log.exception(this, "destroyLocationIfUnused():close()", ex); }
        }
        Log.exit(this, "destroyLocationIfUnused()", "Location no longer exists");
        return false;    	
     
        
    }
    
    /**
     * Deletes a top-level element together with every element naming it as super parent, then
     * checks whether its site location is still used. Type 3 events carry the full element
     * objects, which is why the elements are read before deleting.
     */
    public synchronized ElementCatalogResult destroySuperParentAndChildren(String superParentID) {
        Log.entry(this, "destroySuperParentAndChildren(String)", 
                      (new StringBuffer("Destroy elements for super parent ")).append(superParentID).toString());
        
        if (superParentID == null) {
            ECResult result[] = new ECResult[1];
            result[0] = new ECResult("IWNE9290E");
            return new ElementCatalogResult("IWNE9290E", result);
        }
        
        // Stays 0 when the element is not found, and destroyLocationIfUnused is still called with
        // it, so location 0 is the one checked then.
        int siteLocationID = 0;
        List<ECResult> list = new ArrayList<ECResult>();
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
        List<Element> destroyElemList = new ArrayList<Element>(1);
        
        try { 
            ecdb.setTransactionIsolation(1);
            ecdb.setAutoCommit(false);
            
            Element theElement = ECDBCmdHandler.findElementByElementID(superParentID);
            if (theElement == null) {
                theElement = ECDBCmdHandler.findElementByKey(superParentID);
            }
            if (theElement == null) {
                list.add(new ECResult(superParentID, "IWNE9002E"));
            } else {
            	siteLocationID = theElement.getSiteLocationID();
            	// The element list is captured before the delete, so each event can carry the
            	// element's data; the top-level element is added after its family.
            	destroyElemList = ECDBCmdHandler.findElementBySuperParentID(theElement.getElementID());
            	destroyElemList.add(theElement);

                try {
                    // A delete failure is recorded as IWNE9999E, and the transaction is still
                    // committed below.
                    ecdb.deleteElementBySuperParentID(theElement.getElementID());
                    list.add(new ECResult(superParentID, "IWNE9291I"));
                } catch (CSMDBException ex) {
                    Log.exception(this, "destroySuperParentAndChildren(String)", ex);
                    list.add(new ECResult(superParentID.toString() + ": " + ex.getMessage(), "IWNE9999E"));
                }
            }
            
            ecdb.commit();
        } catch (Throwable ex) {
            Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String)", ex);
            try { ecdb.rollback(); }
			catch (Throwable ex2) { Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String):rollback()", ex2); }
        } finally { 
	    	try { ecdb.close(); }
			catch (Throwable ex) { Log.exception(this, "updateLifeofSuperParentAndChildren(boolean,String):close()", ex); }
        }
        
        // Runs after the commit and close, so the location count no longer sees the deleted
        // storage system.
        destroyLocationIfUnused(siteLocationID);
        
        ElementCatalogResult finalResult = new ElementCatalogResult();
        ECResult result[] = list.toArray(new ECResult[list.size()]);
        finalResult.setECResult(result);
        if (finalResult.anyErrorMsgs()) finalResult.setMsgKey("IWNE9292E");
        else finalResult.setMsgKey("IWNE9291I");

        // Events are built from the list captured before the delete.
        if (!destroyElemList.isEmpty()) {
        	int arrLen = destroyElemList.size();
        	ElementEvent[] events = new ElementEvent[arrLen];
        	for (int i = 0; i < arrLen; ++i) {
        		final Element elem = destroyElemList.get(i);
        		events[i] = new ElementEvent(3, elem.getElementID(), elem);
        	}
        	ElementBulkEvent bulkEvent = new ElementBulkEvent(events);
        	EventService.postEvent(bulkEvent);
        }

        Log.exit(this, "destroySuperParentAndChildren(String)",
        	(new StringBuffer("Destroy elements for super parent ")).append(superParentID)
        		.append(": ").append(finalResult.toString()).toString());
		return finalResult;
    }
    
    /**
     * Finds volumes by nickname mask, by IDs, or both. With only a mask, every matching volume is
     * returned. With IDs, each ID is a volume checked against the mask, or a parent whose volumes
     * are filtered by it. Results are deduplicated by element ID and sorted, since volumeMap is a
     * TreeMap.
     */
    public ElementCatalogResult getVolumeElementsWithMask(String[] elementID, String nicknameMask) {
        // A null mask together with no IDs gives IWNE9315E with an empty ECResult array, before
        // any database access.
        if (nicknameMask == null && (elementID == null || elementID.length == 0)) {
            ElementCatalogResult result = new ElementCatalogResult("IWNE9315E", new ECResult[] {
                new ECResult("IWNE9315E")
            });
            result.setECResult(new ECResult[0]);
            Log.debug(this, "getElementWithMask()",
            	(new StringBuffer("Invalid parameters for method: elementID=")).append(
            		elementID == null ? "null" : ("len=" + elementID.length)).append(", nicknameMask=null").append(
            			": ").append(result.toString()).toString());
            return result;
        }
        
        //nicknameMask may be null
        Log.entry(this, "getElementWithMask()",
        	(new StringBuffer("Entering with the parameters: elementID=")).append(
        		elementID == null ? "null" : ("len=" + elementID.length)).append(
        			", nicknameMask=").append(nicknameMask).toString());
        
        ElementCatalogResult result;
       
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
        Element[] elementArr;
        ECResult[] resultArr;
        boolean isSuccessful = true;

        try {
            //if mask is given, force to % format
            if (nicknameMask != null) {
                // Runs of '*' or '%' become one '%', so "  DB**vol  " becomes "DB%vol" and '*' can
                // stand in for the SQL wildcard.
                nicknameMask = nicknameMask.trim().replaceAll("(\\*+)|(\\%+)", "%");
            }
            if(nicknameMask != null && (elementID == null || elementID.length == 0)){
                /*
                 * Request all volumes that match the nicknameMask
                */
                List<Element> volumeList = ecdb.findElementsByNicknameMask(
                        nicknameMask, ECConstants.volumeConstant(), null, false);

                elementArr = volumeList.toArray(new Element[volumeList.size()]);                
                
                resultArr = new ECResult[] {
                    new ECResult(new String[] {Integer.toString(elementArr.length)}, "IWNE9312I")
                };
                
            } else {
                /* 
                 * For each element elem in elementID
                 *    If elem is a Volume, check if nicknameMask matches it
                 *    If elem is not a Volume, check if nicknameMask matches any of its children
                 */
                Map<String, Element> volumeMap = new TreeMap<String, Element>();
                
                // resultArr holds one entry per requested ID, either an error (IWNE9313E for null,
                // IWNE9314E for not found) or IWNE9312I with the number of volumes found for that
                // ID.
                int arrLen = elementID.length;
                resultArr = new ECResult[arrLen];

                for (int i = 0; i < arrLen; ++i) {
                    if (elementID[i] == null) {
                        isSuccessful = false;
                        resultArr[i] = new ECResult(new String[] {Integer.toString(i)}, "IWNE9313E");
                        Log.debug(this, "getElementWithMask()",
                            new StringBuffer("Element was null at index ").append(i).append(": ").append(
                            		resultArr[i].toString()).toString());
                        continue;
                    }
                    
                    // An ID that is missing from the catalog sets isSuccessful to false but does
                    // not stop the other IDs from being processed.
                    Element elem = ECDBCmdHandler.findElementByElementID(ecdb, elementID[i]);
                    if (elem == null) {
                        isSuccessful = false;
                        resultArr[i] = new ECResult(new String[] {elementID[i]}, "IWNE9314E");
                        Log.debug(this, "getElementWithMask()",
                        	new StringBuffer("Element not found in db at index ").append(i).append(": ")
										.append(resultArr[i].toString()).toString());
                        continue;
                    }

                    /*
                     * At this point, the element given by elementID exists in the database
                     * The elementID could be specified by the user. 
                     */
                    int numberVolumesFound;
                    
                    // A volume ID is checked against the mask on its own; a null mask means only
                    // that the volume exists.
                    if (ECConstants.volumeConstant().equals(elem.getBaseType())) {
                        /*
                         * If nicknameMask is set, check to see if it matches this volume elementID nickname 
                         * Check for element that matches the nickname mask passed in
                         * The nicknameMask could be null, so just check for the elementID
                         */
                        Element checkElem = ecdb.checkElementNicknameMask(elementID[i], nicknameMask);
                    	if (checkElem != null) {
                    		numberVolumesFound = 1;
                    		
                            //do not replace it if it is already existing
                    		if (!volumeMap.containsKey(checkElem.getElementID())) {
                    		    // The map stores elem, the element read earlier, under checkElem's
                    		    // ID; an ID already in the map keeps its first element.
                    		    volumeMap.put(checkElem.getElementID(), elem);
                    		}
                    	}
                    	else {
                    		numberVolumesFound = 0;
                    	}
                    } 
                    else {
                        /*
                         * ElementID is a not a volume and should have children.
                         * If given elementID's parentID is "PARENT", then let the SQL query figure out the superParentID 
                         * (as the elementID should be the superParentID). If given elementID's parentID is not "PARENT", 
                         * then the SQL query should use the superParentID and not the elementID.
                         */
                        if ("PARENT".equals(elem.getParentID())) {
                            //this is equivalent to getting all volumes with the superparent id
                            //and nicknamemask and only add the ones not already in there
                        	List<Element> vols = ecdb.findElementsByNicknameMask(nicknameMask, 
                        			ECConstants.volumeConstant(), elementID[i], true);
                        	// For a top-level element the query is told, via the flag true, to
                        	// treat the ID as a super parent, so every volume under it is a
                        	// candidate.
                        	numberVolumesFound = vols.size();                            
                            addElementsToMap(volumeMap, vols);
                        } 
                        else {
                            //Element is not a super parent
                        	List<Element> vols = ecdb.findElementsByNicknameMask(nicknameMask, 
                        			ECConstants.volumeConstant(), elementID[i], false);
                            // A non-top-level element passes false, so the lookup uses the ID in
                            // the way findElementsByNicknameMask defines for that flag.
                            numberVolumesFound = vols.size();
                            addElementsToMap(volumeMap, vols);                            
                        }
                    }

                    /*
                     * At this point, all sub results are checked and volumeMap is populated with
                     * matching volumes
                     */
                    resultArr[i] = new ECResult(new String[] {Integer.toString(numberVolumesFound), elementID[i]}, 
                                                "IWNE9312I");
                    
                }
                
                // Entries from all IDs are merged; a volume reached through two IDs appears once.
                elementArr = volumeMap.values().toArray(new Element[volumeMap.size()]);
            }
        } catch (Throwable ex) { //catch any exception (like disconnect db), log and return an error result
            // Any failure, such as a lost database connection, gives IWNE9316E with the message
            // and no entities; the handler is still closed in finally.
            Log.exception(this, "getElementWithMask():Throwable", ex);
            result = new ElementCatalogResult("IWNE9316E", new String[] {ex.getMessage()});
            result.setECResult(new ECResult[0]);
            Log.exit(this, "getElementWithMask()",
            	new StringBuffer("Internal error querying for elements with mask: ").append(
            		result.toString()).toString());
            return result;      	
        
        } finally {
        	//close db connection
        	try { ecdb.close(); }
			catch (Throwable ex) { Log.exception(this, "getElementWithMask():ecdb.close()", ex); }
        }
        

        // On success only the total count is reported; the per-ID results are attached only when
        // some ID failed (IWNE9311E).
        if (isSuccessful) {
            result = new ElementCatalogResult("IWNE9310I", new String[] {Integer.toString(elementArr.length)});
        } else {
            result = new ElementCatalogResult("IWNE9311E", new String[] {Integer.toString(elementArr.length)});
            result.setECResult(resultArr);
        }
        result.setEntities((Entity[])elementArr);
        Log.exit(this, "getElementWithMask()", result.toString());
        return result;
    }
    
    /**
     * Adds the elements from elementList to theMap. The elements
     * are only added if their elementID is not already 
     * in the map.
     * @param theMap
     * @param elementList
     */
    private static final void addElementsToMap(Map<String, Element> theMap, List<Element> elementList) {
        int arrLen = elementList.size();

        for (int i = 0; i < arrLen; ++i) {
            Element elem = elementList.get(i);
            // The first element stored under an ID wins, so volumes found earlier are never
            // replaced.
            if (!theMap.containsKey(elem.getElementID())) {
                theMap.put(elem.getElementID(), elem);              
            }
        }
    }
    


    public ElementCatalogResult setElementProtection(String[] elementID, boolean[] isProtected) {
    	return setElementProtection(elementID, isProtected, null);
    }

    /**
     * The result is also logged as a message, whatever the outcome.
     */
    public ElementCatalogResult setElementProtection(String[] elementID, boolean[] isProtected, CommandStatusListener cmdStatusListener) {
        final ElementCatalogResult result = setElementProtectionInternal(elementID, isProtected, cmdStatusListener);
        Log.message(this, "setElementProtection()", result);
        return result;
    }
    
    /**
     * Sets or clears the protection flag per element. elementID[i] pairs with isProtected[i], and
     * errResults gets one success or error entry at the same index. Protect and unprotect events
     * (types 6 and 7) go out in one bulk event after the loop; a Throwable in the loop gives
     * IWNE9307E and posts none.
     */
    private ElementCatalogResult setElementProtectionInternal(String[] elementID, boolean[] isProtected, CommandStatusListener cmdStatusListener) {

        // The permission check comes before any validation or database access.
        CSMAccessController.checkPermission(ElementModifyPermission.permission);

        // Both arrays must be non-null, non-empty and of equal length; otherwise IWNE9304E is
        // returned and nothing is changed.
        if (elementID == null || isProtected == null || elementID.length == 0 || elementID.length != isProtected.length) {
            ElementCatalogResult result = new ElementCatalogResult("IWNE9304E", new ECResult[] {
                new ECResult("IWNE9304E")
            });
            Log.debug(this, "setElementProtection()",
            	(new StringBuffer("Invalid parameters for method: elementID=")).append(
            		elementID == null ? "null" : ("len=" + elementID.length)).append(", isProtected=").append(
            			isProtected == null ? "null" : ("len=" + isProtected.length)).append(": ").append(
            				result.toString()).toString());
            return result;
        }
        
        // The current user's name is stored with each protection change.
        final String currentUserName = CSMAccessController.getCurrentUser().getName();
        int arrLen = elementID.length;
        ElementCatalogResult result;
        Log.entry(this, "setElementProtection()",
        	(new StringBuffer("Entering with ")).append(elementID.length).append(" elements").toString());

        ECResult[] errResults = new ECResult[arrLen];
        boolean isSuccessful = true;
        int protectCount = 0, unprotectCount = 0, errCount = 0;
        List<ElementEvent> eventList = new ArrayList<ElementEvent>(arrLen);
        final int statusElementCount;
        // Progress is reported about every 5% of elements, never less than every element. 1000 IDs
        // give a step of 50, so events at i=50, 100 and on to 950; 10 IDs give 0.5, so a step of
        // 1. No event is sent for i=0 or at completion.
        if(cmdStatusListener != null) {
        	statusElementCount = ((arrLen * 0.05) > 1.0) ? (int)(arrLen * 0.05) : 1; 
        }
        else statusElementCount = 0;
        
        ECDBCmdHandler ecdb = new ECDBCmdHandler();
    	try { ecdb.setTransactionIsolation(1); }
        catch (Exception ex) { Log.exception(this, "setElementProtection():setTransactionIsolation", ex); }

        try {
            for (int i = 0; i < arrLen; ++i) {
                if(cmdStatusListener != null && i > 0 && (i % statusElementCount) == 0) {
                	cmdStatusListener.commandStatusEvent(new CommandStatusEvent(arrLen, i));
                }
                if (elementID[i] == null || elementID[i].trim().length() == 0) {
                    errResults[i] = new ECResult(new String[] {(elementID[i] == null ? "null" : elementID[i])}, "IWNE9305E");
                    Log.info(this, "setElementProtection()", errResults[i].toString());
                    isSuccessful = false;
                    ++errCount;
                    continue;
                }
                //get displayelement of the one that is being changed protection status
                String volumeIdentification = elementID[i];
                // The element is resolved first so messages can show "ID (nickname)" and the
                // update uses the stored ID; an unresolved ID is used as given.
                Element element = lookupElement(elementID[i]);
                if(element != null) {
                	volumeIdentification = element.getElementID() + " (" + element.getNickname() + ")";
                }
                // update the protection flag
                int numRows;
                try {
                	numRows = ecdb.updateElementProtection(
                			element == null ? elementID[i] : element.getElementID(), isProtected[i], currentUserName);
                } catch (CSMDBException ex) {
                    Log.exception(this, "setElementProtection():updateElementProtection:" + volumeIdentification, ex);
                    errResults[i] = new ECResult(new String[] {volumeIdentification, ex.getMessage()}, "IWNE9306E");
                    isSuccessful = false;
                    ++errCount;
                    continue;
                } 
                // Zero rows updated is read three ways: element in a session gives IWNE9308E;
                // element no longer in the catalog gives IWNE9309E; otherwise it is counted as a
                // success.
                if (numRows <= 0) {
                    //check to see why element was not updated
                    //if element is in a session error out
                    //if the element no longer exists in EC report that
                    //otherwise report it like a successful change
                    String sessionName = ecdb.checkElementInSession(element == null ? elementID[i] : element.getElementID());
                    if (sessionName != null) {
                        errResults[i] = new ECResult(new String[] {volumeIdentification, sessionName}, "IWNE9308E");
                        Log.info(this, "setElementProtection()", errResults[i].toString()); 
                        isSuccessful = false;
                        ++errCount;
                        continue;
                    }
                        
                    Element checkEl = ECDBCmdHandler.findElementByElementID(element == null ? elementID[i] : element.getElementID());
                        
                    if (checkEl == null) {
                        errResults[i] = new ECResult(new String[] {elementID[i]}, "IWNE9309E");
                        Log.info(this, "setElementProtection()", errResults[i].toString());
                        isSuccessful = false;
                        ++errCount;
                        continue;
                    } 
                }
                // output an informational message saying the change was made
                String successMsg;
                int eventType;
                // Success is counted by the requested state: protect gives IWNE9302I and event 6,
                // unprotect gives IWNE9303I and event 7.
                if (isProtected[i]) {
                    successMsg = "IWNE9302I";
                    ++protectCount;
                    eventType = 6;
                } 
                else {
                    successMsg = "IWNE9303I";
                    ++unprotectCount;
                    eventType = 7;
                }
                
                errResults[i] = new ECResult(new String[] {elementID[i]}, successMsg);
                eventList.add(new ElementEvent(eventType, elementID[i]));
            }
        } catch (Throwable ex) { //catch any exception (like disconnect db), log and return an error result
            Log.exception(this, "setElementProtection():Throwable", ex);
            result = new ElementCatalogResult("IWNE9307E", new String[] {
            	ex.getMessage(), Integer.toString(protectCount), Integer.toString(unprotectCount)
            });
            Log.exit(this, "setElementProtection()",
            	new StringBuffer("Internal error updating element protection status: ").append(
            		result.toString()).toString());
            return result;
        } finally {
	    	try { ecdb.close(); }
	        catch (Throwable ex) { Log.exception(this, "setElementProtection():ecdb.close()", ex); }
        }
        
    	int numEvents = eventList.size();
    	
    	if (numEvents > 0) {
        	EventService.postEvent(new ElementBulkEvent(eventList.toArray(new ElementEvent[numEvents])));
        	Log.debug(this, "updateElement(Element)", (new StringBuffer("Successfully sent element protection events for ")).append(
        		numEvents).append(" elements").toString());
    	}
    	
        // IWNE9300I carries the protect and unprotect counts; IWNE9301E also puts the error count
        // first. Both attach the per-index results.
        if (isSuccessful) {
            result = new ElementCatalogResult("IWNE9300I", new String[] {Integer.toString(protectCount), Integer.toString(unprotectCount)});
            result.setECResult(errResults);
        } else {
            result = new ElementCatalogResult("IWNE9301E", new String[] {
                Integer.toString(errCount), Integer.toString(protectCount), Integer.toString(unprotectCount)
            });
            result.setECResult(errResults);
        }

        Log.exit(this, "setElementProtection()", result.toString());
        return result;

    }
    
    /**
     * Returns the element only when the lookup succeeds with exactly one Element entity; every
     * other outcome gives null, which callers treat as "use the raw ID".
     */
    private Element lookupElement(String elementID) {
        ElementCatalogResult res = getElement(elementID);
		Element element = null;
		if(res.isSuccessful()) {
			if(res.getEntities() != null&& res.getEntities().length == 1){
				Entity entity = res.getEntities()[0];
				if (entity instanceof Element) {
					element = (Element) entity;
				}
			}
	    }
		return element;
	}

	public final ElementCatalogResult getSiteLocations() {
        // Fully qualified because the imported SiteLocation is the database type with the same
        // simple name.
        List<com.ibm.csm.common.SiteLocation> siteLocs;
        // Any failure gives IWNE9322E with the exception message instead of throwing.
        try { siteLocs = ECDBCmdHandler.findAllSiteLocations(); }
        catch (Throwable ex) {
            Log.exception(this, "getSiteLocations():Throwable", ex);
            ElementCatalogResult result = new ElementCatalogResult("IWNE9322E", new String[] {ex.getMessage()});
            Log.exit(this, "getSiteLocations()", (new StringBuffer("Internal error querying site locations: ")).append(
            	result.toString()).toString());
            return result;
        }
        
        int arrLen = siteLocs.size();
        // The count goes in as the message insert and the locations as the entities.
        ElementCatalogResult result = new ElementCatalogResult("IWNE9320I", new String[] {Integer.toString(arrLen)});
        result.setEntities(siteLocs.toArray(new Entity[arrLen]));
        Log.exit(this, "getSiteLocations()", result.toString());
        return result;
    }

	/**
	 * Returns the copy set matches for removing copy sets from a session.
	 */
	public CopySetMatches getRemoveCopySetMatches(String sessionName, String[] ids) throws CSMException {
		// setAdd(false) is repeated here because the early error returns in the shared method
		// build CopySetMatches without marking them as a remove.
		final CopySetMatches result = getAddRemoveCopySetMatches(sessionName, ids, null, false);
		result.setAdd(false);
		return result;
	}

    public CopySetMatches getCopySetMatches(String sessionName, String[] ids) throws CSMException {
    	return getCopySetMatches(sessionName, ids, null);
    }

    /**
     * Add matching; the listener is handed through to the copy set matcher for progress reporting.
     */
    public CopySetMatches getCopySetMatches(String sessionName, String[] ids, CommandStatusListener cmdStatusListener) throws CSMException {
    	return getAddRemoveCopySetMatches(sessionName, ids, cmdStatusListener, true);
    }

	/**
	 * Finds the copy sets that the given IDs would add to or remove from a session.
	 * @param sessionName The name of the session to get the matches for
	 * @param ids list of volume or parent element identifier strings
	 * @param cmdStatusListener command status listener
	 * @param add if true does an add, false it does a remove
	 * @return the CopySet objects that can satisfy the request
	 */
    private CopySetMatches getAddRemoveCopySetMatches(String sessionName, String[] ids, CommandStatusListener cmdStatusListener, boolean add) throws CSMException {
        // Shared front end for add and remove matching. It validates and uppercases the IDs,
        // checks the session and its rules, and resolves one element vector per role. It then
        // hands off to the add or remove logic. Any failed check returns an empty or single
        // invalid CopySetMatches at once.
        String type = "add";
    	if (!add) {type = "remove";}
    	final String METHOD = "getAddRemoveCopySetMatches(" + type + ")";
    	// A blank session name or an empty ID array gives IWNE9419E; so does any null or empty
    	// entry inside the array.
    	if ((sessionName == null || sessionName.equals("")) || (ids == null || ids.length <= 0)) {
            return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(sessionName).append(": ");
        for (int i = 0; i < ids.length; ++i) {
        	sb.append("<").append(ids[i]).append("> ");        	
        }
        Log.entry(this, METHOD, sb.toString());

        //convert all to uppercase
        String[] idsUpper = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
        	//ALL elementIDs have to be populated
            if (ids[i] == null || ids[i].equals("")) {
                return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]);
            }
            
            // IDs are compared in the form given by elementStringToUpperCase, so case in user
            // input does not matter.
            idsUpper[i] = ElementIDUtils.elementStringToUpperCase(ids[i]);
        }
        
        //a specific copyset is given when the ids are volumes
        boolean copysetSpecified = false;
        //check the first element to see if we are working with a volume (or not)
        if (idsUpper[0].indexOf(ECConstants.volumeConstant()) != -1) {
        	// The first ID decides the mode: a volume ID means specific copy sets, anything else
        	// means parents whose volumes are searched. Every later ID must be of the same kind,
        	// so {volume, volume} passes while {volume, non-volume} gives IWNE9419E.
        	copysetSpecified = true;
        }
        //check the rest of the idsUpper with the copysetSpecified that we found
        for (int i = 1; i < idsUpper.length; ++i) {
        	if (copysetSpecified) {
        		//if anything isn't a volume when copysetSpecified is true, error
        		if (idsUpper[i].indexOf(ECConstants.volumeConstant()) == -1) {
                    return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]);
        		}
        	}
        	else {
        		//if anything is a volume when copysetSpecified is false, error
        		if (idsUpper[i].indexOf(ECConstants.volumeConstant()) != -1) {
                    return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]);        			
        		}
        	}
        }
        
        Log.trace(this, METHOD, "specific CopySet specified? " + copysetSpecified);
        
        //get session, check for errors and get some needed items
        SessionLocal sessionLocal = SessionDBCmdHandler.findSession(sessionName);
        // An unknown session gives IWNE9409E with its name; a session without copy rules gives
        // IWNE9423E.
        if (sessionLocal == null) {
            return new CopySetMatches(new CopySet[0], "IWNE9409E", new String[] {sessionName});
        }
        CopyRules sessionRules = sessionLocal.getCopyRules();
        if (sessionRules == null) {
            return new CopySetMatches(new CopySet[0], "IWNE9423E", new String[0]);
        }        
        //get the hardware signatures and check for NULL
        String[] HWtype = new String[idsUpper.length];
        // getHWType throws for an ID with no ':'; any such failure turns into IWNE9419E.
        try {
	        for (int i = 0; i < idsUpper.length; ++i) {
	        	Log.trace(this, METHOD, "hardware LSS " + i + " is " + idsUpper[i]);
	        	HWtype[i] = getHWType(idsUpper[i]);
	            Log.trace(this, METHOD, "hardware type " + i + " is " + HWtype[i]);
	        }
        }  catch (Throwable t) { 
        	return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]); 
        }
		// numVols is the number of roles in the session's rules. The loop below reads
		// idsUpper[0..numVols-1], so fewer IDs than roles throws ArrayIndexOutOfBoundsException.
		// IDs beyond numVols are type-checked above but never searched.
		int numVols = sessionRules.getNumVolumes();
		Hashtable<String, Sequence> seqHash = sessionRules.getSequences();
		String sessionType = sessionRules.getType();
        

		//if we have a XIV volume, and we are doing snap, but not specifying a specific copyset,
		//return an error since a volume does not have a parent ID to build one
        if (HWtype[0].equals(XIVECConstants.deviceTypeConstant()) && sessionType.equals("Snap") && !copysetSpecified) {
        	// A Snap session whose first ID has the XIV device type and is not a specific volume
        	// is refused with IWNE9447E.
        	return new CopySetMatches(new CopySet[0], "IWNE9447E", new String[] {ids[0]});
        }
        
        //check that all the single entities exist and put into vectors if not already specifically requested
        Vector<Element>[] arrayOfElemVecs = new Vector[numVols];
        ArrayList<String> elemList = new ArrayList<String>();

        // Role i is matched by ID i. A specific volume is searched by elementID; otherwise all
        // volumes whose parent is the given ID are searched.
        for (int i = 0; i < numVols; ++i) {
        	Hashtable<String, String[]> attrib = new Hashtable<String, String[]>();
        	attrib.put("baseType", new String[] {"VOL"});
            
            //we are only searching for a single entity id, so it will be first element only
        	//and is ok to add it to parentID 
        	if (copysetSpecified) {
        		attrib.put("elementID", new String[] {idsUpper[i]});
        	} else {
        		attrib.put("parentID", new String[] {idsUpper[i]});
        	}
        	
            // The elementID search also ORs in nickname matches and may use a wildcard, so a
            // single specified ID can return several volumes; that case is refused just below.
            ElementCatalogResult res = getElement(attrib);
            Entity[] tmp = res.getEntities();
            
            // When nothing is found for a role, one invalid copy set is returned with placeholder
            // Elements built from the uppercased IDs and IWNE9420E naming the missing ID.
            if (res.getResultType() == 2 || tmp == null || 
        			tmp.length <= 0) {
            	CopySet cs = new CopySet();
            	cs.setIsValid(false);
            	cs.setLastResult(new CmdResult("IWNE9420E", new String[] {idsUpper[i]}));
            	ArrayList<Element> elements = new ArrayList<Element>(idsUpper.length);
            	for(String id:idsUpper){
            		Element e = new Element(id);
            		elements.add(e);
            	}
            	cs.setElements(elements);
            	return new CopySetMatches(new CopySet[] {cs}, "IWNE9420E", new String[] {idsUpper[i]});
        	}
        	else{
	           //if copysetSpecified is specified and tmp is > 1, make it invalid
	           if(copysetSpecified && tmp.length >1){
	        	   // The IWNE9448E placeholder is built from the IDs as the caller gave them, not
	        	   // the uppercased form.
	        	   CopySet cs = new CopySet();
                   cs.setIsValid(false);
                   cs.setLastResult(new CmdResult("IWNE9448E", new String[] {ids[i]}));
                   ArrayList<Element> elements = new ArrayList<Element>(idsUpper.length);
	               for(String id:ids){
	               	 Element e = new Element(id);
	               	 elements.add(e);
	               }
	               cs.setElements(elements);
	               return new CopySetMatches(new CopySet[] {cs}, "IWNE9448E", new String[] {ids[i]});
	           }
               // Vector i holds the matches for role i. elemList gathers every matched ID across
               // roles so the add path can look up their session memberships in one call.
               arrayOfElemVecs[i] = new Vector<Element>(tmp.length);
               for (int j = 0; j < tmp.length; ++j) {
                   arrayOfElemVecs[i].add((Element)tmp[j]);
                   elemList.add(((Element)tmp[j]).getElementID());
               }
        	}
        }
        //check if we're doing add or remove and execute appropriate 
        if (add) {
        	return continueAddCopySetMatches(sessionName, ids, cmdStatusListener, idsUpper, copysetSpecified, sessionLocal, sessionRules, 
        			HWtype, numVols, seqHash, arrayOfElemVecs, elemList);
        }
        else {
        	return continueRemoveCopySetMatches(sessionName, copysetSpecified, arrayOfElemVecs);
        }

 
    }

    /**
     * Does the remove copyset logic
     * @param sessionName - the session the command was called from
     * @param copysetSpecified - copyset specified or element specified
     * @param arrayOfElemVecs - array of all the statically specified element vectors
     * @return a array of copysets to remove from the session
     */
	private CopySetMatches continueRemoveCopySetMatches(String sessionName,
			boolean copysetSpecified, Vector<Element>[] arrayOfElemVecs) {
		final String METHOD = "continueRemoveCopySetMatches";
		String retMsg = "";
		CopySet[] csa = null;
        //one copyset is built for each element of the first vector
        Vector<Element> h1s = arrayOfElemVecs[0];
        // One result copy set per match in the first role's vector; other roles' vectors are read
        // at the same index i.
        csa = new CopySet[h1s.size()];
        int numValid = 0;
        int numError = 0, numWarn = 0;
        for (int i = 0; i < arrayOfElemVecs[0].size(); ++i) {
        	//each element in the vectors should be able to create a copyset
        	Element e = arrayOfElemVecs[0].get(i);
	        String id = e.getElementID();
	        // Each copy set is looked up in the session by the first role's element ID, using
	        // SessionDBCmdHandler.findCopysetUsingWildcard.
	        CopySet cs = new CopySet();
	        
        	//check that the copyset with elementID "id" is in the session
	        
        	CopysetLocal csl = SessionDBCmdHandler.findCopysetUsingWildcard(id, sessionName);
        	//ERROR
            if (csl == null) {
            	//get the failed copyset object
            	Log.trace(this, METHOD, "could not find copyset");
            	// A missing copy set gives an invalid copy set built from element i of each role's
            	// vector where that vector has one, with IWNE9456E.
            	numError++;
            	//build a failCS
            	List<Element> elements = new ArrayList<Element>();
            	for(int j = 0; j < arrayOfElemVecs.length; j++){
            		if (i < arrayOfElemVecs[j].size()) elements.add(arrayOfElemVecs[j].get(i));
		        }
		        cs.setElements(elements);
		        cs.setIsValid(false);
		        cs.setLastResult(new CmdResult("IWNE9456E", new String[] {id, sessionName}));
            }//* Succeeded, check results (WARNING)
            else {
            	// A found copy set counts as valid even when its stored elements differ; the
            	// difference only changes its result to IWNE9455W.
            	numValid++;
            	//its there, but is it in the correct order and the same elements?
	            //build a valid copyset object
            	cs = new CopySet();
	            cs.setLastResult(new CmdResult("IWNE9400I", new String[0]));
	            cs.setElements(csl.getElements());
	            List<Element> elements = csl.getElements();
	            // Stored elements are compared role by role with element i of each vector. A size
	            // mismatch, a shorter vector or a differing ID gives IWNE9455W, and the first
	            // mismatch is enough.
	            if(elements.size() == arrayOfElemVecs.length){
	            	for(int j = 0; j < elements.size(); j++){
	            		//compare elements
	            		if(i >= arrayOfElemVecs[j].size() || !elements.get(j).getElementID().equals(arrayOfElemVecs[j].get(i).getElementID())){
	        	           //NAME NOT MATCHING, WARNING	
	        	           numWarn++;
	        	           cs.setLastResult(new CmdResult("IWNE9455W", new String[] {id}));
	        	           break;
	            		}
	            	}
	            }
	            else{
	            	//sizes do not match must go with warning
	            	numWarn++;
    	            cs.setLastResult(new CmdResult("IWNE9455W", new String[] {id}));
	            }
            }
            csa[i] = cs;
	    }
        //figure out return message
        Log.trace(this, METHOD, "copysetSpecified=" + copysetSpecified + " numError=" + numError + " numWarn=" + numWarn +
        		" numValid=" + numValid);
        // Summary key priority: none valid IWNE9457E, then any error IWNE9458W, then any warning
        // IWNE9459W, else IWNE9408I. With three matches, one missing and one mismatched, numValid
        // is 2 and numError 1, so IWNE9458W.
        if (numValid == 0) {
        	 Log.trace(this, METHOD, "numValid == 0 = " + numValid);
        	 retMsg = "IWNE9457E";
         }
         else if (numError > 0) {
        	 Log.trace(this, METHOD, "numError=" + numError);
             retMsg = "IWNE9458W";
         }
         else if (numWarn > 0) {
        	 Log.trace(this, METHOD, "numWarn=" + numWarn);
             retMsg = "IWNE9459W";
         }
         else {
        	 Log.trace(this, METHOD, "else (CSMATCH_SUCCESS)");
             retMsg = "IWNE9408I";
         }
        CopySetMatches retResult = new CopySetMatches(csa, retMsg, new String[0]);
        retResult.setAdd(false);
        return retResult;
	}    
    
	 private CopySetMatches continueAddCopySetMatches(String sessionName,
			String[] ids, CommandStatusListener cmdStatusListener,
			String[] idsUpper, boolean copysetSpecified,
			SessionLocal sessionLocal, CopyRules sessionRules,
			String[] HWtype, int numVols,
			Hashtable<String, Sequence> seqHash,
			Vector<Element>[] arrayOfElemVecs, ArrayList<String> elemList) {
		
		final String METHOD = "continueAddCopySetMatches";
		Map<String, ArrayList<String>> elemsInSessions = null;
        CopySetMatches retResult = null;
        
        // The session's StateMgr supplies the site locations for each role.
        StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
        String[] roles = sessionRules.getRoles();
        Collection<Integer>[] siteLocations = new Collection[numVols];

        // For each role index, the locations StateMgr lists for that role name are gathered into
        // siteLocations[k]; a null enumeration leaves an empty list. roles must have at least
        // numVols entries.
        for (int k = 0; k < numVols; ++k) {
        	//get siteLocation for the current role name
        	String roleName = roles[k];
        	Enumeration<Integer> slenum = sm.getLocationsByRole(roleName);
        	siteLocations[k] = new ArrayList<Integer>();
        	if (slenum != null) {
	        	while (slenum.hasMoreElements()) {
	        		Integer loc = slenum.nextElement();
	        		Log.trace(this, METHOD, "Role: " + roleName + " Site Location: " + loc.toString());
	        		siteLocations[k].add(loc);
	        	}
        	}
        }
        
        //check that the given elements, all together but separately, also check that they are 
        //valid for the session that they will be added to based on sequence.  The type of sequence
        //checked will be based on the copyrules bundled with the session type.
        
        String[] elementIDs = elemList.toArray(new String[elemList.size()]);
        // Session memberships of every matched element are looked up in one call and given to the
        // matcher.
        elemsInSessions = SessionDBCmdHandler.findSessionsForPointIDs(elementIDs);
        // The matcher is picked by the first ID's hardware type only; no matcher for that type
        // gives IWNE9405E.
        CopySetMatcher matcher = CopySetMatcher.getCopySetMatcher(HWtype[0]);
        if (matcher == null) {
        	return new CopySetMatches(new CopySet[0], "IWNE9405E", new String[0]);
        }
        
        Collection<CopySet> copysets = matcher.doMatch(sessionLocal, numVols, (Vector[]) arrayOfElemVecs, elemsInSessions, seqHash,
        	cmdStatusListener, copysetSpecified);
        
        // A null match result gives IWNE9405E, an empty one IWNE9424E with the first given ID.
        if (copysets == null) {
        	return new CopySetMatches(new CopySet[0], "IWNE9405E", new String[0]);
        }
        if (copysets.size() == 0) {
        	return new CopySetMatches(new CopySet[0], "IWNE9424E", new String[] {ids[0]});
        }
        int numValid = 0;
        int numError = 0, numWarn = 0;
        Log.trace(this, METHOD, "copysets size=" + copysets.size());
        //remove anything that is already in that session as a copyset
        for (Iterator<CopySet> it = copysets.iterator();it.hasNext();) {
            CopySet cs = it.next();
            // Invalid copy sets are sorted out. One marked IWNE9407E is dropped when the session
            // has one role or already holds those pairs, and otherwise counts as an error. Any
            // other invalid copy set counts as an error too.
            if (!cs.isValid()) {
            	//the copyset could have fit by itself, but overlaps
            	if(cs.getLastResult().getMsgKey().equals("IWNE9407E")) {
            		if(1 != numVols && !SessionDBCmdHandler.doesCopysetByPairsExistInSession(cs, sessionName, seqHash)){
            			numError++;
            		}
            		else {
            			it.remove();
            		}
            	}
            	else{
            		numError++;
            	}
            }
            else {
            	// Valid copy sets whose last result has type 1 are counted as warnings as well as
            	// valid.
            	numValid++;
            	if (cs.getLastResult().getResultType() == 1) {
            		++numWarn;
            	}
            }
        }
        // Everything dropped means nothing new to add: IWNE9436I for a specific copy set,
        // IWNE9425E for a parent search.
        if(copysets.size() == 0) {
        	if(copysetSpecified) return new CopySetMatches(new CopySet[0], "IWNE9436I", new String[] {ids[0]});
        	else return new CopySetMatches(new CopySet[0], "IWNE9425E", new String[0]);
        }
        CopySet[] csa = new CopySet[copysets.size()];        
        csa = copysets.toArray(csa);
        Log.trace(this, METHOD, "copysets.size()=" + copysets.size() + "  csa.length=" + csa.length);
                
        retResult = new CopySetMatches();

        Log.trace(this, METHOD, "copysetSpecified=" + copysetSpecified + " numError=" + numError + " numWarn=" + numWarn +
        		" numValid=" + numValid);
        
        // For a specific copy set the answer takes the first copy set's own message key and
        // inserts rather than a summary.
        if (copysetSpecified) {
        	Log.trace(this, METHOD, "Inside copysetSpecified");
            if (csa.length < 1) {
        		return new CopySetMatches(new CopySet[0], "IWNE9405E", new String[] {ids[0]});
        	}
        	else retResult = new CopySetMatches(csa, csa[0].getLastResult().getMsgKey(), csa[0].getLastResult().getInserts());
        }
        else{   
          Log.trace(this, METHOD, "not copysetSpecified else");
          String retMsg;
          // Summary key priority: none valid IWNE9435E, then any error IWNE9422W, then any warning
          // IWNE9431W, else IWNE9408I.
          if (numValid == 0) {
             Log.trace(this, METHOD, "numValid == 0 = " + numValid);
             retMsg = "IWNE9435E";
          }
          else if (numError > 0) {
             Log.trace(this, METHOD, "numError=" + numError);
             retMsg = "IWNE9422W";
          }
          else if (numWarn > 0) {
             Log.trace(this, METHOD, "numWarn=" + numWarn);
        	 retMsg = "IWNE9431W";
          }
          else {
        	 Log.trace(this, METHOD, "else (CSMATCH_SUCCESS)");
             retMsg = "IWNE9408I";
          }
          Log.trace(this, METHOD, "retMsg=" + retMsg);
          retResult = new CopySetMatches(csa, retMsg, new String[0]);
        }

		Log.exit(this, METHOD, retResult.toString());
		return retResult;
	}

	/**
	 * The session manager is fetched through CSM.getCSM() on each call rather than kept in a
	 * field.
	 */
	protected SessionMgr getSessionMgr() {
        return CSM.getCSM().getSessionManager();
    }
    
    /**
     * True only for IDs that XIVUtils.isXIVEntity or SVCUtils.isSVCEntity accept; getElement adds
     * nickname clauses only for these.
     */
    protected boolean isNicknameInElementIDSupported(String elementID) {
        if (elementID == null) {
    		return false;
    	}
        return XIVUtils.isXIVEntity(elementID) || SVCUtils.isSVCEntity(elementID);
    }


    /**
     * Thrown by getHWType when an ID has no ':'; its caller catches Throwable and reports
     * IWNE9419E.
     */
    class HWTypeException extends Exception {
    	private static final long serialVersionUID = 1098098L;
    	}
    
    /**
     * The hardware type is the text before the first ':'. Types SVCUtils.isSVCDeviceType accepts
     * collapse to SVCUtils.getDefaultSVCType(), and storage types XIVUtils.isXIVStorageSystemType
     * accepts collapse to the XIV device type constant. Any other prefix, e.g. "ABC" from "ABC:1",
     * is returned unchanged.
     */
    protected String getHWType(String id) throws HWTypeException {
        int hwtypeindex = id.indexOf(":");
        //no colon exists, the hardware type cannot be determined
        if (hwtypeindex == -1) {
        	throw new HWTypeException();
        }
        String hw = id.substring(0, hwtypeindex);
        if(SVCUtils.isSVCDeviceType(hw)) {
            hw = SVCUtils.getDefaultSVCType();
        }
        if(XIVUtils.isXIVStorageSystemType(hw)) {
            hw = XIVECConstants.deviceTypeConstant();
        }
        return hw;
    }
}
