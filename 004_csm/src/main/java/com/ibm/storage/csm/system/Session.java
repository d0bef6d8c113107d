/*
 * Wraps one session overview from the server for the GUI and, once details have been read, the
 * fuller SessionInfo, which also replaces the overview. Every getter goes through the synchronized
 * getOverview, so reads see whichever overview SessionHandler's refresh or a details event set
 * last. refreshSessionDetails either queues a QuerySessionDetails task or asks the session manager
 * at once, and stores a successful answer through setSessionInfo. The copy set helpers map each
 * element of a copy set, in order, to the role at the same index of the copy rules, giving table
 * rows or XML.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.tasks.QuerySessionDetails;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.List;

/**
 * The GUI's view of a session: the overview the server last gave (name, copy rules, state, status,
 * sites) and its details when they were read. Two sessions are equal when their names are.
 */
public class Session {

	private static final Logger log = LoggerFactory.getLogger("ServletLogger", Session.class);

	/**
	 * Replaced whole by setOverview or setSessionInfo and read under the object's lock, so a
	 * reading thread sees the latest one set.
	 */
	private SessionOverview overview;
	/**
	 * Stays null until details arrive; getGrouping returns null while it is.
	 */
	private SessionInfo info = null;

	public Session(SessionOverview overview) {
		this.overview = overview;
	}

	synchronized void setOverview(SessionOverview overview) {
		this.overview = overview;
	}

	synchronized void setSessionInfo(SessionInfo info) {
		this.info = info;
		// A SessionInfo is also stored as the overview, so every other getter reads the details
		// from now on; a later setOverview replaces the overview but leaves these details in
		// place.
		this.overview = info;
	}

	public synchronized SessionOverview getOverview() {
		return overview;
	}

	private CopyRules getCopyRules() {
		return getOverview().getCopyRules();
	}

	public String getSessionName() {
		return getOverview().getSessionName();
	}

	public String getDescription() {
		return getOverview().getDescription();
	}

	/** @return the short name of the session's copy type, for example FC, MMFOFB or GMXIV */
	public String getSessionShortName() {
		return getCopyRules().getShortName();
	}

	/** @return the type the copy types are grouped by: FC, SNAPSHOT, MM, GM, MGM, HSIB, MT ... */
	public String getSessionType() {
		return getCopyRules().getType();
	}

	/** @return the full name of the session's copy type, for example Metro Mirror Failover/Failback */
	public String getSessionSpecificType() {
		return getCopyRules().getName();
	}

	public String[] getRoles() {
		return getCopyRules().getRoles();
	}

	/** @return the hardware types the session's volumes may be on */
	public String[] getSupportedHW() {
		return getCopyRules().getSupportedHW();
	}

	public String[] getCompatibleHardwareTypes() {
		return getSupportedHW();
	}

	/**
	 * @return the element types of volumes the session can't hold; the copy rules restrict the
	 *         hardware types only, so there are none
	 */
	public String[] getUnsupportedVolumeTypes() {
		return new String[0];
	}

	public boolean hasCopysets() {
		// A count of zero or below means no copy sets.
		return getOverview().getNumCopysets() > 0;
	}

	/**
	 * @return the pool of the host 1 volumes of the session, when the details name one
	 */
	public synchronized String getGrouping() {
		// Until details have been read there is no pool to report.
		if (info == null) {
			return null;
		}
		SessionAttributes.Value pool = info.getAttribute(SessionAttributes.Attribute.h1Pool);
		// A missing attribute and a null value both give null; otherwise the value's string form
		// is returned.
		return (pool == null || pool.getValue() == null) ? null : pool.getValue().toString();
	}

	/**
	 * @return the location given to the site of the role, or the name of the site when it has none
	 */
	public String getLocationOfRole(String role) {
		// Sites are searched in order and the first role that matches, ignoring case, decides; for
		// example role "h1" matches a site listing "H1". A null sites array or no match gives
		// null.
		SessionSite[] sites = getOverview().getSites();
		for (int i = 0; sites != null && i < sites.length; i++) {
			for (String siteRole : sites[i].getRoles()) {
				if (siteRole.equalsIgnoreCase(role)) {
					String[] locations = sites[i].getLocationNames();
					// Only the first location name is used.
					return (locations.length > 0) ? locations[0] : sites[i].getName();
				}
			}
		}
		return null;
	}

	/**
	 * @return the HyperSwap status the server gives the session
	 */
	public String getHyperswapStatus() {
		return getOverview().getHyperswapStatus();
	}

	public void refreshSessionDetails() {
		refreshSessionDetails(false);
	}

	/**
	 * Reads the session's details from the server, now or in a query task.
	 */
	public void refreshSessionDetails(boolean now) {
		// By default the read is queued on the task manager's pool, given only the session name,
		// and this call returns at once.
		if (!now) {
			CSMSystem.getTaskManager().addThreadToPool(new QuerySessionDetails(getSessionName()));
			return;
		}
		InternalClient client = ConnectionFactory.getClient(null);
		try {
			SessionInfo details = client.getSessionMgr().getSessionInfo(getSessionName());
			// A null or unsuccessful answer leaves the previous details and overview as they were;
			// a CSMException is only logged.
			if (details != null && details.isSuccessful()) {
				setSessionInfo(details);
			}
		} catch (CSMException e) {
			log.error("refreshSessionDetails", e.getMessage(), e);
		}
	}

	// copy sets as table rows and XML

	/**
	 * Fills one column per role with the volume of the copy set in that role.
	 */
	public Row copySetToRow(CopySet copySet, Row row, ClientProcessor client) {
		List<Element> elements = copySet.getElements();
		// Column i shows the element at index i, under the role at index i of the copy rules; for
		// example three roles and two elements fill columns 0 and 1, and elements beyond the
		// number of roles are dropped.
		int columns = getRoles().length;
		for (int i = 0; i < columns && i < elements.size(); i++) {
			row.setValue(i, volumeText(elements.get(i)));
		}
		// The row keeps the copy set itself as its linked object.
		row.setLinkedObject(copySet);
		return row;
	}

	/**
	 * A row of a proposed copy set: selected when the copy set is valid, disabled when it is not.
	 */
	public Row copySetToAddCopySetRow(CopySet copySet, Row row, ClientProcessor client) {
		copySetToRow(copySet, row, client);
		// Validity drives both flags, so a row is never selected and disabled at once.
		row.setSelected(copySet.isValid());
		row.setDisabled(!copySet.isValid());
		return row;
	}

	public Row copySetToRemoveCopySetRow(CopySet copySet, Row row, ClientProcessor client) {
		return copySetToRow(copySet, row, client);
	}

	public String copySetToXML(CopySet copySet, ClientProcessor client) {
		StringBuffer xml = new StringBuffer();
		// The copyset element carries the ID and the validity as attributes; the volumes follow as
		// child elements.
		xml.append(XMLUtils.createOpenTag("copyset", new String[] { "id", copySet.getCopySetID(), "valid", String.valueOf(copySet.isValid()) }));
		String[] roles = getRoles();
		List<Element> elements = copySet.getElements();
		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.get(i);
			// An element with no role at its index gets an empty role, and a null nickname becomes
			// empty, so every volume has all three attributes.
			xml.append(XMLUtils.createOpenTag("volume", new String[] { "role", i < roles.length ? roles[i] : "", "id", e.getElementID(),
					"nickname", e.getNickname() == null ? "" : e.getNickname() }));
			xml.append(XMLUtils.createCloseTag("volume"));
		}
		// The long message of the last result is embedded only when there is one.
		if (copySet.getLastResult() != null) {
			xml.append(MessageProvider.getLongMessageAsXML(client, copySet.getLastResult()));
		}
		xml.append(XMLUtils.createCloseTag("copyset"));
		return xml.toString();
	}

	private static String volumeText(Element e) {
		// A null or empty nickname gives the element ID alone, otherwise "ID (nickname)".
		return (e.getNickname() == null || e.getNickname().length() == 0) ? e.getElementID() : e.getElementID() + " (" + e.getNickname() + ")";
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode rest on the name alone, so a Session rebuilt from a new overview
		// equals the old one; both need a non-null name.
		return (o instanceof Session) && ((Session) o).getSessionName().equals(getSessionName());
	}

	@Override
	public int hashCode() {
		return getSessionName().hashCode();
	}

	@Override
	public String toString() {
		return getSessionName();
	}
}
