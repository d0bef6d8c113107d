package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.LSS;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.util.Filter;

import java.util.List;

/**
 * An object to encapsulate the logic to find a valid LSS
 */
public class LSSFinder {
    /**
     * Get the ID of the first valid LSS that is zAttached. It will favor LSSs that are zAttached and return
     * an id of one of those before returning id of LSSs that are not zAttached.
     * @param boxName the box name or Element ID to use
     * @return the lss ID or -1 if one could not be found
     */
    public int getFirstValidLSSFavoringZAttached(String boxName) {
        // Only Element instances that report zAttached match. Anything else counts as not
        // matching, so its LSS is kept only as a fallback.
        Filter zAttachedFilter = new Filter() {
            @Override
            public boolean validate(Object obj) {
                if (obj instanceof Element) {
                    return ((Element) obj).isZAttached();
                }
                return false;
            }
        };
        return getFirstValidLSSUsingFilter(boxName, zAttachedFilter);
    }

    /**
     * Get the ID of the first valid LSS
     * @param boxName the box name of Element ID to use
     * @return the lss ID or -1 if one could not be found
     */
    public int getFirstValidLSS(String boxName) {
        // A null filter lets the first LSS with a usable ID win at once.
        return getFirstValidLSSUsingFilter(boxName, null);
    }

    /**
     * Get the ID of the first valid LSS using an optional filter to determine if we need to keep looking
     * @param boxName the box name or innerName of the storage server
     * @param filter an optional filter used to determine if we need to keep looking for a different LSS
     * @return the lss ID or -1 if one could not be found
     */
    private int getFirstValidLSSUsingFilter(String boxName, Filter filter) {
        int lssID = -1;

        // List all elements that are LSS
        List<Element> lssElements = ECDBCmdHandler.findElementBySuperParentIDAndBaseType(boxName, ESSECConstants.lssConstant());
        // A missing element list from the database yields -1, the same as finding no LSS.
        if (null == lssElements) {
            return lssID;
        }
        // Elements with no ID, or whose ID the LSS constructor rejects, are skipped and never
        // become the fallback.
        for (Element lssElement : lssElements) {
            // check for damaged element
            if (null == lssElement || null == lssElement.getElementID()) {
                continue;
            }
            // check for valid lssid
            LSS lss;
            try {
                lss = new LSS(lssElement.getElementID());
            } catch (IllegalArgumentException iae) {
                //bad lss id, so continue
                continue;
            }
            if (null == filter || filter.validate(lssElement)) {  //the filter either does not exist or it exists and it is valid
                // I found one!
                lssID = lss.getLSSNum();
                break;
            }
            // The fallback is overwritten on each pass, so when nothing passes the filter the last
            // valid LSS is returned. Example: with A and B not zAttached and C zAttached, C is
            // returned; with only A and B, B is returned.
            lssID = lss.getLSSNum();   // didn't break -- didn't pass the filter check, but save it as a lss ID that we can return if we don't find a better one
        }
        return lssID;
    }
}
