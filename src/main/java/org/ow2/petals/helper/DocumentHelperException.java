/*
 * Checked exception thrown by DocumentHelper when a single element with non-empty text cannot be
 * read.
 */
package org.ow2.petals.helper;

public class DocumentHelperException extends Exception {

    private static final long serialVersionUID = 8553245500322845575L;

    public DocumentHelperException(String message) {
        super(message);
    }

}
