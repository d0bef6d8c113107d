/*
 * Stand-in for the maker's JSON library (outside code).
 * A JSON object or array that can be written as JSON text.
 */
package com.ibm.json.java;

import java.io.IOException;

/**
 * A parsed JSON value: a {@link JSONObject} or a {@link JSONArray}.
 */
public interface JSONArtifact {

	/**
	 * @return the JSON text of this value
	 * @throws IOException if a member cannot be written
	 */
	String serialize() throws IOException;
}
