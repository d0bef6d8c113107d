/*
 * Stand-in for the maker's JSON library (outside code); parsing hands on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A JSON object: a map of names to values.
 */
public class JSONObject extends HashMap<String, Object> implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	/**
	 * @param text JSON text of an object
	 * @return the parsed object
	 * @throws IOException if the text is not a JSON object
	 */
	public static JSONObject parse(String text) throws IOException {
		return asObject(JSONText.parse(text));
	}

	/**
	 * @param in UTF-8 JSON text of an object
	 * @return the parsed object
	 * @throws IOException if the stream cannot be read or does not hold a JSON object
	 */
	public static JSONObject parse(InputStream in) throws IOException {
		return asObject(JSONText.parse(in));
	}

	private static JSONObject asObject(Object parsed) throws IOException {
		if (!(parsed instanceof JSONObject)) {
			throw new IOException("JSON text is not an object");
		}
		return (JSONObject) parsed;
	}

	public String serialize() {
		return JSONText.serialize(this);
	}

	@Override
	public String toString() {
		return serialize();
	}
}
