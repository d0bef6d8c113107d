package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.SVCBaseDriver;

import java.util.Collection;

/**
 * Compatibility checker for SVC FlashCopy. In addition to the
 * inherited checks, the source and target must be on the same
 * clusters as the copy sets already in the sequence.
 */
public class SVCFCChooserRules extends FCChooserRules {

    /**
     * Constructor for SVCFCChooserRules.
     * @param sessionName String
     * @param seqName String
     */
    public SVCFCChooserRules(String sessionName, String seqName) {
        super(sessionName, seqName);
    }

    /**
     * 
     * @see com.ibm.csm.server.session.selection.FCChooserRules#checkCompatibility(Element, Element)
     * @throws CompatibilityException
     */
    protected void checkCompatibility(Element source, Element target) throws CompatibilityException {
        
        // The inherited checks run first, and any exception they throw ends the check before
        // clusters are compared.
        super.checkCompatibility(source, target);
        
        if (!onSameClusterAsCurrentCopysets(source, target)) {
            throw new FCCopysetsInDifferentClustersException(source, target);
        }
    }

    /**
     * Check to see if source and target both exist on the same cluster as
     * copysets in the current sequence.
     */
    protected boolean onSameClusterAsCurrentCopysets(Element source, Element target) {
        RMLog.log.entry(this, "onSameClusterAsCurrentCopysets");
        SVCVolumeIdentification srcVol = null;
        SVCVolumeIdentification tgtVol = null;
        // If either internal name cannot be parsed, the cluster check passes. Only the inherited
        // checks then decide.
        try {
            srcVol = new SVCVolumeIdentification(source.getInternalName());
            tgtVol = new SVCVolumeIdentification(target.getInternalName());
        } catch (VolumeBuildException vbe) {
            RMLog.log.exception(this, "onSameClusterAsCurrentCopysets", vbe);
            return true;
        }

        String srcCluster = srcVol.getSystemName();
        String tgtCluster = tgtVol.getSystemName();
        
        Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());
        
        // Every driver already in the sequence must match both the source and the target system
        // name. With no drivers, any pair passes.
        for (DriverLocal driver : drivers) {
            SVCBaseDriver svcdriver = (SVCBaseDriver) driver.getCgInfo();
            if (!svcdriver.getSourceSystemName().equals(srcCluster)) {
                return false;
            }
            if (!svcdriver.getTargetSystemName().equals(tgtCluster)) {
                return false;
            }
        }
        return true;
    }

}
