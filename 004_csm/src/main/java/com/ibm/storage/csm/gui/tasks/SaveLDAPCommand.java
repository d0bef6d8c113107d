/*
 * Saves an LDAP configuration together with a certificate byte array through the user manager,
 * then records the returned result or the CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.results.CmdResult;

public class SaveLDAPCommand extends Command {

    private LDAPConfiguration ldapConfig;
    private byte[] cert; 
    public SaveLDAPCommand(LDAPConfiguration ldapConfig, byte[] cert) {
        this.ldapConfig = ldapConfig;
        this.cert = cert;
    }
    
    @Override
    public void doWork() {
        logger.entry("doWork");       
        UserMgrInterface userMgr = getClient().getUserMgr();
        CmdResult setResult = null;
        try {
            // A RawLDAPConfiguration is sent as its XML text together with its own SSL flag
            // through the four-argument overload. Any other configuration object goes to the
            // three-argument overload. Both calls pass true as the third argument.
            if (ldapConfig instanceof RawLDAPConfiguration) {
                setResult = userMgr.setLDAPConfiguration(((RawLDAPConfiguration)ldapConfig).getXml(), cert, true, ldapConfig.isSsl());
            } else {
                setResult = userMgr.setLDAPConfiguration(ldapConfig, cert, true);
            }
            addResult(setResult);
        } catch (CSMException e) {
            addException(e);                
        }
        logger.exit("doWork");
    }
}
