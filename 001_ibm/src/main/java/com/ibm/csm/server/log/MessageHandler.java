/*
 * Writes MessageLogger events to a rolling file whose name, directory, file count and size come
 * from the CSM configuration. Each event is formatted as the current user's name in brackets, then
 * the message text and any stack trace.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.log.LogEvent;

/**
 * This class acts as a FileHandler for analyzing messages provided to the MessageLogger class
 *
 */
public class MessageHandler extends BaseFileHandler {
    public MessageHandler() {
        this.fileName = CSMConfiguration.get("message.file", "csmMessage.log");
        this.fileDir = CSMConfiguration.get("message.fileDir", "logs/CSM");
        this.maxFiles = CSMConfiguration.get("message.file.maxFiles", 5);
        this.maxFileSize = CSMConfiguration.get("message.file.maxFileSize", 1024);
        this.formatter = new MessageLogFormatter();
        // Runs after the name, directory, limits and formatter are assigned; moved earlier, it
        // would run before they are set.
        setup();
        
    }
    
    private static class MessageLogFormatter extends DefaultFormat {
        private static final long serialVersionUID = 1L;

        @Override
        public String format(LogEvent event) {
            StringBuffer bfr = new StringBuffer(256);
            String message = getMessage(event);
            String stackTrace = event.getStackTrace();

            CSMPrincipal currentUser = null;
            // Any Throwable from the user lookup is swallowed so the message is still written,
            // tagged [UNKNOWN].
            try {
                currentUser = CSMAccessController.getCurrentUser();
            } catch (Throwable e) {
                //The principal cannot be obtained. Continue with processing 
            }
            
            if (currentUser != null) {
                bfr.append("[").append(currentUser.getName()).append("]  ");
            }
            else {
                bfr.append("[").append("UNKNOWN").append("]  ");
            }
            bfr.append(message);
            if (stackTrace != null) {
                bfr.append(event.getStackTrace());
            }
            
            return bfr.toString();
        }

    }
    
    
    
    
    
}
