/*
 * Stand-in for the maker's JSON library (outside code): reading and writing JSON text; parsing
 * hands on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes JSON text. Objects parse to {@link JSONObject}, arrays to {@link JSONArray},
 * integers to Long, other numbers to Double.
 */
final class JSONText {

	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		@SuppressWarnings("rawtypes")
		public Map createObjectContainer() {
			return new JSONObject();
		}

		@SuppressWarnings("rawtypes")
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	private JSONText() {
	}

	static Object parse(String text) throws IOException {
		if (text == null) {
			throw new IOException("No JSON text");
		}
		return parse(new StringReader(text));
	}

	static Object parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	private static Object parse(Reader in) throws IOException {
		try {
			return new JSONParser().parse(in, CONTAINERS);
		} catch (ParseException e) {
			throw new IOException("Not JSON text: " + e, e);
		}
	}

	static String serialize(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			out.append(JSONValue.toJSONString(value));
		} else if (value instanceof Map) {
			out.append('{');
			Iterator<?> entries = ((Map<?, ?>) value).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
				write(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
				if (entries.hasNext()) {
					out.append(',');
				}
			}
			out.append('}');
		} else if (value instanceof Iterable) {
			out.append('[');
			Iterator<?> items = ((Iterable<?>) value).iterator();
			while (items.hasNext()) {
				write(items.next(), out);
				if (items.hasNext()) {
					out.append(',');
				}
			}
			out.append(']');
		} else if (value.getClass().isArray()) {
			out.append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					out.append(',');
				}
				write(Array.get(value, i), out);
			}
			out.append(']');
		} else {
			out.append('"').append(JSONValue.escape(value.toString())).append('"');
		}
	}
}
