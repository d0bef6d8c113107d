/*
 * Exception raised when a source and target have different capacities. Its message shows each
 * element's ID, capacity and capacity type, and getMessageKey supplies a fixed key for the error.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

public class SizeMismatchException extends CompatibilityException {

    private static final long serialVersionUID = 1L;

    public SizeMismatchException(Element source, Element target) {
        super (
                "The capacity of " +
                toCapacityString(source) +
                " does not match the capacity of " +
                toCapacityString(target) +
                ".",
                source,
                target);
    }

    /**
     * Example: an element with ID "V1", capacity 10 and capacity type "T" gives "V1 (10 T)".
     */
    private static String toCapacityString(Element element) {
        return element.getElementID() +
                " (" +
                element.getCapacity() +
                " " +
                element.getCapacityType() +
                ")";
    }

    /**
     * Returns the same key for every instance, whatever the two elements are.
     */
    public String getMessageKey() {
        return "IWNR5202E";
    }
}
