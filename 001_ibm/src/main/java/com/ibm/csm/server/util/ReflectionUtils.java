package com.ibm.csm.server.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectionUtils {

    /**
     * Provide a static mapping of all of the class wrapper types with their primitive equivalents.
     */
    private static final List<Class> PRIMITIVE_WRAPPER_CLASSES =
        Arrays.asList(Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Float.class, Long.class, Double.class);
    private static final Map<Class, Class> WRAPPER_TO_PRIMITIVE_MAPPING = new HashMap<Class, Class>();
    static {
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Boolean.class, boolean.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Byte.class, byte.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Character.class, char.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Short.class, short.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Integer.class, int.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Float.class, float.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Long.class, long.class);
        WRAPPER_TO_PRIMITIVE_MAPPING.put(Double.class, double.class);
    }

    /**
     * Checks whether the given class correponds to a primitive wrapper class: Boolean, Byte, Character, Short, Integer,
     * Float, Long, Double
     * @param c
     * @return true if and only if c is one of those listed above
     */
    public static boolean isPrimitiveWrapper(Class c)
    {
        // The match is on the exact class, which is enough because wrapper classes are final.
        return PRIMITIVE_WRAPPER_CLASSES.contains(c);
    }

    /**
     * Given a primitive wrapper class: Boolean, Byte, Character, Short, Integer, Float, Long, Double, get the
     * primitive type equivalent: boolean, byte, char, short, int, float, long, double
     * @param c
     * @return The primitive (scalar) class object associated with wrapper type.  Returns null if given class
     *         is not one of the 8 mentioned above.
     */
    public static Class getPrimitiveClass(Class c)
    {
        // Returns null for any class that is not one of the eight wrappers.
        return WRAPPER_TO_PRIMITIVE_MAPPING.get(c);
    }

	public static final Object invokeMethod(String method, Class[] parmTypes, Object[] parms) throws Exception {
		// The class is resolved by name on each call and the method is invoked statically with a
		// null receiver. Class.forName throws ClassNotFoundException when the class cannot be
		// loaded.
		Class theClass = Class.forName("com.ibm.ws.security.util.PasswordUtil");
		Method methodToInvoke = theClass.getMethod(method, parmTypes);
		return methodToInvoke.invoke(null, parms);
	}
	
    /**
     * Reads a static field from the given class, obtained via reflection.
     *
     * @param c -
     *          The Class containing the static field
     * @param name -
     *          The exact name of the field to be retrieved
     * @return
     *          The constant literal or Object definition.
     * @throws IllegalAccessException
     *          The field is not accessible
     * @throws NoSuchFieldException
     *          The field does not exist or was not declared in the Class
     */
	public static Object getConstantField(Class c, String name)
			throws IllegalAccessException, NoSuchFieldException {
		// Only fields declared on c itself are found, not inherited ones. The field must be static
		// for the null receiver, and accessible, since setAccessible is not called.
		return c.getDeclaredField(name).get(null);
	}

	public static Class[] toClassArray(Object[] objects) {
		Class[] classes = new Class[objects.length];
		for (int i = 0 ; i < objects.length ; i++) {
			// These are runtime classes, so primitives appear as wrappers. A getDeclaredMethod
			// lookup with them does not find methods declared with primitive parameters.
			classes[i] = objects[i].getClass();
		}
		return classes;
	}

	public static <T> T createInstance(Class<T> clazz, Object...params) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
		T obj = null;
		Constructor<T>[] ctors = (Constructor<T>[]) clazz.getConstructors();
		// The most specific compatible constructor is selected, and only that one is invoked.
		Constructor<T> best = null;
		for (Constructor<T> ctor : ctors) {
			if (compatibleParameters(ctor.getParameterTypes(), params)
					&& (best == null || isMoreSpecific(ctor.getParameterTypes(), best.getParameterTypes()))) {
				best = ctor;
			}
		}
		if (best != null) {
			obj = best.newInstance(params);
		}
		if (obj == null) {
			throw new NoSuchMethodException("Could not find constructor for " + clazz + " with params " + Arrays.toString(params));
		}
		return obj;
	}

	private static boolean isMoreSpecific(Class<?>[] a, Class<?>[] b) {
		for (int i = 0 ; i < a.length ; i++) {
			if (!b[i].isAssignableFrom(a[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean compatibleParameters(Class<?>[] specd, Object[] params) {
		if (specd.length != params.length) {
			return false;
		}
		for (int i = 0 ; i < specd.length ; i++) {
			// isInstance is false for a null argument and for any primitive parameter type. Such
			// constructors never match.
			if (!specd[i].isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}
	
	public static Object invokeStaticMethod(String className, String method, Object...parms) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Class theClass = Class.forName(className);
		// getDeclaredMethod finds only methods declared on this class, matched by the exact
		// runtime types of parms.
		Method createAdminClient = theClass.getDeclaredMethod(method, toClassArray(parms));
		Object wsadminClient = createAdminClient.invoke(null, parms);
		return wsadminClient;
	}
}
