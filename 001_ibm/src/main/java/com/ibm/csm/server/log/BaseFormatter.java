package com.ibm.csm.server.log;

import com.ibm.log.Formatter;
import com.ibm.log.LogEvent;
import com.ibm.log.util.MessageCatalog;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Base formatter class for message formatting.
 */
public class BaseFormatter extends Formatter {
    private static final long serialVersionUID = 1L;

    /**
     * Static, so the key-to-catalog cache and the catalog list are shared by all formatter
     * instances.
     */
    private static transient HashMap<String, MessageCatalog> catMap = new HashMap<String, MessageCatalog>();
    private static transient MessageCatalog[] cats = null;

    /**
     * Initializes this formatter with a list of message catalogs.
     */
    public BaseFormatter() {
        // The lock on the shared map lets only one instance build the catalog array.
        synchronized (catMap) {
            if (cats == null) {
                // Order matters. When a key exists in several catalogs, the earlier catalog wins,
                // and cats[0] is the fallback for keys found in none.
                cats = new MessageCatalog[]{getMessageCatalog("RMMessages"), getMessageCatalog("ECMessage"), getMessageCatalog("HWMessages")};
            }
        }
    }

    // catalog used to format text based messages
    private transient MessageCatalog textCat = new MessageCatalog((ResourceBundle)null);

    /**
     * Retrieves the message associated with the given log event.
     *
     * Messages can be either static text or message keys.
     *
     * If the message is a string, it is formatted using the core text catalog.
     *
     * Otherwise, the message is a message key, so for message keys the appropriate
     * component catalog is searched.
     *
     * @param event The log event object.
     * @return the formatted log message string.
     */
    public String getMessage(LogEvent event) {

        StringBuffer bfr = new StringBuffer(256);
        String text = event.getText();
        Object[] inserts = event.getInserts();

        // Text takes precedence over a message key. An event with neither yields an empty string.
        if (text != null) {
            // if we have a string message, just format it with the
            // "identity" message catalog.
            bfr.append(textCat.formatMessage(text, inserts));
        } else {
            String key = event.getMessageKey();

            if (key != null) {
                MessageCatalog cat = findCatalog(key);
                bfr.append(cat.getMessage(key, inserts));
            }
        }

        return bfr.toString();
    }

    /**
     * Finds the appropriate catalog for  message.
     *
     * The first catalog in the catalog array will always be core module messages.
     * Other catalogs are assumed to be component specific.
     *
     * @param messageKey The message key.
     * @return The message catalog associated with the message.
     */
    private MessageCatalog findCatalog(String messageKey) {

        // first see if we've cached the association
        MessageCatalog cat;
        synchronized (catMap) {
            cat = catMap.get(messageKey);
        }

        // Only keys that were found are cached, so unknown keys are searched again on every call.
        if (cat == null) {
            // not cached yet, search for it the hard way
            for (MessageCatalog c : cats) {
                if (c.getUnformattedMessage(messageKey) != null) {
                    cat = c;
                    synchronized (catMap) {
                        catMap.put(messageKey, cat);
                    }
                    break;
                }
            }
        }

        // Unknown keys fall back to the first catalog instead of returning null.
        if (cat == null) {
            // don't know what to do with this key
            cat = cats[0];
        }

        return cat;
    }
}
