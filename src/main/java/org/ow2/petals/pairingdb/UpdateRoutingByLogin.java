/*
 * Reassigns a customer, identified by login, to a platform given by name, and answers with an
 * empty acknowledgement. The login and pfsName are read from the incoming XML payload, and the
 * name is resolved to a numeric id through the shared PairingDbAccess. Only then is the routing
 * for the login updated, and a bro:empty element becomes the out message. Every path that does not
 * reach the update, and every parsing, messaging, component or database exception, logs at INFO
 * and sets the UnableToUpdatePairingDB fault.
 */
package org.ow2.petals.pairingdb;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.ow2.petals.helper.ExceptionHelper;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.pairingdb.database.PairingDbAccess;
import org.ow2.petals.pairingdb.database.dbcp.SystemException;
import org.w3c.dom.Document;

/**
 * Operation UpdateRoutingByLogin
 */
public class UpdateRoutingByLogin extends AbstractPairingDBOperation {

    /**
     * Constructor.
     *
     * @param db the {@link PairingDbAccess}.
     * @param logger the {@link Logger}.
     */
    public UpdateRoutingByLogin(final PairingDbAccess db, final Logger logger) {
        super(db, logger);
    }

    /**
     * Process the exchange.
     *
     * @param exchange the {@link Exchange}.
     */
    @Override
    public void process(final Exchange exchange) {
        Document in = null;
        Document out = null;
        // InOnly exchanges cannot carry the acknowledgement, so they are faulted without reading
        // the payload or touching the database.
        if (!exchange.isInOnlyPattern()) {
            try {
                in = UtilFactory.getSourceUtil().createDocument(exchange.getInMessage().getContent());
                // Both fields are looked up with the empty namespace argument, while the reply
                // element is created in the bro namespace.
                final String login = DocumentHelper.getNodeTextContent(in, "", "login");
                final String pfsName = DocumentHelper.getNodeTextContent(in, "", "pfsName");
                // Both values must be present and non-empty; if either is null or empty, the else
                // branch faults before any database call.
                if (login != null && !login.isEmpty() && pfsName != null && !pfsName.isEmpty()) {
                    // The name must resolve first because updateRoutingByLogin takes the numeric
                    // id; a null id skips the update and faults.
                    final Integer pfsId = getDb().selectPfsIdByName(pfsName);
                    if (pfsId != null) {
                        // The method returns nothing, so the acknowledgement below is sent
                        // whenever this call returns without SystemException.
                        getDb().updateRoutingByLogin(login, pfsId);
                        // The reply has nothing beyond its root element; it only signals that the
                        // update call returned.
                        out = DocumentHelper.create("bro:empty", "http://broker.example/ros/services/newbrokerTSE/v1");
                        exchange.getOutMessage().setContent(UtilFactory.getSourceUtil().createStreamSource(out));
                    } else {
                        if (getLogger().isLoggable(Level.INFO)) {
                            getLogger().info("Unable to find the platform id for the platform name " + pfsName);
                        }
                        FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                                "http://exception.services.ros.broker.example", this.getLogger());
                    }
                } else {
                    if (getLogger().isLoggable(Level.INFO)) {
                        getLogger().info(
                                "Unable to find the platform id to process the operation "
                                        + exchange.getOperationName());
                    }
                    FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                            "http://exception.services.ros.broker.example", this.getLogger());
                }
            } catch (final DocumentHelperException e) {
                // The four catch blocks differ only in the caught type. A failure raised after
                // updateRoutingByLogin has returned, such as while setting the out message, still
                // ends here as a fault, even though the update call has already completed.
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger().info(
                            "An exception occurs into the service UpdateRoutingByLogin: " + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (PEtALSCDKException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger().info(
                            "An exception occurs into the service UpdateRoutingByLogin: " + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (final SystemException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger().info(
                            "An exception occurs into the service UpdateRoutingByLogin: " + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (final MessagingException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger().info(
                            "An exception occurs into the service UpdateRoutingByLogin: " + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                        "http://exception.services.ros.broker.example", this.getLogger());
            }
        } else {
            // Reached only for InOnly exchanges; the fault is set without any response content.
            if (getLogger().isLoggable(Level.INFO)) {
                getLogger().info("We're unable to set a response into the exchange because it uses the InOnly MEP");
            }
            FaultHelper.setFaultIntoTheExchange(exchange, "UnableToUpdatePairingDB",
                    "http://exception.services.ros.broker.example", this.getLogger());
        }
    }
}
