package org.ow2.petals.pairingdb.database.dbcp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This exception contains all the nested exception of the component.
 */
public class SystemException extends Exception {

    /**
     * Generated Uid.
     */
    private static final long serialVersionUID = 631361043571911021L;

    /**
     * Nested exception.
     */
    private Throwable nested = null;

    /**
     * Constructor of the SystemException class.
     * 
     * @param exception
     *            Nested exception which thrown the SE.
     */
    public SystemException(final Throwable exception) {
        // Only the nested message is copied, so the message is null when the nested exception has
        // none. A null argument throws a NullPointerException.
        super(exception.getMessage());
        // The nested exception is kept in this field, not passed as the cause, so getCause()
        // returns null. Its stack trace is reachable only through getNested.
        this.nested = exception;
    }

    /**
     * Constructor of the SystemException class.
     * 
     * @param error
     *            Error.
     */
    public SystemException(final String error) {
        // No nested exception is recorded here, so getNested returns null.
        super(error);
    }

    /**
     * Gets the stack trace of the nested exception.
     * 
     * @return Stack trace of the nested exception, or null if there is none.
     */
    public final String getNested() {
        String string = null;
        if (this.nested != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            this.nested.printStackTrace(pw);
            string = "ROSE has generated an unexpected error:\n" + sw.toString();
        }
        return string;
    }

}
