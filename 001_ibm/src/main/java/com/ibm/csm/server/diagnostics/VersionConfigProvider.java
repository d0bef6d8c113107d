/*
 * Gathers the csmserver component's version and build level plus the license text into one buffer
 * and writes it through the inherited writeToFile.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.RMLog;

public class VersionConfigProvider extends ConfigurationDiagnostics {

	private static final String fileName = "logs/CSM/version.txt";
	
	public VersionConfigProvider() throws ConfigurationDiagnosticsException
	{
		super( fileName );	
	}
	
	public void collectVersionInfo( boolean writeToFile )
	{
		final String METHOD = "collectVersionInfo";
		
        StringBuilder strbuf = new StringBuilder();
        ComponentVersion ver = CSMVersionFinder.getComponentVersion( "csmserver" );
        strbuf.append( "Version: " ).append( ver.getVersion() );
        strbuf.append( LINE_SEPARATOR ); 
        strbuf.append( "Build: " ).append( ver.getBuildLevel() );
        strbuf.append( LINE_SEPARATOR );
        // The license text follows the build line directly, with no separator added after it.
        strbuf.append( LicenseChecker.licenseInfo() );
        
        try
        {
            // A failed write is logged through RMLog and swallowed, so the method returns normally
            // and throws nothing to its caller.
            writeToFile( strbuf );
        }
        catch( ConfigurationDiagnosticsException e )
        {
        	RMLog.log.exception( this, METHOD, e ); 
        }
	}
	
}
