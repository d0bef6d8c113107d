/*
 * A plain bean with setters, so a JSON binder can fill it. Its class name and property map fit
 * Json2Obj.convert(Map, Object), which loads a class by name and binds the properties to it.
 */
package com.ibm.replication.rest.options;

import java.util.Map;

/**
 * One option as a REST client sends it in JSON: the name of its options class and the properties
 * to set on it, for example {"classType":"com.ibm.csm.common.options.DeleteOptions",
 * "properties":{...}}.
 */
public class OptionsEntry {

	private String classType;
	/**
	 * Null until set; the map is stored as given.
	 */
	private Map<String, Object> properties;

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
