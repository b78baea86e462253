/*
 * Answers a request-response exchange with every routing entry stored for a phone number. The
 * number is read from the incoming XML payload under the bro namespace and passed to the shared
 * PairingDbAccess from the parent class. Each Routing returned is turned into its own DOM document
 * and grafted under a bro:routingList root, which becomes the out message. Every path that
 * produces no reply logs at INFO and sets the same UnknownCustomerIdentifierException fault
 * instead: an InOnly exchange, an absent or empty number, no matching routing, or a parsing,
 * messaging, component or database exception.
 */
package org.ow2.petals.pairingdb;

import java.util.List;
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
import org.ow2.petals.pairingdb.database.bean.Routing;
import org.ow2.petals.pairingdb.database.dbcp.SystemException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Operation SelectRoutingByPhoneNumber
 */
public class SelectRoutingByPhoneNumber extends AbstractPairingDBOperation {

    /**
     * Constructor.
     *
     * @param db the {@link PairingDbAccess}.
     * @param logger the {@link Logger}.
     */
    public SelectRoutingByPhoneNumber(final PairingDbAccess db, final Logger logger) {
        super(db, logger);
    }

    /**
     * Process the exchange.
     *
     * @param exchange the {@link Exchange}.
     */
    @Override
    public void process(Exchange exchange) {
        Document in = null;
        Document out = null;
        String phoneNumber = null;
        // An InOnly exchange has no out message to carry the list, so the lookup is skipped and
        // the final else branch faults the exchange.
        if (!exchange.isInOnlyPattern()) {
            try {
                in = UtilFactory.getSourceUtil().createDocument(exchange.getInMessage().getContent());
                // The lookup is namespace-qualified, so a phoneNumber element outside the bro
                // namespace is not treated as the number.
                phoneNumber = DocumentHelper.getNodeTextContent(in, "http://broker.example/ros/services/newbrokerTSE/v1", "phoneNumber");
                // Null and empty both count as absent, so an empty phoneNumber element never
                // reaches the database.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    final List<Routing> list = getDb().selectRoutingListByPhoneNumber(phoneNumber);
                    // A null list and an empty list are treated alike: both lead to the fault
                    // branch.
                    if (list != null && !list.isEmpty()) {
                        out = DocumentHelper.create("bro:routingList", "http://broker.example/ros/services/newbrokerTSE/v1");
                        final Element root = out.getDocumentElement();
                        for (final Routing routing : list) {
                            final Element elt = routing.toDocument().getDocumentElement();
                            if (elt != null) {
                                // The element is owned by another document, and DOM rejects
                                // appending a node from a different document, so it is adopted
                                // into out first.
                                root.appendChild(out.adoptNode(elt));
                            }
                        }
                        // Set only after the loop; for two matches the reply is one routingList
                        // holding two routing children, in the order the list returned them.
                        exchange.getOutMessage().setContent(UtilFactory.getSourceUtil().createStreamSource(out));
                    } else {
                        // The isLoggable guard keeps the message string from being built when INFO
                        // is off.
                        if (getLogger().isLoggable(Level.INFO)) {
                            getLogger().info("Unable to find the routing for the phone number " + phoneNumber);
                        }
                        FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                                "http://exception.services.ros.broker.example", this.getLogger());
                    }
                } else {
                    if (getLogger().isLoggable(Level.INFO)) {
                        getLogger().info(
                                "Unable to find the phone number to process the operation "
                                        + exchange.getOperationName());
                    }
                    FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                            "http://exception.services.ros.broker.example", this.getLogger());
                }
            } catch (final DocumentHelperException e) {
                // The four catch blocks differ only in the caught type, and each sets the same
                // fault as the not-found branches above.
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger()
                            .info("An exception occurs into the service SelectRoutingByPhoneNumber: "
                                    + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (final MessagingException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger()
                            .info("An exception occurs into the service SelectRoutingByPhoneNumber: "
                                    + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (PEtALSCDKException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger()
                            .info("An exception occurs into the service SelectRoutingByPhoneNumber: "
                                    + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                        "http://exception.services.ros.broker.example", this.getLogger());
            } catch (final SystemException e) {
                if (getLogger().isLoggable(Level.INFO)) {
                    getLogger()
                            .info("An exception occurs into the service SelectRoutingByPhoneNumber: "
                                    + ExceptionHelper.getMessage(e));
                }
                FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                        "http://exception.services.ros.broker.example", this.getLogger());
            }
        } else {
            // Reached only for the InOnly pattern; a fault is still set on the exchange.
            if (getLogger().isLoggable(Level.INFO)) {
                getLogger().info("We're unable to set a response into the exchange because it uses the InOnly MEP");
            }
            FaultHelper.setFaultIntoTheExchange(exchange, "UnknownCustomerIdentifierException",
                    "http://exception.services.ros.broker.example", this.getLogger());
        }
    }
}
