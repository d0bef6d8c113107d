package com.ibm.csm.server.util;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JMXUtils
{
    /**
     * Converts an attribute listing into a key-value map.  Paired up with {@link #toAttributeList(Map)} to be used
     * for invoking a remote JMX operation.
     * @param attrList -
     *          The list of attributes to be converted
     * @return
     *          Key-value map representing the atrribute listing
     */
    public static Map<String,Object> toMap(AttributeList attrList)
    {
        // Duplicate attribute names collapse to one key, with the later entry's value kept. Every
        // element must be a non-null Attribute.
        Map<String,Object> attributeMap = new HashMap<String,Object>();
        for (int i = 0; i < attrList.size(); i++)
        {
            Attribute attr = (Attribute)attrList.get(i);
            attributeMap.put( attr.getName() , attr.getValue());
        }
        return attributeMap;
    }

    /**
     * Converts a key-value map into a JMX-ready form for use in invoking a remote JMX operation.  Basically
     * converts a map to a {@link AttributeList}.
     *
     * @param attributeMap -
     *          Map to be converted into {@link AttributeList}
     * @return
     *          key-value representation as {@link AttributeList}
     */
    public static AttributeList toAttributeList(Map<String, Object> attributeMap)
    {
        AttributeList attrList = new AttributeList();

        // The list order follows the map's iteration order, which a HashMap does not define.
        for (String attrName : attributeMap.keySet())
        {
            Object attrValue = attributeMap.get(attrName);
            Attribute attr = new Attribute(attrName, attrValue);
            attrList.add(attr);
        }

        return attrList;
    }

    /**
     * Prints the attribute list to the given data printstream.
     * @param out -
     *          Data printstream to print the attribute list to
     * @param attrList -
     *          Attribute listing to print
     */
    public static void printAttributeList(PrintStream out, AttributeList attrList)
    {
        out.print( toString(attrList) );
    }

    /**
     * Prints the attribute list to a string.
     * @param attrList -
     *          Attribute listing to print as a string
     * @return
     *          Attribute listing formatted as a string
     */
    public static String toString(AttributeList attrList)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < attrList.size(); i++)
        {
            Attribute attr = (Attribute)attrList.get(i);

            if ( null != attr )
            {
                // clazz stays null for a null value, so the line ends with "[null]".
                Class clazz = null;
                if ( null != attr.getValue() )
                    clazz = attr.getValue().getClass();


                text.append("theAttr[" + i + "] = " + attr.getName() + "=" );
                // The value is masked when the name contains "Password" or "password". The value's
                // class is still printed.
                if ( attr.getName().indexOf("Password") >= 0 || attr.getName().indexOf("password") >= 0 )
                    text.append("******");
                else
                    text.append(attr.getValue());
                // Example line: "theAttr[0] = port=8080, [class java.lang.Integer]".
                text.append(", [" + clazz + "]").append(System.getProperty("line.separator"));
            }
        }
        return text.toString();
    }

    /**
     * Given an Object[], will return the list of class names as an array of strings. Essentially a mapping operation.
     *
     * @param oa -
     *          Tuple of object instances to determine the class names for. Null okay.
     *
     * @return
     *          Class names as strings. Will return short array (empty, aka {@code != null}) if given {@code oa} is
     *          {@code null}.
     */
    public static final String[] getClassNames(Object[] oa)
    {
        // A null or empty input gives an empty array, never null, so invoke can pass it straight
        // through as the signature.
        if (oa == null || oa.length == 0)
        {
            return new String[0];
        }

        String[] classes = new String[oa.length];
        for (int i = 0; i < oa.length; i++)
        {
            // Every element must be non-null, because the signature is taken from each value's
            // runtime class.
            Class<?> c = oa[i].getClass();
            // Wrapper values are reported by primitive name, so an Integer argument gives "int".
            // The signature then matches operations declared with primitive parameters, and not
            // ones declared with Integer.
            if (ReflectionUtils.isPrimitiveWrapper(c))
            {
                Class<?> primitiveClass = ReflectionUtils.getPrimitiveClass(c);
                classes[i] = primitiveClass.getName();
            }
            else
            {
                classes[i] = c.getName();
            }
        }
        return classes;
    }

    /**
     * Invokes a given remote MBean operation on a MBeanServer instance.
     *
     * @param mbeanServer -
     *          MBeanServer connection or instance where remote operation will be performed.
     * @param mbean -
     *          MBean ObjectName that will represent a remote MBean instance. See {@link ObjectName}
     * @param operation -
     *          Remote compatible MBean operation to be invoked
     * @param params -
     *          Parameters to pass to the remote MBean operation
     * @return
     *          Resulting value of the remote MBean operation invocation (if any)
     */
    public static Object invoke(MBeanServerConnection mbeanServer, ObjectName mbean, String operation, Object[] params)
        throws InstanceNotFoundException, MBeanException, ReflectionException, IOException
    {
        // The signature comes from the runtime classes of params, not from the operation's
        // declared types. A subclass value therefore sends the subclass name.
        String[] classNames = getClassNames(params);
        return mbeanServer.invoke(mbean, operation, params, classNames);
    }
}
