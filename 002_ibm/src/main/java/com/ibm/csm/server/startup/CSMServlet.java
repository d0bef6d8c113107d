package com.ibm.csm.server.startup;

import com.ibm.csm.server.CSM;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Hosts the major CSM framework on startup. Maintains a ref to & then shuts
 * down the CSM when finished.
 * <p>
 * Notes: There should only be one CSMServlet per WebApp
 */
public class CSMServlet
    extends HttpServlet
    implements Servlet
{
    private static final long serialVersionUID = 1L;
    private CSM csm = null;

    @Override
    public void destroy()
    {
        // The CSM is shut down only if init got as far as storing it. If init failed before the
        // assignment, the field stays null and shutdown is skipped.
        super.destroy();
        if(csm != null)
        {
            csm.shutdown();
        }
    }

    @Override
    public void init() throws ServletException {
        super.init();

        // Start up CSM.
        System.out.println("Starting up CSM...");
        // Keeps the instance so that destroy shuts down the same CSM that this servlet started.
        csm = CSM.getCSM();
        csm.startup();
        System.out.println("CSM has been started");
    }
}
