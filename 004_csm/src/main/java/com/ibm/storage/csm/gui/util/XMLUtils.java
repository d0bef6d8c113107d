/*
 * Builds XML markup strings by hand and parses XML text into a DOM document. Open tags come from a
 * tag name plus attributes, given either as a Properties set or as a flat name/value array; the
 * array form escapes each value through escapeString. getXMLDocument prepends an XML declaration
 * and parses with external entity and DTD loading turned off.
 */
package com.ibm.storage.csm.gui.util;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtils {

    public static String createOpenTag(String tagName){
        // An empty array still leaves a space after the name, so "item" becomes "<item >".
        return createOpenTag(tagName,new String[]{});
    }
    public static String createOpenTag(String tagName, Properties attributes){

        StringBuffer buf = new StringBuffer();
        buf.append("<");
        buf.append(tagName).append(" ");

        if(attributes != null){

            Enumeration<?> attrnames = attributes.propertyNames();

            String attribute = null;
            // Attribute order follows the Properties enumeration, which need not match insertion
            // order.
            while(attrnames.hasMoreElements()){
                attribute =  (String)attrnames.nextElement();
                buf.append(attribute).append("=\"");
                buf.append(attributes.getProperty(attribute));
                buf.append("\" ");
            }
        }
        buf.append(">");

        return buf.toString();

    }

    public static String createOpenTag(String tagName, String[] attrs) {
        StringBuffer xml = new StringBuffer();
        xml.append('<').append(tagName).append(' ');
        if(attrs != null && attrs.length > 0){

            // Rounds an odd count down to even so the pair loop never reads past the end; with
            // five entries, len is 4, pairs (0,1) and (2,3) are written, and entry 4 gets an empty
            // value below.
            int len = attrs.length % 2 == 0 ? attrs.length : attrs.length -1;
            for (int i=0; i < len; i=i+2) {
                xml.append(attrs[i]).append("=\"")
                .append(escapeString(attrs[i+1])).append("\" ");
            }
            if (attrs.length % 2 != 0){
                //correct for uneven number of attrs
                xml.append(attrs[attrs.length-1]).append("=\"\"");
            }
        }
        xml.append(">");

        return xml.toString();
    }

    public static String escapeString(String escapeMe){
        // A null value is written as the text null instead of throwing.
        if(escapeMe == null) return "null";
        StringBuffer newString = new StringBuffer();

        for(int i=0; i<escapeMe.length(); i++) {
            char currChar = escapeMe.charAt(i);
            // Only quote, apostrophe, less-than, greater-than and ampersand are replaced; for
            // example, a<b&c becomes a&lt;b&amp;c.
            if(currChar == '\"') newString.append("&quot;");
            else if (currChar == '\'') newString.append("&#39;");
            else if (currChar == '<') newString.append("&lt;");
            else if (currChar == '>') newString.append("&gt;");
            else if (currChar == '&') newString.append("&amp;");
            else newString.append(currChar);
        }

        return newString.toString();
    }

    public static String createCloseTag(String tagName){

        StringBuffer buf = new StringBuffer();
        buf.append("</").append(tagName).append(">");
        return buf.toString();
    }

    public static Document getXMLDocument(String xmlString) throws Exception{

        // XML allows the declaration only at the very start, so input that carries its own
        // declaration will fail to parse.
        String xmlFormat = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        DocumentBuilderFactory docBuilderFactory =  DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setXIncludeAware(false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(new InputSource(new StringReader(xmlFormat+xmlString)));
        return doc;
    }
}
