/*
 * Static helpers with no shared state: one builds a typed array from a collection, one joins
 * elements into text, and two map text to an enum constant by name or by ordinal, the shorter one
 * passing a null default to the longer.
 */
package com.ibm.csm.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection, array and enum helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Copies the collection into an array whose component type is the most specific class that all
	 * its (non-null) elements share, so that the caller can cast it to, for example, String[]. An
	 * empty collection, or one of nulls only, gives an Object[].
	 */
	public static Object[] toArray(Collection<?> collection) {
		Class<?> type = null;
		for (Object o : collection) {
			if (o == null) {
				continue;
			}
			if (type == null) {
				type = o.getClass();
			}
			// Walks only the superclass chain, never interfaces, and always stops at Object: an
			// Integer then a Long narrows to Number and gives Number[], while a String and a
			// StringBuilder give Object[].
			while (!type.isInstance(o)) {
				type = type.getSuperclass();
			}
		}
		Object[] array = (Object[]) Array.newInstance(type == null ? Object.class : type, collection.size());
		// The array already has the collection's size, so toArray fills and returns that array
		// rather than making a new one.
		return collection.toArray(array);
	}

	/**
	 * @return the elements separated by ", ", or "null" for null
	 */
	public static String toString(Collection<?> collection) {
		if (collection == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = collection.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * @return the constant whose name matches the text (ignoring case and surrounding blanks), or
	 *         whose ordinal the text gives as a decimal number; null when none does
	 */
	public static <E extends Enum<E>> E parseEnum(Class<E> type, String text) {
		return parseEnum(type, text, null);
	}

	/**
	 * @return the constant whose name matches the text (ignoring case and surrounding blanks), or
	 *         whose ordinal the text gives as a decimal number; the default when none does
	 */
	public static <E extends Enum<E>> E parseEnum(Class<E> type, String text, E defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		String value = text.trim();
		E[] constants = type.getEnumConstants();
		for (E e : constants) {
			// Names are tried before numbers, so a matching name always wins; " 2 " trims to "2"
			// and, with no constant of that name, picks constants[2] when there are at least three
			// constants.
			if (e.name().equalsIgnoreCase(value)) {
				return e;
			}
		}
		try {
			int ordinal = Integer.parseInt(value);
			if (ordinal >= 0 && ordinal < constants.length) {
				return constants[ordinal];
			}
		} catch (NumberFormatException e) {
			// not a number either
		}
		return defaultValue;
	}
}
