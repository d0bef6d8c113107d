/*
 * Looks up the volumes of the given elements that match a mask and caches them as a two-column
 * protection table under the given key. Each row holds a Role XML fragment with the volume id and
 * nickname, plus the protection flag, and protected volumes start selected. On success the output
 * is only a result element that names the key.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.VolumeProtectionTable;
import com.ibm.storage.csm.gui.util.XMLUtils;

public class MatchVolumesCommand extends Query {
    private String[] elementIDs;
    private String volumeMask;
    private String key;

    public MatchVolumesCommand(String[] ids, String mask, String key) {
        elementIDs = ids;
        volumeMask = mask;
        this.key = key;
    }

    /**
     * Match the volumes of the given elements against the volume mask
     */
    @Override
    public void doWork() {
        InternalClient client = getClient();
        try {
            ElementCatalogResult ecResult = client.getECMgr().getVolumeElementsWithMask(elementIDs, volumeMask);
            // Only result type 0 builds a table; any other result is added alone, with no table
            // and no output.
            if (ecResult.getResultType() == 0) {
                addResult(ecResult);
                Element[] volumeList = (Element[]) ecResult.getEntities();

                // Sized to the volume count with two columns; each volume is written at its own
                // row index.
                VolumeProtectionTable vpt = new VolumeProtectionTable(volumeList.length, 2);
                CachedTableManager ctm = CachedTableManager.getInstance();

                // The table is cached before its rows exist, so it is filled and sorted under its
                // lock; code that locks the same table waits until it is complete.
                synchronized (vpt) {
                    ctm.insertCachedTable(key, vpt);
                    setOutput("<result id=\"volumeProtection\" key=\"" + key + "\" ></result>");
                    for (int i = 0; i < volumeList.length; i++) {
                        StringBuffer buf = new StringBuffer();
                        buf.append(XMLUtils.createOpenTag("Role", new String[] { "volume", volumeList[i].getElementID(), "userName",
                                volumeList[i].getNickname() }));
                        buf.append(XMLUtils.createCloseTag("Role"));

                        Row row = new Row(new String[] { buf.toString(), String.valueOf(volumeList[i].isProtected()) });
                        row.setLinkedObject(volumeList[i]);
                        if (volumeList[i].isProtected()) {
                            row.setSelected(true);
                        }
                        vpt.setRow(row, i);
                    }
                    vpt.sort(0, 1, 1);
                }
            }else{
            	addResult(ecResult);
            }
        } catch (CSMException e) {
            logger.error("doWork", "An error occurred while matching", e);
            addException(e);
        }
    }
}
