package com.ibm.csm.server.ha;

import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;

/**
 * Utility to locate the GUI port centralizing handling. 
 */
public class HAGUIPortLocator
{
    /** Name of the properties file used for GUI bootstrapping. */ 
    private static final String BOOTSTRAP_PROPERTIES_FILE_NAME          = "bootstrap";
    
    /** Extension of the properties file used for GUI bootstrapping. */ 
    private static final String BOOTSTRAP_PROPERTIES_FILE_EXTENSION     = ".properties";
    
    /** Location of the properties file used for GUI bootstrapping. */ 
    private static final String BOOTSTRAP_PROPERTIES_LOCATION           = ".";
    
    /** Name of the property for obtaining the HTTPS port. */
    private static final String BOOTSTRAP_PROPERTIES_HTTPS_NAME         = "https_port_var";
    
    /**
     * Reads the HTTPS port from bootstrap.properties in the working directory; returns -1 if the
     * file or property can't be read, the value isn't an integer, or it lies outside 0 to 65535.
     */
    public static int getGUIHTTPSPort()
    {
        final String METHOD = "getGUIHTTPSPort";
        
        // default failure result.
        int port = -1;
        PropertyReader propReader = null;
        String portStr = "-1";
        
        try
        {
            propReader = new PropertyReader( BOOTSTRAP_PROPERTIES_FILE_NAME, 
                                             BOOTSTRAP_PROPERTIES_LOCATION,
                                             BOOTSTRAP_PROPERTIES_FILE_EXTENSION );

            portStr = propReader.getPropertyValue( BOOTSTRAP_PROPERTIES_HTTPS_NAME );
            // parseInt rejects null, blank or padded text with NumberFormatException, e.g. "
            // 9443".
            port    = Integer.parseInt( portStr );
            
            if( port < 0 || port > 65535 )
            {
                RMLog.log.error( HAGUIPortLocator.class, METHOD, "Port "+port+" is not within range." );
                return -1;
            }
        }
        catch( PropertyException pe )
        {
            RMLog.log.exception( HAGUIPortLocator.class, METHOD, pe );
        }
        catch( NumberFormatException nfe )
        {
            RMLog.log.exception( HAGUIPortLocator.class, METHOD, nfe );
        }
        catch( Throwable t )
        {
            // port is only assigned after a successful parse, so it is still -1 whenever an
            // exception reaches any of these handlers.
            RMLog.log.exception( HAGUIPortLocator.class, METHOD, t );
        }
        
        return port;
    }
}
