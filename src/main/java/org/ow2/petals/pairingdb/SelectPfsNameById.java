/*
 * Answers an in-out request with the platform name for a numeric platform id. The text of the
 * pfsId element is read from the input in the service namespace and converted to an Integer. That
 * id is looked up through the shared database, and the name is returned as the text of a pfsName
 * element. Every failure is logged at INFO and turned into the UnknownRosePlatformException fault:
 * an InOnly exchange, a missing or non-numeric id, an unknown id or a caught exception.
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
 * This operation retrieves a pfsName from its ID
 * 
 * @see UnknownRosePlatformException
 * 
 * @param pfsId
 * @return pfsName
 */
public class SelectPfsNameById extends AbstractPairingDBOperation {

	public SelectPfsNameById(PairingDbAccess pDb, Logger logger) {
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

		// InOnly exchanges cannot receive a reply body, so they are sent to the fault branch at
		// the end.
		if (!exchange.isInOnlyPattern()) {
			try {

				// we retrieve the input message
				doc = UtilFactory
						.getSourceUtil()
						.createDocument(exchange.getInMessage().getContent());

				// we retrieve the input parameters
				String pfsIdText = DocumentHelper
						.getNodeTextContent(
								doc,
								"http://ros.example/services/newbrokerTSE/v1",
								"pfsId");

				// validation of the arguments
				if (pfsIdText != null && !pfsIdText.isEmpty()) {

					// conversion to integer
					Integer pfsId = new Integer(pfsIdText);

					// The id was parsed just above with new Integer: "12" gives 12, while "12a", "
					// 12" with a leading space, or a value past the int range throws
					// NumberFormatException, which the last catch handles.
					String pfsName = getDb().selectPfsNameById(pfsId);

					// An empty name from the database is treated the same as null and leads to the
					// fault.
					if (pfsName != null && !pfsName.isEmpty()) {
						Document document = DocumentHelper
								.create(
										"pfsName",
										"http://ros.example/services/newbrokerTSE/v1");
						// The name becomes the whole text of the pfsName root, in the request's
						// namespace.
						document.getDocumentElement().setTextContent(pfsName);
						exchange.getOutMessage().setContent(
								UtilFactory.getSourceUtil()
										.createStreamSource(document));
					} else {
						// The log quotes the original text rather than the parsed Integer, so the
						// caller's exact input is recorded.
						if (getLogger().isLoggable(Level.INFO)) {
							getLogger().info(
									"Unable to find the platform name for the platform id "
											+ pfsIdText);
						}
						FaultHelper
								.setFaultIntoTheExchange(
										exchange,
										"UnknownRosePlatformException",
										"http://exception.services.ros.example",
										getLogger());
					}
				} else {
					// Reached when the pfsId text is null or empty, before parsing, so an empty
					// element never causes a NumberFormatException.
					if (getLogger().isLoggable(Level.INFO)) {
						getLogger()
								.info("Unable to find the platform id to process the operation "
										+ exchange.getOperationName());
					}
					FaultHelper
							.setFaultIntoTheExchange(
									exchange,
									"UnknownRosePlatformException",
									"http://exception.services.ros.example",
									getLogger());
				}

			} catch (DocumentHelperException dhe) {
				// Each checked exception is logged and mapped to the one fault; the caller cannot
				// tell from the fault name which step failed.
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service SelectPfsNameById: "
									+ ExceptionHelper.getMessage(dhe));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnknownRosePlatformException",
						"http://exception.services.ros.example", getLogger());

			} catch (PEtALSCDKException pcdke) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service SelectPfsNameById: "
									+ ExceptionHelper.getMessage(pcdke));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnknownRosePlatformException",
						"http://exception.services.ros.example", getLogger());

			} catch (SystemException se) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service SelectPfsNameById: "
									+ ExceptionHelper.getMessage(se));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnknownRosePlatformException",
						"http://exception.services.ros.example", getLogger());

			} catch (MessagingException me) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service SelectPfsNameById: "
									+ ExceptionHelper.getMessage(me));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnknownRosePlatformException",
						"http://exception.services.ros.example", getLogger());

			} catch (NumberFormatException nfe) {
				// NumberFormatException is unchecked; without this catch a non-numeric id would
				// escape process instead of becoming a fault.
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger()
							.info("An exception occurs into the service SelectPfsNameById: "
									+ ExceptionHelper.getMessage(nfe));
				}
				FaultHelper.setFaultIntoTheExchange(exchange,
						"UnknownRosePlatformException",
						"http://exception.services.ros.example", getLogger());
			}

		} else {
			if (getLogger().isLoggable(Level.INFO)) {
				getLogger()
						.info("We're unable to set a response into the exchange because it uses the InOnly MEP");
			}
			FaultHelper.setFaultIntoTheExchange(exchange,
					"UnknownRosePlatformException",
					"http://exception.services.ros.example", getLogger());
		}
	}
}
