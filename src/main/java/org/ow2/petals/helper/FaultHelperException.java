/*
 * Checked exception thrown by FaultHelper when an exchange is not InOut or its fault cannot be
 * built.
 */
package org.ow2.petals.helper;

public class FaultHelperException extends Exception {

    private static final long serialVersionUID = 8553245500322845575L;

    public FaultHelperException(String message) {
        super(message);
    }

}
