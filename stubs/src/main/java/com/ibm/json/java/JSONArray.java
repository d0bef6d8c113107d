/*
 * Stand-in for the maker's JSON library (outside code); parsing hands on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A JSON array: a list of values.
 */
public class JSONArray extends ArrayList<Object> implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	/**
	 * @param text JSON text of an array
	 * @return the parsed array
	 * @throws IOException if the text is not a JSON array
	 */
	public static JSONArray parse(String text) throws IOException {
		Object parsed = JSONText.parse(text);
		if (!(parsed instanceof JSONArray)) {
			throw new IOException("JSON text is not an array");
		}
		return (JSONArray) parsed;
	}

	public String serialize() {
		return JSONText.serialize(this);
	}

	@Override
	public String toString() {
		return serialize();
	}
}
