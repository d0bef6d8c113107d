package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates a log file
 */
public class LogFile {
    /**
     * Splits leading non-digits, then digits, a dot and the rest. "trace12.log" gives name
     * "trace", number 12, extension "log". "trace.log" gives number 0. "a1.b.c" gives extension
     * "b.c", because the last group is greedy.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(\\D*)(\\d*)\\.((.*))");
    private static final int NAME_GROUP = 1;
    private static final int NUMBER_GROUP = 2;
    private static final int EXTENSION_GROUP = 3;
  
    private long number = 0;
    private String name = "";
    private String extension = "";
    private String filename = "";

    /**
     * Create an instance that encapsulates a filename
     * 
     * @param fileName filename 
     */
    public LogFile(String fileName) {
        findParts(fileName);
    }
    
    /**
     * Create an instance that encapsulates a filename of a file represented by a <code>File</code>.
     * 
     * @param file the file to encapsulate 
     */
    public LogFile(File file) {
        this(file.getName());
    }

    private void findParts(String filename) {
        try {
            Matcher m = FILENAME_PATTERN.matcher(filename);
            // With no dot there is no match, and group() throws. The exception is caught below,
            // and the fields keep their defaults, including an empty filename.
            m.find();

            name = m.group(NAME_GROUP);
            String numStr = m.group(NUMBER_GROUP);
            if ("".equals(numStr)) { 
                number = 0 ; 
            } else {
                // Digits too large for a long throw here. Name is already set, but extension and
                // filename stay empty.
                number = Long.parseLong(m.group(NUMBER_GROUP));
            }

            extension = m.group(EXTENSION_GROUP);
            this.filename = filename;
        } catch (Throwable t) {
            RMLog.log.exception(this, "findPairs - filename is :" + filename, t);
        }
    }
    
    /**
     * 
     * @return the file's name without the number or the extension
     */
    public String getName() {
        return name;
    }
    
    /**
     * 
     * @return the file's number that could be inside the filename - default of 0 means no number was used by the file.
     */
    public long getNumber() {
        return number;
    }

    /**
     * 
     * @return the file's extension - will be empty if no extension was used.
     */
    public String getExtension() {
        return extension;
    }
    
    /**
     * 
     * @return the filename
     */
    public String getFileName() {
        return filename;
    }
}
