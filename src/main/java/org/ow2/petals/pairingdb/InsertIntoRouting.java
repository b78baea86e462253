/*
 * Adds a customer to the routing for an in-out exchange. Login, platform name, last name, first
 * name and phone number are read from the input XML. The platform name is turned into a platform
 * id through the shared database, and the customer is inserted under that id. The lookup has to
 * come first because the insert takes the id, not the name, and success answers with an empty
 * bro:empty element. Every failure path logs at INFO and sets the same UnableToUpdatePairingDB
 * fault: an InOnly exchange, missing or unknown input, or each caught exception.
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
 * This operation inserts a customer into the routing
 * 
 * @param login
 * @param pfsName
 * @param lastName
 * @param firstName
 * @param phoneNumber
 */
public class InsertIntoRouting extends AbstractPairingDBOperation {

	public InsertIntoRouting(PairingDbAccess pDb, Logger logger) {
		super(pDb, logger);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.ow2.petals.listener.AbstractOperation#process(org.ow2.petals.component
	 * .framework.api.message.Exchange)
	 */
	@Override
	public void process(final Exchange exchange) {
		// implements the service
		Document doc = null;

		// An InOnly exchange has no out message to carry the reply, so it goes straight to the
		// fault branch at the end.
		if (!exchange.isInOnlyPattern()) {
			try {

				// we retrieve the input message
				doc = UtilFactory
						.getSourceUtil()
						.createDocument(exchange.getInMessage().getContent());

				// These lookups pass an empty namespace, whereas the sibling operations pass the
				// service namespace; only login and pfsName are checked afterwards, so lastName,
				// firstName and phoneNumber reach the insert exactly as read, possibly null.
				String login = DocumentHelper.getNodeTextContent(doc, "",
						"login");
				String pfsName = DocumentHelper.getNodeTextContent(doc, "",
						"pfsName");
				String lastName = DocumentHelper.getNodeTextContent(doc, "",
						"lastName");
				String firstName = DocumentHelper.getNodeTextContent(doc, "",
						"firstName");
				String phoneNumber = DocumentHelper.getNodeTextContent(doc, "",
						"phoneNumber");

				// Both required values must be present and non-empty; for example login "u1" with
				// pfsName "" is rejected here, before any database call.
				if (login != null && !login.isEmpty() && pfsName != null
						&& !pfsName.isEmpty()) {

					Integer pfsId = getDb().selectPfsIdByName(pfsName);

					if (pfsId != null) {
						// Insertion happens only after the name resolved to an id, so a null id
						// never reaches this call.
						getDb().insertCustomerIntoRouting(login, lastName,
								firstName, phoneNumber, pfsId);

						// we initialize a basic out message that contains an
						// empty body
						Document document = DocumentHelper
								.create(
										"bro:empty",
										"http://ros.example/services/newbrokerTSE/v1");
						// The reply carries no data: the empty element in the service namespace is
						// what tells the caller the insert went through.
						exchange.getOutMessage().setContent(
								UtilFactory.getSourceUtil()
										.createStreamSource(document));
					} else {
						// selectPfsIdByName returned null, which this code treats as no platform
						// carrying that name.
						if (getLogger().isLoggable(Level.INFO)) {
							getLogger().info(
									"Unable to find the platform id for the platform name "
											+ pfsName);
						}
						FaultHelper
								.setFaultIntoTheExchange(
										exchange,
										"UnableToUpdatePairingDB",
										"http://exception.services.ros.example",
										getLogger());
					}
				} else {
					// Reached when login or pfsName is null or empty.
					if (getLogger().isLoggable(Level.INFO)) {
						getLogger()
								.info("Unable to find the platform id to process the operation "
										+ exchange.getOperationName());
					}
					FaultHelper
							.setFaultIntoTheExchange(
									exchange,
									"UnableToUpdatePairingDB",
									"http://exception.services.ros.example",
									getLogger());
				}

			} catch (DocumentHelperException dhe) {
				// Each catch logs the exception's message and maps it to the same fault, so the
				// fault name alone does not tell a parsing, messaging or database error apart.
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service InsertIntoRouting: "
									+ ExceptionHelper.getMessage(dhe));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnableToUpdatePairingDB",
						"http://exception.services.ros.example", getLogger());

			} catch (PEtALSCDKException pcdke) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service InsertIntoRouting: "
									+ ExceptionHelper.getMessage(pcdke));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnableToUpdatePairingDB",
						"http://exception.services.ros.example", getLogger());

			} catch (SystemException se) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service InsertIntoRouting: "
									+ ExceptionHelper.getMessage(se));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnableToUpdatePairingDB",
						"http://exception.services.ros.example", getLogger());

			} catch (MessagingException me) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service InsertIntoRouting: "
									+ ExceptionHelper.getMessage(me));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnableToUpdatePairingDB",
						"http://exception.services.ros.example", getLogger());

			}

		} else {
			if (getLogger().isLoggable(Level.INFO)) {
				getLogger()
						.info("We're unable to set a response into the exchange because it uses the InOnly MEP");
			}
			FaultHelper.setFaultIntoTheExchange(exchange,
					"UnableToUpdatePairingDB",
					"http://exception.services.ros.example", getLogger());
		}
	}
}
