package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.log.RMLog;

import java.util.Date;
import java.util.Set;

/**
 * This class implements the rules involved in creating multi target relationships
 * for ESS FC relationships.
 */
public class ESSMMChooserRules extends BaseChooserRules implements ICompatibleSequence
{
    /**
     * Codes returned by checkCompatibility alongside VOLUMES_COMPATIBLE. isCompatible maps each
     * code to a message key.
     */
    private static final int WRONG_DEVICE_TYPE = 1;
    private static final int WRONG_SIZE = 3;
    private static final int WRONG_PAIR_ELEMENT_TYPE = 4;

    public ESSMMChooserRules(String sessionName, String seqName){
        super(sessionName, seqName);
    }

    /**
     *  checks if the elements are compatible
     *
     * @param source element to compare
     * @param target element to compare
     * @return the status of the compatibility check
     */
     private int checkCompatibility(Element source, Element target) {

         // Rules are tested in order and only the first failure is returned. Only the source's
         // specific type is compared with the device type.
         int compatible = VOLUMES_COMPATIBLE;

         if (!source.getSpecificType().equals(ESSECConstants.deviceTypeConstant()))
             compatible = WRONG_DEVICE_TYPE;
         else if(!source.getElementType().equals(target.getElementType()))
             compatible = WRONG_PAIR_ELEMENT_TYPE;
         else if(source.getCapacity() != target.getCapacity())
             compatible = WRONG_SIZE;

         return compatible;
     }


	/**
	 * This method determines whether the two supplied volumes are compatible;
	 * it does not cause an exception to be thrown...in fact, it always returns
	 * a CmdResult, with any messages there as appropriate. A successful
	 * CmdResult generally means that they are compatible.
	 *
	 */
	public CmdResult isCompatible(Element source, Element target,
	    String copysetID, Date cmdDate)
    {
		RMLog.log.entry("ESSMMChooserRules", "isCompatible", getSessionName()
		    + " : " + copysetID + " : " + getSequenceName());

		CmdResult result = new CmdResult();

		int compatiblility = checkCompatibility(source, target);

		// The success message takes copysetID before the sequence name, while the error messages
		// take it last. Keep each order matched to its message.
		if (compatiblility == VOLUMES_COMPATIBLE)
        {
			result.setMsgKey("IWNR5006I");
			result.setInserts(
			    new String[]
			    {
			        source.getElementID(),
			        target.getElementID(),
			        getSessionName(),
			        copysetID,
			        getSequenceName()
			    });
		} else {
			// A wrong device type and a wrong element type report the same key, IWNR5209E, with
			// identical inserts.
			if(compatiblility == WRONG_DEVICE_TYPE)
                {
                result.setMsgKey("IWNR5209E");
                result.setInserts(
                    new String []
                    {source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(),
                    copysetID});
            } else {
                if(compatiblility == WRONG_PAIR_ELEMENT_TYPE) {
                    result.setMsgKey("IWNR5209E");
                    result.setInserts(
                        new String []
                        {source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(),
                        copysetID});
                } else {
                    if(compatiblility == WRONG_SIZE){
                        // Capacities must be exactly equal. The capacity type is not compared
                        // here.
                        result.setMsgKey("IWNR5210E");
                        result.setInserts(
                            new String []
                            {source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(),
                            copysetID});
                    }
                }
            }
        }

        RMLog.log.trace(this, "isCompatible", "MsgKey: " + result.getMsgKey());
		RMLog.log.exit("ESSContinuousChooserRules", "isCompatible", getSessionName()
		    + " : " + copysetID + " : " + getSequenceName());
		return result;
	}

	/**
	 * If the multi target feature is not installed on the source or target
	 * storage system, sets an error message on the result and adds the
	 * storage system to the list.
	 */
	public void checkMinCodeLevel(Element source,
	    Element target,
	    String copysetID,
	    CmdResult result,
	    Set<String> storageSystemList)
	{
		// Both source and target are checked even when the source fails, so storageSystemList can
		// gain both names. The message key is only ever set on failure, never cleared.
		RMLog.log.entry("ESSMMChooserRules",
		    "isMinCodeLevel",
				getSessionName()
		    + " : " + copysetID + " : " + getSequenceName());

		supported(source, copysetID, result, storageSystemList);
		supported(target, copysetID, result, storageSystemList);
	}

	/**
	 * On a missing multi target feature, sets IWNR5224E and records the storage system name. A Set
	 * keeps a name shared by source and target only once.
	 */
	private void supported(Element element, String copysetID, CmdResult result, Set<String> storageSystemList) {
		String essName = ESSElementHelper.getESSName(element);
		boolean supported = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName).isFeatureCodeInstalled(new MultiTargetFeatureCode());
		if (!supported) {
			result.setMsgKey("IWNR5224E");
			storageSystemList.add(essName);
		}
	}

}
