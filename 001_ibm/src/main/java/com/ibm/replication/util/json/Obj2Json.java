/*
 * Serializes any value with one shared Jackson mapper to JSON text, then parses that text back
 * with the com.ibm.json.java parser, so callers get a JSONArtifact. The first character of the
 * text decides whether the array parser or the object parser is used.
 */
package com.ibm.replication.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * Turns Java values (maps, collections, arrays, beans) into JSON for the REST resources. The
 * binding hands on to Jackson.
 */
public final class Obj2Json {

	/**
	 * Shared by all calls. With FAIL_ON_EMPTY_BEANS off, a bean with no readable properties is
	 * written as {} instead of raising an error.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private Obj2Json() {
	}

	/**
	 * @return a JSONArray for a collection or array, else a JSONObject
	 */
	public static JSONArtifact toJson(Object value) throws IOException {
		String text;
		try {
			text = MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IOException("Can't write " + value.getClass().getName() + " as JSON: " + e.getMessage(), e);
		}
		if (text.startsWith("[")) {
			return JSONArray.parse(text);
		}
		return JSONObject.parse(text);
	}

	/**
	 * @return the JSON text of the boolean
	 */
	public static String serializeBoolean(boolean value) {
		return Boolean.toString(value);
	}
}
