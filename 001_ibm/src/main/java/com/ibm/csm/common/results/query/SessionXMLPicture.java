/*
 * Collects the parts of a session picture as finished XML fragments and joins them into one
 * element when asked. addRolePair and addSite each format one fragment at once and append it to
 * its own list, so the order of those calls is the order of the output. setProductionRole may be
 * called at any time before getXMLDescription, because only that method reads the field. Every
 * string value passes through escape, so quotes or angle brackets in a name cannot break the
 * element.
 */
package com.ibm.csm.common.results.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture of a session type that the GUI draws, as XML: its role pairs (arrows between roles,
 * with their copy type and state), its sites with their locations and roles, and the production
 * role.
 */
public class SessionXMLPicture implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Written into the status attribute exactly as given; the constructor checks no range.
	 */
	private final int status;
	private String productionRole;
	/**
	 * Holds finished rolepair elements in call order; getXMLDescription writes all of them before
	 * any site element.
	 */
	private final List<String> rolePairs = new ArrayList<String>();
	private final List<String> sites = new ArrayList<String>();

	/**
	 * @param status the status of the session the picture shows (-1 inactive, 0 normal, 1 warning,
	 *            2 severe)
	 */
	public SessionXMLPicture(int status)
	{
		this.status = status;
	}

	public void setProductionRole(String productionRole)
	{
		this.productionRole = productionRole;
	}

	/**
	 * Adds the arrow of a role pair.
	 * 
	 * @param copyType the copy type of the role pair (FC, MM, GC, GM ...)
	 * @param copyRulesName the session type
	 * @param isRecoverable whether the target holds a consistent copy
	 * @param direction true from source to target, false reversed
	 * @param isCopying whether data is being copied
	 * @param isFunctional whether the role pair takes part in the session's state
	 * @param order the drawing order of the role pair
	 */
	public void addRolePair(String sourceRole, String targetRole, String copyType, String copyRulesName,
			boolean isRecoverable, boolean direction, boolean isCopying, boolean isFunctional, int order)
	{
		// The booleans and the order are written with Java string conversion, so isRecoverable
		// true and order 3 give recoverable="true" and order="3".
		rolePairs.add("<rolepair source=\"" + escape(sourceRole) + "\" target=\"" + escape(targetRole)
				+ "\" copytype=\"" + escape(copyType) + "\" sessiontype=\"" + escape(copyRulesName)
				+ "\" recoverable=\"" + isRecoverable + "\" direction=\"" + direction + "\" copying=\"" + isCopying
				+ "\" functional=\"" + isFunctional + "\" order=\"" + order + "\"/>");
	}

	/**
	 * Adds a site with the names of its locations and the roles it holds.
	 */
	public void addSite(String[] locationNames, String[] roles)
	{
		StringBuffer site = new StringBuffer("<site roles=\"");
		// A null roles array gives an empty roles attribute; the roles are joined by commas, so
		// {"H1","H2"} gives roles="H1,H2".
		for (int i = 0; roles != null && i < roles.length; i++)
			site.append(i > 0 ? "," : "").append(escape(roles[i]));
		site.append("\">");
		// A null locationNames array gives a site element with no location children.
		for (int i = 0; locationNames != null && i < locationNames.length; i++)
			site.append("<location name=\"").append(escape(locationNames[i])).append("\"/>");
		sites.add(site.append("</site>").toString());
	}

	/**
	 * @return the picture as one XML element
	 */
	public String getXMLDescription()
	{
		// A production role that was never set is written as an empty attribute, because escape
		// turns null into "".
		StringBuffer xml = new StringBuffer("<sessionpicture status=\"").append(status).append("\" productionrole=\"")
				.append(escape(productionRole)).append("\">");
		for (String rolePair : rolePairs)
			xml.append(rolePair);
		for (String site : sites)
			xml.append(site);
		return xml.append("</sessionpicture>").toString();
	}

	private static String escape(String text)
	{
		if (text == null)
			return "";
		// The ampersand must be replaced first; if it came later, the ampersands added for &lt;,
		// &gt; and &quot; would be escaped again into &amp;lt; and the like.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
