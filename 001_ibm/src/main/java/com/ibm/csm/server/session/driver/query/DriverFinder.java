package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.ess.ESS;
import com.ibm.csm.common.hw.base.ess.LSS;
import com.ibm.csm.common.hw.base.svc.SVC;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSGMDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Find DriverLocal objects based on an Element. Element IDs may represent
 * SVC boxes, XIV boxes or pools, or ESS boxes, LSSs and volumes.
 */
public class DriverFinder
{
	/** GM vendor-specific control class */
	public static final String GM_CONTROL_CLASS = "ESSGM";
	
	// the element of the subsystem upon which to search
	protected Element element;
	
	/**
	 * Leaves element null, so setElement must be called before any find or type-check method.
	 */
	public DriverFinder() {}
	
	public DriverFinder(String elementID)
	{
		this(new Element(elementID));
	}
	
	/**
	 * Construct a driver finder with an element.
	 * 
	 * @param element to match for driver
	 */
	public DriverFinder(Element element)
	{
		setElement(element);
	}
	
	/**
	 * Set and validate the element for this driver finder.
	 * 
	 * @param element
	 */
	public void setElement(Element element)
	{
		validateElement(element); // null check
		// Only the ID and internal name are carried over into a new Element. Later replacements of
		// the field here (volume to LSS, catalog lookup) never touch the caller's object.
		Element newElement = new Element(element.getElementID());
		newElement.setInternalName(element.getInternalName());
		this.element = newElement;
	}
	
	/**
	 * Validate that the element is valid - neither the element Id
	 * nor the element itself can be null.
	 * 
	 * @param element to validate
	 * 
	 * @throws IllegalArgumentException if element is null, element ID is
	 *    null, or if the element ID is an empty string
	 */
	private void validateElement(Element element)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("Element cannot be null");
		}
		
		String elementID = element.getElementID();
		
		if (elementID == null)
		{
			throw new IllegalArgumentException("Element ID cannot be null");
		}
		
		// Only the exact empty string is rejected. A whitespace-only ID passes.
		if ("".equalsIgnoreCase(elementID))
		{
			throw new IllegalArgumentException("Element ID cannot be the empty string");
		}
	}
	
	/**
	 * @return the element that this driver finder is searching
	 */
	public Element getElement()
	{
		return element;
	}
	
	/**
	 * Find all drivers that drive through the element of this finder.
	 * 
	 * @return all drivers affected by the loss of the element
	 */
	public Set<DriverLocal> findDrivers()
	{
		return findDrivers((DriverFilter) null);
	}
	
	/**
	 * Find all driver information for drivers that drive through the 
	 * provided element ID.
	 * 
	 * @param filter method to filter out unwanted drivers
	 * 
	 * @return all of the DriverLocal that are affected
	 */
	public Set<DriverLocal> findDrivers(DriverFilter filter)
	{
		// A set, so a driver matched by both the source and target patterns appears once. On any
		// failure the catch below leaves it empty, or partly filled if the filter itself throws.
		Set<DriverLocal> filteredDrivers = new HashSet<DriverLocal>();
		
		try
		{
			// search on box names
			Collection<DriverLocal> drivers = new ArrayList<DriverLocal>();
			
			// SVC is tested before XIV, and anything that is neither is treated as an ESS box, LSS
			// or volume.
			if (isSVC())
			{
				drivers.addAll(findAffectedSVCDrivers());
			}
			else if (isXIV())
			{
				drivers.addAll(findAffectedXIVDrivers());
			}
			else // always ESS box, LSS, or volume
			{
				// May replace this finder's element (a volume becomes its LSS), so getElement
				// afterwards can differ from what was passed in.
				drivers.addAll(findAffectedESSDrivers());
			}
			
			if (filter == null)
			{
				// all drivers are allowed
				filteredDrivers.addAll(drivers);
			}
			else
			{
				// apply the filter to all drivers
				for (DriverLocal driver : drivers)
				{
					if (filter.accept(driver))
					{
						filteredDrivers.add(driver);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Everything thrown during the lookup is swallowed, including
			// ElementNotFoundException, so callers only ever see a possibly empty set.
			Log.exception(this, "findDrivers", t);
		}
		
		return filteredDrivers;
	}
	
	/**
	 * Find drivers that are affected by the given subsystem.
	 * 
	 * @param elementID as a String
	 * 
	 * @return drivers that are affected by problems of the given subsystem
	 */
	public static Set<DriverLocal> findDrivers(String elementID)
	{
		// Unlike the instance search, this throws IllegalArgumentException for a null or empty ID,
		// because the constructor validates before any catch applies.
		return new DriverFinder(elementID).findDrivers();
	}
	
	/**
	 * True if the element ID represents an SVC entity.
	 * 
	 * @return true if it is an SVC element
	 */
	public boolean isSVC()
	{
		return SVCUtils.isSVCEntity(element.getElementID());
    }
	
	/**
	 * True if the element ID represents an XIV box or Pool.
	 * A pool name is valid if in the form '*specificType:poolSerial*'. i.e.
	 * 'XIV:TopologyPool65'
	 * 
	 * @return true if it is a box or pool
	 */
	public boolean isXIV()
	{
		return XIVUtils.isXIVEntity(element.getElementID());
	}
	
	/**
	 * Return the Collection of all DriverLocal in the repository that have 
	 * svc boxName as source or target RevectoringInfo elements.
	 * 
	 * The Element's internal name is used for SVC.
	 * It is needed for the search since it is part of the RevectoringInfo, 
	 * not the element ID. If the internal name is not initialized, 
	 * find that by querying for the SVC element with the Element ID.
	 * 
	 * @return a collection of DriverLocal objects
	 */
	protected Collection<DriverLocal> findAffectedSVCDrivers()
	{
		// When the lookup is unsuccessful the element is left unchanged, and the queries below are
		// built from a null or empty internal name.
		if (element.getInternalName() == null || "".equals(element.getInternalName()))
		{
			// try to find that information by querying for the element ID
			queryForInternalName();
		}
		
		// SVC patterns use the internal name rather than the element ID.
		String sourceQuery = getSVCInSourceQueryString();
		String targetQuery = getSVCInTargetQueryString();
		
		Collection<DriverLocal> svcDrivers = Repository.driver.findAllDrivers(sourceQuery, targetQuery);
		return svcDrivers;
	}
	
	/**
	 * @return drivers affected by the XIV Pool or box 
	 */
	private Collection<? extends DriverLocal> findAffectedXIVDrivers()
	{
		String sourceQuery = getXIVInSourceQueryString();
		String targetQuery = getXIVInTargetQueryString();
		
		Collection<DriverLocal> xivDrivers = Repository.driver.findAllDrivers(sourceQuery, targetQuery);
		return xivDrivers;
	}

	/**
	 * @return query string for finding all drivers that have a source element ID with the repositoryName(pool ID) or
	 *         ESSServerSerialNumber(box ID).
	 */
	private String getXIVInSourceQueryString() 
	{
		// In format strings "%%" yields a literal '%', the SQL LIKE wildcard. Pool ID
		// 'XIV:TopologyPool65' gives 'XIV:TopologyPool65%'; serial 68589 gives 'XIV%68589%'.
		final String SOURCE_POOL_SEARCH = "%s%%"; //search: 'XIV:<poolName>::01:01'
		final String SOURCE_SERIAL_SEARCH = "XIV%%%s%%"; //search: 'XIV:68589::01:01'
		
		return buildQueryString(SOURCE_POOL_SEARCH, SOURCE_SERIAL_SEARCH);
	}
	
	/**
	 * @return query string for finding all drivers that have a target element ID with the repositoryName(pool ID)
	 * 	       or ESSServerSerialNumber(box ID).
	 */
	private String getXIVInTargetQueryString() 
	{

		// There is no trailing wildcard, so the target part must end with the pool ID or serial.
		// Pool 'XIV:TopologyPool65' gives '%::XIV:TopologyPool65'; serial 68589 gives
		// '%::XIV%68589'.
		final String TARGET_POOL_SEARCH = "%%::%s"; //target: '01:01::XIV:<poolName>'
		final String TARGET_SERIAL_SEARCH = "%%::XIV%%%s"; //target: '01:01::XIV:68589'

		return buildQueryString(TARGET_POOL_SEARCH, TARGET_SERIAL_SEARCH);
	}
	
	/**
	 * @return the query string for finding with either pool parameter (poolSearch) or serial parameter (serialSearch)
	 */ 
	private String buildQueryString(String poolSearch, String serialSearch) 
	{
		//its a pool; do a search based on the pool name
		if(XIVElementCreator.isXIVPool(element))
		{
			// A pool is matched on its whole element ID, a box only on the serial taken from its
			// ID.
			return String.format(poolSearch, element.getElementID());
		}
		else
		{
			String serial = XIVElementHelper.getSerialNumberFromID(element.getElementID());
		
			return String.format(serialSearch, serial);
		}
	}
	
	/** 
	 * Find the SVC NameParameter in order to query in the catalog for the internal ID.
	 */
	protected void queryForInternalName()
	{	
		// ask the EC mgr for the element
		Hashtable<String, String> elementQueryParameters = new Hashtable<String, String>();
		elementQueryParameters.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
		elementQueryParameters.put("baseType", SVCECConstants.deviceBoxConstant());
		elementQueryParameters.put("elementID", element.getElementID());
		
		// The catalog is asked for an SVC box with exactly this element ID.
		ElementCatalogResult ecResult = CSM.getECMgr().getElement(elementQueryParameters);

		// if we succesfully got the element object from the EC
		if (ecResult.isSuccessful())
		{
			Entity[] entities = ecResult.getEntities();
			
			if (entities == null)
			{
				throw new ElementNotFoundException("ecResult.getEntities() returned null: Element ID - " + element.getElementID());
			}
			
			if (entities.length == 0)
			{
				throw new ElementNotFoundException("ecResult.getEntities() returned 0 length results: Element ID - " + element.getElementID());
			}
			
			// update the element with a new entity result
			element = (Element)entities[0];
		}
		
		Log.debug(this, "queryForInternalName", "Updated element is: " + element.toString());
	}
	
	/**
	 * Find the ESS drivers that match by serial number that are in the following
	 * box forms:
	 * '*ESS*[boxname]*'
	 * 
	 * @return Drivers matching this box name in the source or target.
	 */
	protected Collection<DriverLocal> findAffectedESSDrivers()
	{
		final String METHOD = "findAffectedESSDrivers";
		Set<DriverLocal> affectedDrivers = new HashSet<DriverLocal>();
		
		// if this is a volume, convert it to an LSS type
		if (isVolume())
		{
			// Must happen before the isLSS test below. The converted ID contains the LSS constant,
			// so the LSS branch is taken.
			Element newElement = new Element(convertElementToLSS());
			setElement(newElement);
		}

		// find drivers affected by the loss of an LSS (the element should be an LSS at this point)
		String inSourceRole;
		String inTargetRole;
		
		if (isLSS())
		{
			inSourceRole = getLSSInSourceDriverQueryString();
			inTargetRole = getLSSInTargetDriverQueryString();
		}
		else
		{
			// find drivers affected by the loss of an ESS
			inSourceRole = getESSInSourceDriverQueryString();
			inTargetRole = getESSInTargetDriverQueryString();
			// Global Mirror drivers are added only when a whole box is searched, never for an LSS
			// or volume.
			affectedDrivers.addAll(findAffectedGlobalMirrorDrivers());
		}
		
		// The set merges the Global Mirror drivers with the query results without duplicates.
		affectedDrivers.addAll(Repository.driver.findAllDrivers(inSourceRole, inTargetRole));
		
		return affectedDrivers;
	}
	
	/**
	 * Assume that this is a volume. Convert it into an LSS (used for querying the repository).
	 */
	private String convertElementToLSS()
	{
		// replaceAll treats the volume constant as a regular expression. The last two characters
		// are then dropped, so an ID shorter than two characters throws
		// StringIndexOutOfBoundsException.
		String converted = element.getElementID().replaceAll(ESSECConstants.volumeConstant(), ESSECConstants.lssConstant());
		converted = converted.substring(0, converted.length() - 2);
		
		return converted;
	}
	
	/**
	 * @return true if the element of this type is an LSS
	 */
	protected boolean isLSS()
	{
		return element.getElementID().contains(ESSECConstants.lssConstant()); 
	}
	
	/**
	 * @return true if the element of this type is a volume
	 */
	protected boolean isVolume()
	{
		return element.getElementID().contains(ESSECConstants.volumeConstant());
	}
	
	/**
	 * Find drivers that are in the following box forms:
	 * '*ESS*[boxname]*'
	 * 
	 * @return Drivers matching this box name in the source or target.
	 */
	protected Set<DriverLocal> findAffectedGlobalMirrorDrivers()
	{
		Set<DriverLocal> affectedGMDrivers = new HashSet<DriverLocal>();
		
		Collection<DriverLocal> gmDrivers = Repository.driver.findAllDriversByControlClass(GM_CONTROL_CLASS);
		
		for (DriverLocal driver : gmDrivers)
		{
			// Every driver with control class ESSGM must carry an ESSGMDriver. Any other type
			// throws ClassCastException, which empties the whole result in findDrivers.
			ESSGMDriver essGMDriver = (ESSGMDriver)driver.getCgInfo();
			ESS box = new ESS(element.getElementID());
			
			if (essGMDriver.isSourceGMBox(box.getBoxName()) || essGMDriver.isTargetGMBox(box.getBoxName()))
			{
				RMLog.log.trace(this, "findAffectedGlobalMirrorDrivers", "the device found matches a GM source box for gmdriver " + driver.getDriverName() + " for session " + driver.getSessionName());
				affectedGMDrivers.add(driver);
			}
			else
			{
				RMLog.log.trace(this, "findAffectedGlobalMirrorDrivers", "found device was not a source or target box in this GM session");
			}
		}
		
		return affectedGMDrivers;
	}
	
	/**
	 * Get the SQL String to query on only the source LSS of the element.
	 * 
	 * @return
	 */
	protected String getLSSInSourceDriverQueryString()
	{
		// ESS%CL2%:23::%
		LSS logicalSubsystem = new LSS(element.getElementID()); 
		// Box 'CL2', LSS 23 gives 'ESS%CL2%:23::%'. The LSS number is printed in decimal via %d.
		return String.format("ESS%%%s%%:%d::%%", 
			logicalSubsystem.getBoxName(),
			logicalSubsystem.getLSSNum() );
	}
	
	/**
	 * Get the SQL String to query on only the target LSS of the element.
	 * 
	 * @return
	 */
	protected String getLSSInTargetDriverQueryString()
	{
		// %::ESS%CL2%:23
		LSS logicalSubsystem = new LSS(element.getElementID());
		// Box 'CL2', LSS 23 gives '%::ESS%CL2%:23'. With no trailing wildcard, the target must end
		// with that LSS number.
		return String.format("%%::ESS%%%s%%:%d", 
			logicalSubsystem.getBoxName(),
			logicalSubsystem.getLSSNum() );
	}
	
	/**
	 * Box 'CL2' gives 'ESS%CL2%::%', matching the box anywhere in the source part.
	 */
	protected String getESSInSourceDriverQueryString()
	{
		// ESS%boxname%::%
		ESS ess = new ESS(element.getElementID());
		return String.format("ESS%%%s%%::%%", ess.getBoxName());
	}
	
	/**
	 * Box 'CL2' gives '%::ESS%CL2%', matching the box anywhere in the target part.
	 */
	protected String getESSInTargetDriverQueryString()
	{
		// %::ESS%boxname%
		ESS ess = new ESS(element.getElementID());
		return String.format("%%::ESS%%%s%%", ess.getBoxName());
	}
	
	/**
	 * This pattern has no '::', so it matches any value starting with 'SVC' that contains the box
	 * name, wherever it appears.
	 */
	protected String getSVCInSourceQueryString()
	{
		// SVC%boxname%
		SVC sanVolumeController = new SVC(element.getInternalName());
		return String.format("SVC%%%s%%", sanVolumeController.getBoxName());
	}
	
	/**
	 * The target must end with the box name, since there is no trailing wildcard.
	 */
	protected String getSVCInTargetQueryString()
	{
		// %::SVC%boxname
		SVC sanVolumeController = new SVC(element.getInternalName());
		return String.format("%%::SVC%%%s", sanVolumeController.getBoxName());
	}
	
	/** 
	 * Inner runtime exception class that is thrown when a tried
	 * to be matched element cannot be found by the EC.
	 */
	protected static class ElementNotFoundException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public ElementNotFoundException(String message)
		{
			super(message);
		}
	}
}
