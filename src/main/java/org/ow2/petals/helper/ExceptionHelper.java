/*
 * Picks a non-empty message to report for an exception, trying several fallbacks in order.
 */
package org.ow2.petals.helper;

import org.ow2.petals.pairingdb.database.dbcp.SystemException;

public class ExceptionHelper {

    public static String getMessage(final Exception ex) {
        String message = ex.getMessage();

        // A SystemException with no message is tried for its nested text; after that, only the
        // direct cause's message is tried, not deeper causes.
        if ((message == null || message.isEmpty()) && ex instanceof SystemException) {
            message = ((SystemException) ex).getNested();
        }

        if (message == null || message.isEmpty()) {
            Throwable cause = ex.getCause();

            if (cause != null) {
                message = cause.getMessage();
            }
        }

        // This last fallback means the result is never null or empty.
        if (message == null || message.isEmpty()) {
            message = "the exception doesn't contains a message oe a nested message or a cause message";
        }

        return message;
    }

}
