/*
 * Serves GUI requests about copy paths between storage systems. It calls the shared client's ESS
 * manager and wraps the results as XML in GUIXMLResult objects. getAllPathingInfo runs
 * getPathCandidatePorts first, then queryPathInfo, and joins their XML only when both succeed;
 * either failure is returned as it is. queryForPathsOnDevice returns the raw path state for a
 * whole box and is what PathQueryRunner calls on its worker threads. All methods are static and
 * share one client and logger set up when the class loads; failures are logged and turned into
 * error results or null rather than thrown.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PathHandler
{
	private static Logger logs = LoggerFactory.getLogger("ServletLogger", PathHandler.class);
	/**
	 * Set once by the static block below; if that block fails it stays null, and each later call
	 * through it throws inside a try, so methods return their error result or null.
	 */
	private static InternalClient client = null;
	static
	{
		try {
			// The cast assumes the default connection is a CSMConnectionAgent; any other type
			// throws ClassCastException, which the catch logs.
			ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
			client = ((CSMConnectionAgent) agent).getCSMClient();
		} catch (Exception e) {
			logs.error("static_initializer", e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the result of a path query for a specific storage system.
	 * @param deviceId the storage system element ID
	 * @return the path state result, or null if the query failed
	 */
	public static ESSPathStateResult queryForPathsOnDevice(String deviceId)
	{
		logs.entry("queryForPathsOnDevice()");
		logs.info("queryForPathsOnDevice()", "Storage System = " + deviceId);
		try
		{
			// The ESS manager queries by box name, so only the box part of the element ID is
			// passed.
			String deviceName = ElementIdUtils.getBoxName(deviceId);
			logs.info("queryForPathsOnDevice()", "Query name = " + deviceName);
			ESSPathStateResult pathStateResult = client.getESSMgr().queryAllPaths(deviceName);
			logs.exit("queryForPathsOnDevice()");
			return pathStateResult;
		}
		catch (Exception e)
		{
			// Do not show an error to the user at this level. 
			logs.error("queryForPathsOnDevice()", e.getMessage(), e);
		}
		// Reached only after an exception; null tells callers such as PathQueryRunner that the
		// query failed, and they hand it on to their listeners.
		logs.exit("queryForPathsOnDevice()");
		return null;
	}	
	
	
	/**
	 * Combines the results of querying paths and candidate ports from the src to the tgt
	 */
	public static GUIXMLResult getAllPathingInfo(ClientProcessor user, String src, String tgt)
	{
		logs.entry("getAllPathingInfo(String,String)");
		logs.debug("getAllPathingInfo", "src = " + src + ", tgt = " + tgt);
		StringBuffer xml = new StringBuffer();
		// Candidate ports are fetched first; if they fail, the path state query is not run at all.
		GUIXMLResult candidatePathResults = getPathCandidatePorts(src,tgt);
		if (candidatePathResults.getResultType() != 0)
		{
			logs.error("getAllPathingInfo(String,String)", MessageProvider.getMessage(candidatePathResults.getMsgKey(),candidatePathResults.getInserts()));
			logs.exit("getAllPathingInfo(String,String)");	
			return candidatePathResults;
		}
		GUIXMLResult pathInfoResult = queryPathInfo(user, src, tgt);
		if (pathInfoResult.getResultType() != 0)
		{
			logs.error("getAllPathingInfo(String,String)", MessageProvider.getMessage(pathInfoResult.getMsgKey(),pathInfoResult.getInserts()));
			logs.exit("getAllPathingInfo(String,String)");
			return pathInfoResult;
		}
		// On success the two XML fragments are joined, candidate ports first, then a newline, then
		// the existing paths, and stored back into the candidate result, which is reused as the
		// returned object.
		xml.append(candidatePathResults.getXMLData());
		xml.append("\n").append(pathInfoResult.getXMLData());
		candidatePathResults.setXMLData(xml.toString());
		logs.debug("getAllPathingInfo", "xml = " + xml.toString());
		logs.exit("getAllPathingInfo(String, String)");		
		return candidatePathResults;
	}
	
	/**
	 * Query the pathing info between the two elements
	 */
	public static GUIXMLResult queryPathInfo(ClientProcessor user, String src, String tgt)
	{
		logs.entry("queryPathInfo");
		logs.debug("queryPathInfo", "src = " + src + ", tgt = " + tgt);
		GUIXMLResult result = null;
		try
		{
			StringBuffer xml = new StringBuffer();
			
			// Each element ID yields a box name and an LSS number; the pair of boxes and LSSs
			// identifies the path to query.
			String srcBoxName = ElementIdUtils.getBoxName(src);
			int srcLss = ElementIdUtils.getLssNum(src);
			String tgtBoxName = ElementIdUtils.getBoxName(tgt);
			int tgtLss = ElementIdUtils.getLssNum(tgt);
			
			ESSPathIdentification existingPath = new ESSPathIdentification(srcBoxName, srcLss, tgtBoxName, tgtLss);		
			// A null result or null path array throws here and ends in the IWNG9998E result below.
			ESSPathStateResult exPsresult = client.getESSMgr().queryPathState(existingPath);
			

			
			ESSPathIdentification[] exPaths = exPsresult.getThePaths();
			// One timestamp is taken for the whole batch, so every path cached from this query
			// carries the same time.
			long timestamp = System.currentTimeMillis();
			for (int i = 0; i < exPaths.length; i++)
			{				
				ESSPath essPath = new ESSPath(exPaths[i]); 
				// Only paths whose source and target LSS both match the request go into the XML;
				// e.g., with srcLss 1 and tgtLss 2, a path from LSS 1 to LSS 3 is left out of the
				// XML yet still cached on the next line.
				if ((exPaths[i].getSourceLSS() == srcLss) && (exPaths[i].getTargetLSS() == tgtLss))
					xml.append(essPath.getAsXML(user)).append("\n");
				CacheManager.store(essPath.getCacheKey(), essPath, timestamp);
			}			
			
			// With no matching paths the XML is empty, but the result still uses the same
			// IWNG4000I key as a non-empty one.
			result = new GUIXMLResult("IWNG4000I", null, xml.toString());
		}
		catch(Exception e)
		{
			logs.error("queryPathInfo", "IWNG9999E", e);
			result = new GUIXMLResult("IWNG9998E", null);
		}
		
		logs.exit("queryPathInfo");
		return result;
	}
	

	/**
	 * Returns the candidate paths for a given source and target element.
	 * It is possible that the union of the source and target being queried does not have
	 * valid paths between them.
	 * @param src - The source LSS element ID
	 * @param tgt - The target LSS element ID
	 * @return GUIXMLResult
	 */	
	public static GUIXMLResult getPathCandidatePorts(String src, String tgt)
	{
		logs.entry("getPathCandidatePorts(String,String)");
		logs.debug("getPathCandidatePorts", "src = " + src + ", tgt = " + tgt);
		GUIXMLResult result = null;
		try
		{
			int pathType = 1;
			
			// One catalog lookup fetches both LSS elements by ID; their nicknames supply the SSIDs
			// needed by the candidate path query.
			Hashtable<String,String[]> constraints = new Hashtable<String,String[]>();
			constraints.put("elementID", new String[]{src, tgt});
			ElementCatalogResult ecresult = client.getECMgr().getElement(constraints);				
			
			// A nonzero catalog result type is wrapped and returned, so the caller sees the
			// catalog's own message key.
			if (ecresult.getResultType() != 0)
			{
				result = new GUIXMLResult(ecresult);
				logs.exit("getPathCandidatePorts(String,String)", "Result msgKey = " + result.getMsgKey(),null);
				return result;
			}
			
			// We might have gotten just one LSS or an array of results.
			// If only one LSS is in the array and we didn't request exactly the same LSS for
			// both source and target, then return an error message.
			Entity[] entities = ecresult.getEntities();
			if (entities == null || entities.length == 0)
			{
				logs.error("getPathCandidatePorts(String,String)", "No elements to analyze!  (elements==null) ?= " + (entities == null));
				logs.exit("getPathCandidatePorts(String,String)");
				return new GUIXMLResult("IWNG9997E", null);
			}
			Element[] elements = (Element[])entities;
			if ((elements.length == 1) && !src.equalsIgnoreCase(tgt))
			{
				logs.error("GetPathCandidatePorts(String,String)", "Information for only one LSS was returned when two were requested: src = " + src + ", tgt = " + tgt + ", elements[0] = " + elements[0]);
				logs.exit("getPathCandidatePorts(String,String)");
				return new GUIXMLResult("IWNG9997E", null);
			}
			String srcBoxName = ElementIdUtils.getBoxName(src);			
			int srcLss = ElementIdUtils.getLssNum(src);
			// The SSID is parsed as a decimal integer from the first element's nickname, which is
			// taken as the source; a non-numeric nickname throws NumberFormatException and the
			// method returns IWNG9998E.
			int srcSSID = Integer.parseInt(elements[0].getNickname());
			// The storage system is looked up by the device part of the element ID and cast to
			// ESSStorageSystem to read its WWNN.
			ESSStorageSystem srcESS = (ESSStorageSystem)CSMSystem.getHWManager().getStorageSystem(ElementIdUtils.getDeviceId(src));
			String srcWWNN = srcESS.getESSInformation().getEssWWN();
			
			String tgtBoxName = ElementIdUtils.getBoxName(tgt);
			int tgtLss = ElementIdUtils.getLssNum(tgt);
			// When the catalog returned one element, the check above has already shown that src
			// and tgt name the same LSS ignoring case, so that element serves as the target too.
			Element tgtElement = elements.length == 1? elements[0]: elements[1];
			int tgtSSID = Integer.parseInt(tgtElement.getNickname());
			ESSStorageSystem tgtESS = (ESSStorageSystem)CSMSystem.getHWManager().getStorageSystem(ElementIdUtils.getDeviceId(tgt));
			String tgtWWNN = tgtESS.getESSInformation().getEssWWN();
		
			QueryCandidatePathsResult presults = client.getESSMgr().queryCandidatePaths(pathType, srcBoxName, srcLss, srcSSID, srcWWNN, tgtBoxName, tgtLss, tgtSSID, tgtWWNN);
			if (presults.getResultType() != 0)
			{
				result = new GUIXMLResult(presults);
				logs.info("getPathCandidatePorts(String, String)", presults.toString());
				logs.exit("getPathCandidatePorts(String,String)");
				return result;
			}

			ESSPPRCCandidatePath[] cpaths = presults.getCandidatePaths();
			
			// Group the target ports by source port; only the ports are sent back to the client.
			Hashtable<String, ArrayList<String>> candidateGroupings = new Hashtable<String,ArrayList<String>>(); 
			StringBuffer tempBuf = new StringBuffer();
			for (int i = 0; i < cpaths.length; i++)
			{
				logs.debug("getPathCandidatePorts(String,String)", "candidate path[" + i + "] = 0x" + Integer.toHexString(cpaths[i].getSourcePort()).toUpperCase() + " -> 0x" + Integer.toHexString(cpaths[i].getTargetPort()).toUpperCase());
				// Ports are keyed by their decimal string; e.g., candidates 0x10 to 0x20, 0x10 to
				// 0x21 and 0x11 to 0x20 give key 16 with targets 32 and 33, and key 17 with target
				// 32.
				String srcPort = Integer.toString(cpaths[i].getSourcePort());
				ArrayList<String> list = candidateGroupings.get(srcPort);
				if (list == null)
					list = new ArrayList<String>();
				String tgtPort = Integer.toString(cpaths[i].getTargetPort());
				list.add(tgtPort);
				candidateGroupings.put(srcPort, list);
			}
		
			// Each source port becomes one srcport element holding one tgtport per target; srcport
			// order follows the Hashtable's key enumeration, not the order of the candidate paths,
			// while tgtport order within a source follows the candidates.
			tempBuf.append(XMLUtils.createOpenTag("candidateports", new String[] {"src",src,"tgt",tgt})).append(System.getProperty("line.separator"));
			Enumeration<String> keys = candidateGroupings.keys();
			while (keys.hasMoreElements())
			{
				String sourceport = keys.nextElement();
				tempBuf.append(XMLUtils.createOpenTag("srcport", new String[] {"id",Path.toHexString(Integer.parseInt(sourceport))})).append(System.getProperty("line.separator"));
				ArrayList<String> list = candidateGroupings.get(sourceport);
				for (int i = 0; i < list.size(); i++)
				{
					tempBuf.append(XMLUtils.createOpenTag("tgtport", new String[] {"id",Path.toHexString(Integer.parseInt(list.get(i).toString()))})).append(XMLUtils.createCloseTag("tgtport"));
					tempBuf.append(System.getProperty("line.separator"));
				}
				tempBuf.append(XMLUtils.createCloseTag("srcport")).append(System.getProperty("line.separator"));
			}
			tempBuf.append(XMLUtils.createCloseTag("candidateports")).append(System.getProperty("line.separator"));
			logs.debug("getPathCandidatePorts(String, String)", "new xml format = " + tempBuf.toString());
			result = new GUIXMLResult("IWNG4000I", null, tempBuf.toString());
		}
		catch (Exception e)
		{
			logs.error("getPathCandidatePorts", e.getMessage(), e);
			result = new GUIXMLResult("IWNG9998E", null);
		}
		logs.exit("getPathCandidatePorts");
		return result;
	}
}
