/*
 * Converts IBM JSON4J objects, or plain maps, into typed Java objects through one shared Jackson
 * ObjectMapper. The input is treated as an in-memory tree of maps and lists, not as text. Every
 * overload ends in bind, which turns Jackson's IllegalArgumentException into an IOException naming
 * the target class.
 */
package com.ibm.replication.util.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds Java objects from parsed JSON: the JSON names are the object's bean properties. The
 * binding hands on to Jackson; names the class does not know are skipped.
 */
public final class Json2Obj {

	/**
	 * One mapper serves every call; it is configured only here, once, and Jackson allows
	 * concurrent conversions on a mapper configured this way.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private Json2Obj() {
	}

	/**
	 * @return the object of the type built from the JSON object
	 */
	public static <T> T convert(JSONObject json, Class<T> type) throws IOException {
		return bind(json, type);
	}

	/**
	 * @return one object of the type for each member of the JSON array, in order
	 */
	public static <T> List<T> convert(JSONArray json, Class<T> type) throws IOException {
		List<T> list = new ArrayList<T>(json.size());
		// Each member is bound on its own, so the first one that fails stops the whole list with
		// an IOException.
		for (Object member : json) {
			list.add(bind(member, type));
		}
		return list;
	}

	/**
	 * @return for a JSON array, the list of objects of the type built from its members; else the
	 *         object of the type built from the JSON object
	 */
	public static Object convert(JSONArtifact json, Class<?> type) throws IOException {
		// The result type depends on the input: a List for a JSONArray, otherwise one instance of
		// the type.
		if (json instanceof JSONArray) {
			return convert((JSONArray) json, type);
		}
		return bind(json, type);
	}

	/**
	 * @param classType
	 *            a Class, or the name of one
	 * @return the object of that class built from the JSON properties
	 */
	public static Object convert(Map<String, ?> json, Object classType) throws IOException {
		Class<?> type;
		if (classType instanceof Class) {
			type = (Class<?>) classType;
		} else {
			try {
				// The class is loaded and initialized through this class's loader, so the name
				// must be visible to it; an unknown name becomes an IOException.
				type = Class.forName(String.valueOf(classType), true, Json2Obj.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IOException("Unknown class " + classType, e);
			}
		}
		return bind(json, type);
	}

	private static <T> T bind(Object json, Class<T> type) throws IOException {
		try {
			// convertValue works on the in-memory value, not on JSON text; property names the
			// class lacks are ignored because of the mapper's setting.
			return MAPPER.convertValue(json, type);
		} catch (IllegalArgumentException e) {
			throw new IOException("JSON can't be read as " + type.getName() + ": " + e.getMessage(), e);
		}
	}
}
