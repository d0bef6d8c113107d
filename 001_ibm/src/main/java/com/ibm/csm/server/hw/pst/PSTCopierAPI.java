package com.ibm.csm.server.hw.pst;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.storage.ess.et.sldt.DS8KConnection;
import com.ibm.storage.ess.et.sldt.DeviceConnectionException;
import com.ibm.storage.ess.et.sldt.SLDTDaemon;
import com.ibm.storage.ess.et.sldt.SLDTDaemonDeviceManager;
import com.ibm.storage.ess.et.sldt.SLDTDaemonManagerFactory;
import com.ibm.storage.ess.et.sldt.SLDTDaemonService;
import com.ibm.storage.ess.et.sldt.SLDTDaemonXferResultManager;
import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.util.List;

/**
 * Interface for the ESS SLDT daemon APIs.
 */
public class PSTCopierAPI
{

    /**
     * Return a PST Copier service instance
     * 
     * @return the service instance
     */
    public SLDTDaemonService getService() throws PSTCopierAPIException
    {
        final String METHOD = "getService";
        SLDTDaemonService service = null;
        try
        {
            // Any failure while building or configuring the service is logged and rethrown as a
            // bare PSTCopierAPIException. The original cause survives only in the log, and every
            // method in this class follows the same pattern.
            service = new SLDTDaemonService();
            // not using properties file
            service.setLoadProfile(false);
            // These settings only configure the instance. This method never runs the daemon;
            // startService does that by passing the service to SLDTDaemon.run.
            service.setAutoDetect(true);
            service.setStartNow(true);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return service;
    }

    /**
     * Start the PST Copier service
     * 
     * @param service A PST Copier service instance
     * @throws PSTCopierAPIException If an error occurs that cannot be recovered
     */
    public void startService(SLDTDaemonService service) throws PSTCopierAPIException
    {
        final String METHOD = "startService";
        try
        {
            SLDTDaemon.run(service);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }
    }

    /**
     * Stop the PST Copier service
     * 
     * @param service A PST Copier service instance
     * @throws PSTCopierAPIException If an error occurs that cannot be recovered
     */
    public void stopService(SLDTDaemonService service) throws PSTCopierAPIException
    {
        final String METHOD = "stopService";
        try
        {
            SLDTDaemon.stop(service);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }
    }

    /**
     * Return an SLDTDaemonManangerFactory instance
     * 
     * @return the factory instance
     */
    public SLDTDaemonManagerFactory getFactory() throws PSTCopierAPIException
    {
        final String METHOD = "getFactory";
        SLDTDaemonManagerFactory factory = null;
        try
        {
            // The factory returned here is what getXferResultMgr and getDeviceMgr expect as their
            // argument.
            factory = SLDTDaemonManagerFactory.getInstance();
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return factory;
    }

    /**
     * Return a SLDTDaemonXferResultManager instance
     * 
     * @param factory An instance of SLDTDaemonManagerFactory
     * @return An instance of SLDTDaemonXferResultManager
     * @throws PSTCopierAPIException If an error occurs that cannot be recovered
     */
    public SLDTDaemonXferResultManager getXferResultMgr(SLDTDaemonManagerFactory factory) throws PSTCopierAPIException
    {
        final String METHOD = "getXferResultMgr";
        SLDTDaemonXferResultManager xferResultManager = null;
        try
        {
            xferResultManager = factory.getResultManager();
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return xferResultManager;
    }

    /**
     * Return a device manager instance
     * 
     * @param factory
     * @return the device manager instance
     */
    public SLDTDaemonDeviceManager getDeviceMgr(SLDTDaemonManagerFactory factory) throws PSTCopierAPIException
    {
        final String METHOD = "getDeviceMgr";
        SLDTDaemonDeviceManager devMgr = null;
        try
        {
            devMgr = factory.getDeviceManager();
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return devMgr;
    }

    /**
     * Looks up transfer results by source device ID through the given manager. The list is
     * returned as the manager gives it.
     */
    public List<SLDTDaemonXferResult> getResultBySrc(SLDTDaemonXferResultManager xferResultMgr, String deviceId) throws PSTCopierAPIException
    {
        final String METHOD = "getResultBySrc";
        List<SLDTDaemonXferResult> xFerResults = null;
        try
        {
            xFerResults = xferResultMgr.getResultBySrc(deviceId);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return xFerResults;
    }

    /**
     * Add ESS devices for PST Copier
     * 
     * @param devMgr
     * @param ds8kDevices
     * @throws PSTCopierAPIException If an error occurs that cannot be recovered
     */
    public void addDevices(SLDTDaemonDeviceManager devMgr, List<DS8KDevice> ds8kDevices) throws PSTCopierAPIException
    {
        final String METHOD = "addDevices";
        try
        {
            devMgr.addDeviceList(ds8kDevices);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }
    }

    /**
     * Remove an ESS device for PST Copier
     * 
     * @param devMgr
     * @param deviceId A deviceId for ESS.
     * @throws PSTCopierAPIException If an error occurs that cannot be recovered
     */
    public void removeDevice(SLDTDaemonDeviceManager devMgr, String deviceId) throws PSTCopierAPIException
    {
        final String METHOD = "removeDevice";
        try
        {
            devMgr.removeDevice(deviceId);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }
    }

    /**
     * Builds a device descriptor from credentials, HMC addresses and a device ID. Only the
     * secondary HMC is checked: null or empty leaves it unset, while the other values are set as
     * given.
     */
    public DS8KDevice buildDS8KDevice(String userName, String password, String primaryHmcIp, String secondaryHmcIP, String deviceId) throws PSTCopierAPIException
    {
        final String METHOD = "buidDSKDevice";
        DS8KDevice device = null;
        try
        {
            device = new DS8KDevice();

            device.setUser(userName);
            device.setPwd(password);
            device.setPrimaryHmcIp(primaryHmcIp);

            if (null != secondaryHmcIP && secondaryHmcIP.length() > 0)
            {
                device.setSecondaryHmcIp(secondaryHmcIP);
            }

            device.setDeviceId(deviceId);
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            throw new PSTCopierAPIException();
        }

        return device;
    }

    /**
     * establish connection to the hardware
     * 
     * @param ds8kDevice
     * @param cmdResult
     * @param essName
     * @return true if the connection was established
     */
    public boolean connect(DS8KDevice ds8kDevice, CmdResult cmdResult, String essName)
    {
        boolean connected = false;
        // The element ID is resolved before the try so that every error branch can insert it. A
        // failure in this constructor or in the lookup is not caught here.
        DS8KConnection conn = new DS8KConnection(ds8kDevice);
        String elementID = ESSElementCreator.getEssElementID(essName);
        try
        {
            connected = conn.triggerConnection();
        }
        catch (DeviceConnectionException dce)
        {
            // take action base on error code
            connected = false;
            // Error codes 1, 2 and 3 each map to their own message key. Any other code returns
            // false without setting a message on cmdResult.
            switch (dce.getErrorCode())
            {
                case 1:
                    cmdResult.setMsgKey("IWNH1772E");
                    cmdResult.setInserts(new String[] { elementID });
                    break;
                case 2:
                    cmdResult.setMsgKey("IWNH1773E");
                    cmdResult.setInserts(new String[] { elementID });
                    break;
                case 3:
                    cmdResult.setMsgKey("IWNH1774E");
                    cmdResult.setInserts(new String[] { elementID });
                    break;
            }
        }
        catch (Exception ex)
        {
            // any other failure is reported as a generic connection error
            cmdResult.setMsgKey("IWNH1775E");
            cmdResult.setInserts(new String[] { elementID });
        }
        finally
        {
            // Disconnect runs on success and failure alike. The call is only a connectivity probe;
            // callers get a boolean, never an open connection.
            conn.disconnect();
        }
        return connected;
    }

}
