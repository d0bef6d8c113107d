package com.ibm.csm.server.db;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

import java.util.HashMap;
import java.util.Map;

public abstract class ElementBuilder {
	/**
	 * Keyed by specific type and filled once in the static block below.
	 */
	protected static Map<String, ElementBuilder> builders = new HashMap<String, ElementBuilder>();
	
	/**
	 * Populate lookup table for called builders.
	 */
	static {
		builders.put(XIVECConstants.deviceSpecificTypeConstant(), new XIVElementBuilder());
	}
	
	/**
	 * Call the appropriate builder as indicated by the specificType.
	 * <br><b>Note:</b> If no specific builder can be found then we return the original element.
	 * @param e The Element to build.
	 * @return A new Element if a specific builder can be found, otherwise we return the original Element.
	 */
	public static Element buildElement(Element e) {
		// A specific type with no registered builder, including null, falls back to the generic
		// build. A null Element throws.
		ElementBuilder builder = builders.get(e.getSpecificType());
		if (builder != null) {
			return builder.build(e);
		}
		
		return genericBuild(e);
	}
	
	/**
	 * Build and return a specific Element object based on a 'raw' Element data object.
	 * @param e The Element to build.
	 * @return The device-specific Element.
	 */
	protected abstract Element build(Element e);
	
	/**
	 * Build the default "generic" Element. This simply returns the original Element object as the "generic builder".
	 * @param e The Element to build.
	 * @return The original Element passed in.
	 */
	private static Element genericBuild(Element e) {
		// Returns the same instance, not a copy.
		return e;
	}
}
