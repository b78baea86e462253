package org.ow2.petals.helper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessagingException;
import javax.xml.transform.Source;

import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.w3c.dom.Document;

/**
 * Builds JBI faults from DOM content. A fault is only created for exchanges that use the InOut
 * MEP.
 */
public final class FaultHelper {

    /**
     * Create a fault from the content of the document passed in parameter. This content will be used as fault content. The fault is not
     * set into the exchange.
     * 
     * @param exchange
     *            the exchange where to create the fault. The exchange must use the InOut MEP
     * @param document
     *            that will be set as content of the fault
     * @return the fault
     * @throws FaultHelperException
     *             if the MEP of the exchange is not the InOut or if the fault can't be created or set into the fault
     */
    public static Fault createFault(final Exchange exchange, final Document document) throws FaultHelperException {
        // This check runs first, so nothing is created on an exchange that is not InOut.
        if (!exchange.isInOutPattern()) {
            throw new FaultHelperException(
                    "An error occurs during the treatment of an exchange, and we're unable to set a fault into it because it doesn't use the InOut MEP");
        }

        Fault fault = null;
        try {
            // The fault is created from the exchange but not attached to it. Callers attach it
            // with setFault.
            fault = exchange.createFault();
            // The DOM document is turned into a stream Source, because that is the form the fault
            // content is set from.
            final Source content = UtilFactory.getSourceUtil().createStreamSource(document);
            fault.setContent(content);
        } catch (MessagingException e) {
            throw new FaultHelperException(
                    "An error occurs during the treatment of an exchange, and we're unable to return a fault: " + e.getMessage());
        } catch (PEtALSCDKException e) {
            throw new FaultHelperException(
                    "An error occurs during the treatment of an exchange, and we're unable to return a fault: " + e.getMessage());
        }

        return fault;
    }

    /**
     * Create a fault with a single child node as content. This content is generated from the node name and node namespace. The fault is
     * not set into the exchange.
     * 
     * @param exchange
     *            the exchange where to create the fault. The exchange must use the InOut MEP
     * @param nodeName
     *            the name of the node
     * @param nodeNamespace
     *            the namespace URI of the node
     * @return the fault
     * @throws FaultHelperException
     *             if the MEP of the exchange is not the InOut or if the fault can't be created or set into the fault
     */
    public static Fault createFault(final Exchange exchange, final String nodeName, final String nodeNamespace)
            throws FaultHelperException {
        Fault fault = null;
        // Checking here means no document is built for an exchange that cannot carry a fault. The
        // same check runs again inside createFault(exchange, document).
        if (exchange.isInOutPattern()) {
            final Document document = DocumentHelper.create(nodeName, nodeNamespace);

            fault = createFault(exchange, document);
        } else {
            throw new FaultHelperException(
                    "An error occurs during the treatment of an exchange, and we're unable to set a fault into it because it doesn't use the InOut MEP");
        }

        return fault;
    }

    /**
     * Set the content as fault into the exchange. The exchange must use the InOut MEP. If an error occurs, a message error is logged.
     * 
     * @param exchange
     *            the exchange where to create the fault. The exchange must use the InOut MEP
     * @param document
     *            that will be set as content of the fault
     * @param logger
     *            the logger to use if an error occurs
     */
    public static void setFaultIntoTheExchange(final Exchange exchange, final Document document, final Logger logger) {
        try {
            // Both failures are only logged and never rethrown. The caller cannot tell from the
            // return whether the fault was set.
            exchange.setFault(createFault(exchange, document));
        } catch (FaultHelperException e) {
            // Failures are logged at INFO. A logger threshold above INFO hides them completely.
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e));
            }
        } catch (MessagingException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e));
            }
        }
    }

    /**
     * Create a fault with a single child node as content. This content is generated from the node name and node namespace. The fault is
     * set into the exchange. If an error occurs, a message is logged.
     * 
     * @param exchange
     *            the exchange where to create the fault. The exchange must use the InOut MEP
     * @param nodeName
     *            the name of the node
     * @param nodeNamespace
     *            the namespace URI of the node
     * @param logger
     *            the logger to use if an error occurs
     */
    public static void setFaultIntoTheExchange(final Exchange exchange, final String nodeName, final String nodeNamespace,
            final Logger logger) {
        try {
            // Behaves like the document variant: failures are only logged at INFO and never
            // rethrown.
            exchange.setFault(createFault(exchange, nodeName, nodeNamespace));
        } catch (FaultHelperException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e));
            }
        } catch (MessagingException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e));
            }
        }
    }

    /**
     * Throwing here also blocks creating an instance through reflection.
     */
    private FaultHelper() {
        // private constructor for helper
        throw new UnsupportedOperationException();
    }

}
