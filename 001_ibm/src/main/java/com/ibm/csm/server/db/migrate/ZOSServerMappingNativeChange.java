package com.ibm.csm.server.db.migrate;

import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;

import java.util.List;

/**
 * This class performs the changes to the ServerMapping table entries to indicate that all the zOS
 *   storage systems connected via CUU addresses have the ZOS:NATIVE: designator.
 * This class does not interact with the actual ESS objects
 */

public class ZOSServerMappingNativeChange {

	
	public void migrate() {

		final String METHOD = "migrate";
		Log.entry(this, METHOD);
		
		// The "ZOS:" match may return rows already in the new format, so each row is checked again
		// below.
		List<ESSServerMapping> list = ServerMappingHelper.getAllESSServerMappingsLike("ZOS:");
		for ( ESSServerMapping info : list ) {
			String locField = info.getServerLocation();
		
			// don't worry about it if it is already ZOS:NATIVE: or ZOS:UNIQUENAME:
			if (locField.startsWith("ZOS:NATIVE:") || locField.startsWith("ZOS:UNIQUENAME:") ) {
				// this row does not need to be updated
				continue;
			}
		
			Log.trace(this, METHOD, "found a pre 5.2 zOS connected storage system " + locField);

		
			// have to create the ZOS:NATIVE: version
			String newLocField = locField.replaceFirst("ZOS:", "");
			// The first "ZOS:" is removed, then the NATIVE prefix is added, so "ZOS:0A00" becomes
			// "ZOS:NATIVE:0A00".
			newLocField = "ZOS:NATIVE:" + newLocField;
		
			// update the row in the db with the new format location field
			ServerMappingHelper.updateEssMappingServerLocation(locField, newLocField);


			// now update the field in the serverInformation blob
			String essName = info.getEssName();
			// The blob update is keyed by the converted location, since the row was already
			// renamed above.
			String serverLocation = newLocField;
			String manufacturePlant = info.getManufacturePlant();
			String[] essInformation = info.getEssInformation();
			// Index 2 holds the address field, so the information array must have at least three
			// entries.
			String addressField = essInformation[2];
			// The blob is checked on its own, so a rerun converts only the parts still in the old
			// format.
			if (addressField.startsWith("ZOS:") && !addressField.startsWith("ZOS:NATIVE:") && !addressField.startsWith("ZOS:UNIQUENAME:") ) {
				Log.trace(this, METHOD, "going to update the blob for " + newLocField);
			
				// have to create the ZOS:NATIVE: version
				addressField = addressField.replaceFirst("ZOS:", "");
				addressField = "ZOS:NATIVE:" + addressField;
			
				essInformation[2] = addressField;
			
				ServerMappingHelper.updateESSLocation(essName, serverLocation, essInformation, manufacturePlant);
			} // end if address field needs updating
		} // end for each storage system

	
		Log.exit(this, METHOD);
	
	} // end migrate method

}
