/*
 * Fans one incoming request out to every consumes listed for each registered platform type, and
 * folds the asynchronous replies into the original exchange through an Aggregator. process sends
 * the sub-requests with one NewBrokerAsyncContext per platform type, holding the original
 * exchange, a pending-reply count and a terminated flag. processResponse acknowledges each reply,
 * passes it to the aggregator, and sends the original exchange back once the count reaches zero or
 * the aggregator asks for it. Failures put a fault into the original exchange, and the terminated
 * flag stops later replies from sending it again.
 */
package org.ow2.petals.broker;

import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.ow2.petals.Constants;
import org.ow2.petals.NewBrokerServiceUnitManager;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.ExceptionHelper;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.helper.FaultHelperException;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.w3c.dom.Document;

/**
 * A common {@link AsyncOperation} implementation to call a JBI service and
 * agregate all responses calling a {@link Aggregator}
 * 
 * 
 */
public abstract class AbstractAggregatorAsyncOperation extends AbstractAsyncOperation {
	/**
	 * Built once per operation by createAggregator and reused for every reply of every request.
	 */
	private Aggregator aggregator = null;

	public AbstractAggregatorAsyncOperation(final AbstractListener abstractListener) {
		super(abstractListener);
		// createAggregator runs inside the constructor, before any subclass constructor body, so
		// implementations must not rely on subclass instance fields.
		this.aggregator = this.createAggregator();
	}

	public AbstractAggregatorAsyncOperation(final AbstractListener abstractListener, final String platformType,
			final QName serviceName, final QName operationName) {
		// Registers the single platform type given here; further types can be added later through
		// put.
		super(abstractListener, platformType, serviceName, operationName);
		this.aggregator = this.createAggregator();
	}

	/**
	 * Create an {@link Aggregator} for this implementation
	 * @return the Aggregator
	 */
	public abstract Aggregator createAggregator();

	/**
	 * To create the request of a JBI calls that are made
	 * @param in the incoming request document
	 * @param platformType the platform type of the calls
	 * @return the request document, or null when it can't be created
	 * @throws MessagingException
	 */
	public abstract Document createDocumentForRequest(final Document in, final String platformType) throws MessagingException;

	/**
	 * Returns the {@link List} of the {@link Consumes} from the
	 * {@link NewBrokerServiceUnitManager}
	 * @param serviceUnitManager
	 * @param platformType
	 * @return the consumes of the platform type
	 */
	public abstract List<Consumes> getConsumesList(NewBrokerServiceUnitManager serviceUnitManager, String platformType);

	/**
	 * Only sends the sub-requests; the response to the original exchange is built later in
	 * processResponse. Every failure path here sets a fault on the original exchange instead of
	 * throwing.
	 */
	@Override
	public void process(final Exchange exchange) {
		boolean consumesListFound = false;
		try {
			// An InOnly exchange cannot carry the aggregated reply, so it is answered with a fault
			// at once.
			if (!exchange.isInOnlyPattern()) {
				if (this.abstractListener.getComponent().getServiceUnitManager() instanceof NewBrokerServiceUnitManager) {
					final NewBrokerServiceUnitManager serviceUnitManager = (NewBrokerServiceUnitManager) this.abstractListener
							.getComponent().getServiceUnitManager();
					// Parsed once and reused as input for every platform type.
					final Document in = UtilFactory.getSourceUtil().createDocument(exchange.getInMessage().getContent());
					final Collection<String> platformTypeCollection = this.getPlatformTypeCollection();
					for (final String platformType : platformTypeCollection) {
						final List<Consumes> consumesList = this.getConsumesList(serviceUnitManager, platformType);
						// A platform type with a null or empty consumes list is skipped without a
						// fault; only when every type is skipped does the check after the loop
						// fault.
						if ((consumesList != null) && (!consumesList.isEmpty())) {
							if (!consumesListFound) {
								consumesListFound = true;
							}
							// A null request document faults the original exchange, but the loop
							// still goes on with the remaining platform types.
							final Document outDoc = this.createDocumentForRequest(in, platformType);
							if (outDoc != null) {
								// The same DOMSource is set as content on every sub-request of
								// this platform type.
								final DOMSource outSource = UtilFactory.getSourceUtil().createDOMSource(
										outDoc);
								// The pending count starts at the number of consumes for this
								// platform type: three consumes give 3, and the third reply brings
								// it to 0.
								final NewBrokerAsyncContext subAsyncContext = new NewBrokerAsyncContext(exchange, consumesList
										.size(), platformType);
								for (final Consumes consumes : consumesList) {
									final Exchange consumeExchange = this.abstractListener.createConsumeExchange(consumes);
									// A consumes without its own operation falls back to the
									// operation registered for this platform type.
									if (consumes.getOperation() == null) {
										consumeExchange.setOperation(this.get(platformType).getOperation());
									}
									consumeExchange.getInMessage().setContent(outSource);
									final String address = serviceUnitManager.getExtension(consumes, Constants.ADDRESS_EXTENSION);
									// With no address, this consumes is not sent and a fault is
									// set on the original exchange, while the other consumes are
									// still sent.
									if ((address == null) || (address.isEmpty())) {
										if (this.getLogger().isLoggable(Level.INFO)) {
											this.getLogger().info("unable to found a valid address for "
													+ consumes.getServiceName().toString() + " into the consumes");
										}
										FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this
												.getLogger());
									} else {
										// The address goes in as a WS-Addressing endpoint
										// reference property before sending; the shared context
										// travels with the sub-request so its reply is matched to
										// this request.
										this.addAddress(consumeExchange, address);
										this.abstractListener.sendAsync(consumeExchange, subAsyncContext);
									}
								}
							} else {
								if (this.getLogger().isLoggable(Level.INFO)) {
									this.getLogger().info(
											"We're unable to create the document to send: an element is missing?");
								}
								FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
							}
						}
					}
					if (!consumesListFound) {
						if (this.getLogger().isLoggable(Level.INFO)) {
							this.getLogger().info(
									"no non empty consumes list found to process the operation "
											+ exchange.getOperationName());
						}
						FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
					}
				} else {
					if (this.getLogger().isLoggable(Level.INFO)) {
						this.getLogger().info("We're unable to found the New Broker service unit manager");
					}
					FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
				}
			} else {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info(
							"We're unable to set a response into the exchange because it uses the InOnly MEP");
				}
				FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
			}
		} catch (final PEtALSCDKException e) {
			// Each catch below follows one pattern: log, then set the fault from createFault; if
			// createFault itself fails, a fixed fault name and namespace are set instead.
			try {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info(
							"An exception occurs into the service " + exchange.getEndpoint().toString() + ": "
									+ ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
			} catch (final MessagingException e1) {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
						"http://exception.services.example", this.getLogger());
			}
		} catch (WSAddressingException e) {
			// Raised by addAddress when the endpoint reference cannot be built.
			try {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info(
							"An exception occurs into the service " + exchange.getEndpoint().toString() + ": "
									+ ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
			} catch (final MessagingException e1) {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
						"http://exception.services.example", this.getLogger());
			}
		}
		catch (final MessagingException e) {
			// Raised, for instance, by createDocumentForRequest or createFault.
			try {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info(
							"An exception occurs into the service " + exchange.getEndpoint().toString() + ": "
									+ ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, this.createFault(), this.getLogger());
			} catch (final MessagingException e1) {
				if (this.getLogger().isLoggable(Level.INFO)) {
					this.getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
						"http://exception.services.example", this.getLogger());
			}
		}
	}

	/**
	 * Handles one reply from a provider. Replies sharing the same original exchange are serialized
	 * on its monitor, so the pending count, aggregation and the single final send never
	 * interleave.
	 */
	@Override
	public void processResponse(final Exchange exchange, final NewBrokerAsyncContext asyncContext,
			final AbstractListener listener) {
		boolean lastProvider = false;
		synchronized (asyncContext.getOriginalExchange()) {
			try {
				// Decrementing first marks which reply is the last: with a count of 2, the first
				// reply leaves 1 and the second leaves 0, setting lastProvider.
				final int remainingProvider = asyncContext.decrementAndGetOngoingSubMessages();
				if (remainingProvider == 0) {
					lastProvider = true;
				}
				// Acknowledges the reply with DONE and returns its fault or out message; a reply
				// with error status throws JBIException, handled below.
				final NormalizedMessage response = this.processReceivedExchange(exchange, listener);
				// After termination the reply is only acknowledged; nothing more is written to the
				// original exchange.
				if (!asyncContext.isTerminated()) {
					if (response != null) {
						// The aggregator can turn lastProvider true before the count reaches zero,
						// as AbstractAggregator does when it copies a fault into the original
						// exchange, so that fault is sent without waiting for the remaining
						// replies.
						lastProvider = this.aggregator.aggregate(asyncContext, response, lastProvider);
					} else if (!asyncContext.isTerminated()) {
						try {
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), this.createFault(),
									this.getLogger());
							listener.send(asyncContext.getOriginalExchange());
						} catch (final MessagingException e) {
							if (listener.getLogger().isLoggable(Level.INFO)) {
								listener.getLogger().info(
										"Unable to set a fault into the response: " + ExceptionHelper.getMessage(e));
							}
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(),
									"RoseUnexpectedError", "http://exception.services.example", this.getLogger());
						} finally {
							// Terminated in finally so that, even when sending fails, no later
							// reply sends the original exchange again.
							asyncContext.setTerminated();
						}
					}
				}
			} catch (JBIException e) {
				// Covers an error reply and failures inside the aggregator; the first such failure
				// sends a fault, and later ones are ignored.
				if (!asyncContext.isTerminated()) {
					try {
						if (this.getLogger().isLoggable(Level.INFO)) {
							this.getLogger().info(
									"An exception occurs into the service "
											+ asyncContext.getOriginalExchange().getEndpoint().toString() + ": "
											+ ExceptionHelper.getMessage(e));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), this.createFault(), this
								.getLogger());
						listener.send(asyncContext.getOriginalExchange());
					} catch (final MessagingException e1) {
						if (listener.getLogger().isLoggable(Level.INFO)) {
							listener.getLogger().info(
									"Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError",
								"http://exception.services.example", this.getLogger());
					} finally {
						asyncContext.setTerminated();
					}
				}
			} catch (FaultHelperException e) {
				// Raised by the aggregator's fault conversion and handled like the JBIException
				// above.
				if (!asyncContext.isTerminated()) {
					try {
						if (this.getLogger().isLoggable(Level.INFO)) {
							this.getLogger().info(
									"An exception occurs into the service "
											+ asyncContext.getOriginalExchange().getEndpoint().toString() + ": "
											+ ExceptionHelper.getMessage(e));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), this.createFault(), this
								.getLogger());
						listener.send(asyncContext.getOriginalExchange());
					} catch (final MessagingException e1) {
						if (listener.getLogger().isLoggable(Level.INFO)) {
							listener.getLogger().info(
									"Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError",
								"http://exception.services.example", this.getLogger());
					} finally {
						asyncContext.setTerminated();
					}
				}
			}
				
			// The final send happens once, for the reply that is last or that the aggregator
			// declared last, unless a fault was already sent.
			if (lastProvider && !asyncContext.isTerminated()) {
				try {
					// The content is only reworked when no fault or error was set, so an exchange
					// carrying a fault is sent untouched.
					if ((asyncContext.getOriginalExchange().getFault() == null) && (asyncContext.getOriginalExchange().getError() == null)) {
						final Source s = asyncContext.getOriginalExchange().getOutMessage().getContent();
						if (s != null) {
							// The aggregated content is parsed again, normalized so adjacent text
							// nodes are merged, and stored back as a stream source.
							final Document d = UtilFactory.getSourceUtil().createDocument(s);
							if (d != null) {
								d.normalizeDocument();
								asyncContext.getOriginalExchange().getOutMessage().setContent(
										UtilFactory
												.getSourceUtil().createStreamSource(d));
							}
						}
					}
					listener.send(asyncContext.getOriginalExchange());
				} catch (final MessagingException e) {
					// If the send fails, a fault replaces the content and one more send is tried.
					if (!asyncContext.isTerminated()) {
						try {
							if (this.getLogger().isLoggable(Level.INFO)) {
								this.getLogger().info(
										"An exception occurs into the service "
												+ asyncContext.getOriginalExchange().getEndpoint().toString() + ": "
												+ ExceptionHelper.getMessage(e));
							}
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), this
									.createFault(), this.getLogger());
							listener.send(asyncContext.getOriginalExchange());
						} catch (final MessagingException e1) {
							if (listener.getLogger().isLoggable(Level.INFO)) {
								listener.getLogger().info(
										"Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
							}
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(),
									"RoseUnexpectedError", "http://exception.services.example", this
											.getLogger());
						} finally {
							asyncContext.setTerminated();
						}
					}
				} catch (PEtALSCDKException e) {
					// Raised while parsing or serializing the aggregated content.
					if (!asyncContext.isTerminated()) {
						try {
							if (this.getLogger().isLoggable(Level.INFO)) {
								this.getLogger().info(
										"An exception occurs into the service "
												+ asyncContext.getOriginalExchange().getEndpoint().toString() + ": "
												+ ExceptionHelper.getMessage(e));
							}
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), this
									.createFault(), this.getLogger());
							listener.send(asyncContext.getOriginalExchange());
						} catch (final MessagingException e1) {
							if (listener.getLogger().isLoggable(Level.INFO)) {
								listener.getLogger().info(
										"Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
							}
							FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(),
									"RoseUnexpectedError", "http://exception.services.example", this
											.getLogger());
						} finally {
							asyncContext.setTerminated();
						}
					}
				}
				finally {
					// Whatever happened, the context ends here, so no later reply can send the
					// original exchange a second time.
					asyncContext.setTerminated();
				}
			}
		}
	}
}
