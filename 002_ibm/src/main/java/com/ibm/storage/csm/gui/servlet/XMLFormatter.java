package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.ServletContext;

/**
 * A XMLFormatter is used to take a requested template xml file, then perform
 * all inserts currently existing in the table of inserts and return the resulting
 * xml string.
 * 
 */
public class XMLFormatter {
	private static Logger logs = LoggerFactory.getLogger("ServletLogger",
            XMLFormatter.class);

	/**
	 * Table of loaded xml templates, indexed by their filenames
	 */
	private Hashtable<String, StringBuffer> loadedTemplates = new Hashtable<String, StringBuffer>();

	/**
	 * Reference for the singleton design pattern
	 */
	private static XMLFormatter selfReference = new XMLFormatter(); 

	/**
	 * Private constructor for the XMLFormatater.
	 * Logs the available charSets
	 */
	private XMLFormatter() {
		SortedMap<String,Charset> availCharsets = Charset.availableCharsets();
		Iterator<Charset> it = availCharsets.values().iterator();
		StringBuffer buf = new StringBuffer("Available charSets = { ");
		boolean newLine = false;
		
		// Every tenth charset (i = 0, 10, 20, ...) starts a new tab-indented line and gets no
		// trailing comma, so the list reads "a, b, ..., i, j" with j starting the next line.
		for (int i = 0; it.hasNext(); i++) {
		    newLine = (i % 10 == 0);
		    if (newLine) {
		    	buf.append(System.getProperty("line.separator")).append("\t");
		    }
            buf.append(it.next());
            if (!newLine) {
            	buf.append(", ");
            }
		}
		// The closing brace goes on its own line only when the last charset printed did not itself
		// start a line.
		if (!newLine) {
			buf.append(System.getProperty("line.separator"));
		}
		buf.append(" }");
		logs.debug("getTemplateContents", buf.toString());
	}

	/**
	 * Save the servlet context since it is needed to get resources
	 */
	private static ServletContext context = null;
	public static void setServletContext(ServletContext servletContext) {
		context = servletContext;
	}

	/**
	 * Get the singleton object
	 * @return the one and only XMLFormatter
	 */
	public static XMLFormatter getInstance() {
		return selfReference;
	}

	/**
	 * Fetch the raw template content, perform the inserts, then return 
	 * a string representation of the now formatted xml code.
	 * @param templateName
	 * @param inserts
	 * @return the formatted xml code in the form of a string
	 * @throws Exception
	 */
	public String getFormattedXML(String templateName, Hashtable<String, String> inserts) throws Exception {
        StringBuffer formatted = getTemplateContents(templateName);
        formatted = replaceInserts(formatted, inserts);
        return formatted.toString();
	}

	/**
	 * Return a buffer with the contents of the file with the given name from xml directory
	 * @param templateName
	 * @return contents of the requested file contained in a StringBuffer
	 */
	private StringBuffer getTemplateContents(String templateName) throws Exception {
		StringBuffer contents = null;
		// The lookup is locked, but the file is read outside the lock, so two callers may load the
		// same template at once.
		synchronized (loadedTemplates) {
			contents = loadedTemplates.get(templateName);
		}

		if (contents == null) {
	    	String resourceName = "/xml/" + templateName;
	    	logs.info("getTemplateContents", "Attempting to open resource: " + resourceName);
	        // setServletContext must have been called before the first request for a template that
	        // is not yet cached.
	        InputStream is = context.getResourceAsStream(resourceName);
	        if (is == null) {
	        	logs.info("getTemplateContents", "Could not open resource: " + resourceName);
	        	// A missing template yields this text instead of an exception and is not cached,
	        	// so a later call tries the resource again.
	        	return new StringBuffer("ERROR - Requested template does not exist!");
	        }

	        /* Specifically setting the charSet to UTF-8. */
	        BufferedReader inStream = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	        contents = new StringBuffer();
	        String line;
        	// readLine drops line terminators and each line gets "\n", so CRLF files come out with
        	// "\n" only and a file without a final newline gains one.
        	while ((line = inStream.readLine()) != null) {
        		contents.append(line);
        		contents.append("\n");
        	}

        	synchronized (loadedTemplates) {
		        // The first loader to finish keeps its buffer in the cache; a later loader of the
		        // same name returns its own copy.
		        if (null == loadedTemplates.get(templateName)) {
		        	loadedTemplates.put(templateName, contents);
		        }
        	}
		}

		return contents;
	}

	/**
	 * This will do a case sensitive search for the tags and replace them with input values
	 * @param templateContent
	 * @param inserts
	 * @return the content with all inserts replaced, or the original content if there are no inserts
	 */
	public StringBuffer replaceInserts(StringBuffer templateContent, Hashtable<String, String> inserts) {

		if ((null != inserts) && (inserts.size() > 0)) {
			// Inserts are applied to a copy so the cached template buffer is never changed. With
			// no inserts, the cached buffer itself is returned, and callers must not modify it.
			StringBuffer template = new StringBuffer(templateContent.toString());
			// Hashtable key order is unspecified, so whether a tag that appears inside another
			// insert's value also gets replaced depends on that order.
			Enumeration<String> keys = inserts.keys();
			String insertName = null;
			String insertValue = null;
			int index = 0;
			while (keys.hasMoreElements()) {
				insertName = keys.nextElement();
				insertValue = inserts.get(insertName);
				index = 0;
				while ((index = template.toString().indexOf(insertName, index)) >= 0) {
					template.replace(index, index + insertName.length(), insertValue);
					index += insertValue.length();
				}
			}
			return template;
		} else {
			return templateContent;
		}
	}

	/**
	 * Prints each charset entry as "name=charset", separated by commas.
	 */
	public static void main(String[] args) {
		SortedMap<String,Charset> availCharsets = Charset.availableCharsets();
		Iterator<Map.Entry<String,Charset> > it = availCharsets.entrySet().iterator();
		StringBuffer buf = new StringBuffer("Available charSets = { ");
		for (int i = 0; it.hasNext(); i++) {
            if (i != 0) {
            	buf.append(", ");
            }
            buf.append(it.next());
		}
		buf.append(" }");
		System.out.println(buf.toString());
	}
}
