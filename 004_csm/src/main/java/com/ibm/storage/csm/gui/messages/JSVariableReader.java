package com.ibm.storage.csm.gui.messages;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.JSFileLocator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*********************************************************
 *
 * The JSVariableReader class allows Java code to read the value of variables 
 * from a JavaScript file. The JavaScript file is assumed 
 * to have declarations of variables of the form 
 * var ERROR_COLOR = "#FF0000";
 * 
 * 
 ********************************************************/

public class JSVariableReader {
	private static final String CLASS_NAME = "JSVariableReader";
	private static Logger logger = LoggerFactory.getLogger("ServletLogger",JSVariableReader.class);
	
	/*
	 * Cache of variable values. Every variable read from a file is stored under a key
	 * built from the locale, the file name and the variable name, so the file is only
	 * read until the requested variable is found and later lookups come from the cache.
	 */
	private static Hashtable<String, String> cachedResources = new Hashtable<String, String>();
	
	//use this directory if the web container won't tell us the real path of the web contents.
	private static String webContentDir = ".";
	
	/**
	 * Read only when setWebContentDir runs, so changing it later does not alter a directory
	 * already stored.
	 */
	public static String FILE_SEPARATOR = "/";
	
	/**
	 * Get the value of a variable, given the filename, the variable name,
	 * the locale of the user, and the value of the variable to use if the variable
	 * is not found in the file  
	 * @param fileDir the folder containing the file relative to BASE_REAL_DIR
	 * @param filename the file containing the variable to be looked up
	 * @param variable the name of the variable to be looked up
	 * @param locale the locale of the desired language
	 * @param defaultValue the default value if the variable can't be found in the file
	 * @param useLocalizedPath whether or not to use a locale-based path
	 * 
	 * @return String the value of the variable in the file or the default value
	 */
	public static String getVariableFromFile(String fileDir,
			                                 String filename,
			                                 String variable,
			                                 Locale locale,
			                                 String defaultValue,
			                                 boolean useLocalizedPath) {
		String METHOD_NAME="getVariableFromFile";

		// Example key: display name "English (United States)", file "colors.js" and variable
		// "ERROR_COLOR" give "English (United States):colors.js:ERROR_COLOR". fileDir and
		// useLocalizedPath are not part of the key, so calls that differ only in them share cached
		// values.
		String hashKeyFile = locale.getDisplayName() + ":" + filename + ":";
		String hashKey = hashKeyFile + variable;
		
		// defaultValue must not be null: Hashtable rejects null values, so the put calls below
		// would throw NullPointerException.
		Object cachedValue = cachedResources.get(hashKey);
		// A cached default is returned even when a later call passes a different default, and the
		// file is not read again.
		if (cachedValue != null) {
			return (String) cachedValue;
		}
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			if (useLocalizedPath) {
				is = JSFileLocator.getResourceStream(fileDir, filename, locale);
			} else {
				is = JSFileLocator.getNonLocalizedResourceStream(fileDir, filename, locale);
			}
			if (is==null) {
				logger.error("JSVariableReader.getVariableFromFile",
						     "File not found: " + fileDir + " " + filename + " " + locale);
				cachedResources.put(hashKey, defaultValue);
				return defaultValue;
			}
			// The file is always decoded as UTF-8.
			isr = new InputStreamReader(is, "UTF-8");
			reader = new BufferedReader(isr);
			String line = reader.readLine();
			boolean inComment = false;
			while (line != null) {
				if (inComment && line.indexOf("*/")>=0) {
					inComment= false;
					line = line.substring(line.indexOf("*/") + 2);
				} else if (inComment) {
					line = "";
				}
				int commentStart = line.indexOf("//");
				while (commentStart >= 0 && line.substring(0, commentStart).replaceAll("[^\"]", "").length() % 2 != 0) {
					commentStart = line.indexOf("//", commentStart + 2);
				}
				if (commentStart >=0) {
					line = line.substring(0, commentStart);
				} else if (line.indexOf("/*")>=0) {
					int commentEnd = line.indexOf("*/", line.indexOf("/*") + 2);
					if (commentEnd >= 0) {
						line = line.substring(0, line.indexOf("/*")) + line.substring(commentEnd + 2);
					} else {
						line = line.substring(0, line.indexOf("/*"));
						inComment = true;
					}
				}
				line = line.trim();
				if (line.length() > 0){
					// Extract the "variable"
					String regex = "var[ \t]*([A-Za-z0-9_]*)[ \t]*=[ \t]*\"(.*)\"[ \t]*;??"; 
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(line.subSequence(0, line.length()));
					if (m.matches()){
						String key = m.group(1);
						String value = m.group(2);
						// Only declarations before the requested one get cached, because reading
						// stops on a match. A variable further down causes a new read from the
						// top.
						cachedResources.put(hashKeyFile+key, value);
						// If a variable is declared more than once, the first declaration is
						// returned.
						if (key.equals(variable)) {
							return value;
						}
					} 
					else {
						logger.info("JSVariableReader.getVariableFromFile()",
								"Failed line:" + line);
					}
				}
				line = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			logger.error("JSVariableReader", METHOD_NAME, e);
			cachedResources.put(hashKey, defaultValue);
			return defaultValue;
		} catch (IOException e) {
			logger.error("JSVariableReader", METHOD_NAME, e);
			cachedResources.put(hashKey, defaultValue);
			return defaultValue;
		} finally {
			//Close all streams, first reader, then isr, and then is
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					logger.error("JSVariableReader", METHOD_NAME, ioe);
				}
			}			
			if (isr!=null) {
				try {
					isr.close();
				} catch (IOException ioe) {
					logger.error("JSVariableReader", METHOD_NAME, ioe);
				}			
			}
			if (is!=null) {
				try {
					is.close();
				} catch (IOException ioe) {
					logger.error("JSVariableReader", METHOD_NAME, ioe);
				}
			}
		}
		// Reached only after the whole file was read without finding the variable.
		logger.error("JSVariableReader.getVariableFromFile()","Variable " + variable +"not found");
		cachedResources.put(hashKey, defaultValue);
		return defaultValue;
	}
	
	/**
	 * Get the value of a variable, given the filename, the variable name,
	 * the ClientProcessor, and the value of the variable to use if the variable
	 * is not found in the file  
	 * @param fileDir the folder containing the file relative to BASE_REAL_DIR
	 * @param filename the file containing the variable to be looked up
	 * @param variable the name of the variable to be looked up
	 * @param defaultValue the default value if the variable can't be found in the file
	 * @param client the ClientProcessor
	 * @param useLocalizedPath whether or not to use a locale-based path
	 * 
	 * @return String the value of the variable in the file or the default value
	 */
	public static String getVariableFromFile(String fileDir,
			                                 String filename,
			                                 String variable,
			                                 ClientProcessor client,
			                                 String defaultValue,
			                                 boolean useLocalizedPath) {

		// client must be non-null; only its locale is used.
		return getVariableFromFile(fileDir, filename, variable, client.getLocale(), defaultValue, useLocalizedPath);
		
	}
	
	/**
	 * Replaces JavaScript unicode escapes (\\uXXXX) with HTML numeric character references.
	 * @param jsString the string containing JavaScript unicode escapes
	 * @return the string with the escapes replaced
	 */
	public static String getHTMLUnicodeFromJsString(String jsString) {
		String regex = "\\\\u[0-9a-fA-F]{1,4}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(jsString);
		boolean found = m.find();
		
		//Need a separate method of injecting into string builder
		//That method requires a StringBuffer
		StringBuffer sb = new StringBuffer("");
		
		while(found && (m.group(0).length() >= 2)) {
			try {
				int charCode = Integer.parseInt(m.group(0).substring(2, m.group(0).length()), 16);
				// The replacement holds only "&#", digits and ";", never $ or \, so
				// appendReplacement needs no quoting.
				m.appendReplacement(sb, "&#"+Integer.toString(charCode, 10)+";");
				found=m.find();
			} catch(NumberFormatException nfe) {
				logger.info("getHTMLUnicodeFromJsString", nfe.toString() + ", Problem String = " + jsString);
				break;
			}
		}
		// Copies the text after the last match; with no match the input comes back unchanged.
		m.appendTail(sb);
		jsString = sb.toString();
		return jsString;
	}

	/**
	 * Get the value of a variable, given the filename, the variable name,
	 * the locale of the user, and the value of the variable to use if the variable
	 * is not found in the file  
	 * @param filename the file containing the variable to be looked up
	 * @param variable the name of the variable to be looked up
	 * @param locale the locale of the desired language
	 * @param defaultValue the default value if the variable can't be found in the file
	 * 
	 * @return String the value of the variable in the file or the default value
	 */
	public static String getVariableFromFile(String filename,
                                             String variable,
                                             Locale locale,
                                             String defaultValue) {
		
		return getVariableFromFile(JSFileLocator.BASE_REAL_DIR, filename, variable, locale, defaultValue, true);
	}
	
	/**
	 * realPath must be non-null. The value "web" is stored as "web/", while "web/" is kept as is.
	 */
	public static void setWebContentDir(String realPath) {
		webContentDir = realPath;
		if (!webContentDir.endsWith(FILE_SEPARATOR))
			webContentDir += FILE_SEPARATOR;
	}
	
	public static String getWebContentDir() {
		return webContentDir;
	}
}
