package org.ow2.petals.broker;

import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;

import java.util.logging.Level;

import javax.jbi.JBIException;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.Constants;
import org.ow2.petals.NewBrokerServiceUnitManager;
import org.ow2.petals.broker.platform.FTTH;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.broker.platform.NEWTV;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.DocumentHelperException;
import org.ow2.petals.helper.ExceptionHelper;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.helper.FaultHelperException;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.w3c.dom.Document;

/**
 * An operation which just change the content of a request to contact a platform and transform the result to a response.
 * 
 *
 */
public abstract class AbstractDirectAsyncOperation extends AbstractAsyncOperation {

	/**
	 * Constructor
	 * @param abstractListener the listener
	 */
	public AbstractDirectAsyncOperation(AbstractListener abstractListener) {
		// Leaves the platform type, service and operation to the superclass defaults; the
		// subclasses in this package register their per-platform operations afterwards with put.
		super(abstractListener);
	}

	/**
	 * Constructor
	 * @param abstractListener the listener
	 * @param platformType the platform type which handles the operation
	 * @param serviceName the service name
	 * @param operationName the operation name with no namespace, prefix or ":"
	 */
	public AbstractDirectAsyncOperation(AbstractListener abstractListener, String platformType, QName serviceName, QName operationName){
		super(abstractListener, platformType, serviceName, operationName);
	}
	
	/**
	 * Create the request to send to the platform from the request received by the process method
	 * @param document the document contained into the request
	 * @param platformType the platform type on which the request should be sent
	 * @return the document to be sent
	 * @throws MessagingException when the document cannot be created
	 */
	public abstract Document createDocumentForRequest(Document document, String platformType) throws MessagingException;
	
	/**
	 * Create the response to send to the requester from the response received by the processResponse method
	 * @param document the document contained into the response
	 * @param platformType the platform type on which the request have been sent
	 * @return the response
	 * @throws MessagingException when the document cannot be created
	 */
	public abstract Document createDocumentForResponse(Document document, String platformType) throws MessagingException;
	
	/**
	 * Create the fault to send as the response from the fault received by the processResponse method
	 * @param document the document contained into the fault
	 * @param platformType the platform type on which the request have been sent
	 * @return the fault
	 * @throws MessagingException when the document cannot be created
	 */
	public abstract Document createFaultForResponse(Document document, String platformType) throws MessagingException;

	/**
	 * Find the consumes to use to send a request to other platform.
	 * @param serviceUnitManager the service unit manager
	 * @return the consumes element
	 */
	public abstract Consumes getConsumes(NewBrokerServiceUnitManager serviceUnitManager);
	
	/**
	 * Find the platform type from the request
	 * @param document the document contained into the request
	 * @return the platform type
	 * @throws MessagingException when the info to found the platform cannot be read or used
	 * @throws DocumentHelperException is returned when an error occurs manipulating the document
	 */
	public abstract String getPlatformType(Document document) throws MessagingException, DocumentHelperException;
	
	/**
	 * Return the platform type from a type. This is just a helper based on NewBroker construct
	 * @param type the type
	 * @return the platform corresponding to the type
	 */
	public String getPlatformType(String type){
		// Stays null when the type matches none of the known platforms, and process then answers
		// with a fault. The checks run in order, so a type accepted by more than one platform maps
		// to the first match.
		String platformType = null;
		if (IPTV.isType(type)) {
			platformType = "IPTV";
		} else if (FTTH.isType(type)) {
			platformType = "FTTH";
		} else if (NEWTV.isType(type)) {
			platformType = "NEWTV";
		}
		return platformType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process(Exchange exchange) {
		NewBrokerServiceUnitManager sum = null;
		Consumes consumes = null;
		Document document = null;
		String platformType = null;
		Document request = null;
		DOMSource source = null;
		NewBrokerAsyncContext context = null;
		
		try{
			// An InOnly exchange has no slot for a response, so it is refused with a fault rather
			// than forwarded. Every failure below ends the same way: the operation's own fault is
			// set on the incoming exchange and nothing is sent.
			if( !exchange.isInOnlyPattern() ) {
				if( abstractListener.getComponent().getServiceUnitManager() instanceof NewBrokerServiceUnitManager ){

					sum = (NewBrokerServiceUnitManager)abstractListener.getComponent().getServiceUnitManager();
					document = UtilFactory.getSourceUtil().createDocument(exchange.getInMessage().getContent());
					// In the mono-platform subclasses this call also records the platform that
					// getConsumes reads, so it must run before getConsumes.
					platformType = getPlatformType(document);
					if(platformType != null ){
						// A null document means the request lacked what the platform needs, and it
						// is answered with a fault.
						request = createDocumentForRequest(document, platformType);
						if( request != null ){
							consumes = getConsumes(sum);
							if( consumes != null ){
								source = UtilFactory.getSourceUtil().createDOMSource(request);
								// The context carries the original exchange and the platform type,
								// so processResponse can answer the original requester.
								context = new NewBrokerAsyncContext(exchange, 1, platformType);
								Exchange ex = abstractListener.createConsumeExchange(consumes);
								// An operation named in the consumes wins; otherwise the operation
								// registered for this platform type is used.
								if( consumes.getOperation() == null ){
									ex.setOperation(get(platformType).getOperation());
								}
								ex.getInMessage().setContent(source);
								String address = sum.getExtension(consumes, Constants.ADDRESS_EXTENSION);
								// A missing or empty address extension stops the call before
								// anything is sent.
								if( address != null && !address.isEmpty() ){
									addAddress(ex, address);
									// The reply arrives later through processResponse with this
									// context; process itself does not answer on this path.
									abstractListener.sendAsync(ex, context);
								} else {
									if( getLogger().isLoggable(Level.INFO) )
										getLogger().info("unable to found a valid address for "+consumes.getServiceName().toString()+" into the consumes");
									
									FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
								}
							} else {
								if( getLogger().isLoggable(Level.INFO) )
									getLogger().info("no unic consumes found to process the operation "+exchange.getOperationName());
								FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
							}
						} else {
							if( getLogger().isLoggable(Level.INFO) )
								getLogger().info("We're unable to create the document to send: an element is missing?");
							FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
						}
					} else {
						if( getLogger().isLoggable(Level.INFO) )
							getLogger().info("We're unable to found the platform type: an element is missing?");
						FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
					}
					
				} else {
					if( getLogger().isLoggable(Level.INFO) )
						getLogger().info("We're unable to found the New Broker service unit manager");
					FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
				}
				
			} else {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("We're unable to set a response into the exchange because it uses the InOnly MEP");
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			}
			
		} catch (PEtALSCDKException e) {
			
			try {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("An exception occurs into the service "+exchange.getEndpoint().toString()+": "+ExceptionHelper.getMessage(e));
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());

			} catch (MessagingException e1) {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("Unable to set the fault into the exchange: "+ExceptionHelper.getMessage(e1));
				// Used when the operation's own fault cannot be built, so the requester still gets
				// a fault, if only a generic one.
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
			}

		} catch (WSAddressingException e) {
			
			try {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("An exception occurs into the service "+exchange.getEndpoint().toString()+": "+ExceptionHelper.getMessage(e));
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());

			} catch (MessagingException e1) {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("Unable to set the fault into the exchange: "+ExceptionHelper.getMessage(e1));
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
			}

		} catch (MessagingException e) {
			
			try {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("An exception occurs into the service "+exchange.getEndpoint().toString()+": "+ExceptionHelper.getMessage(e));
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());

			} catch (MessagingException e1) {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("Unable to set the fault into the exchange: "+ExceptionHelper.getMessage(e1));
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
			}

		} catch (DocumentHelperException e) {
			
			try {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("An exception occurs into the service "+exchange.getEndpoint().toString()+": "+ExceptionHelper.getMessage(e));
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());

			} catch (MessagingException e1) {
				if( getLogger().isLoggable(Level.INFO) )
					getLogger().info("Unable to set the fault into the exchange: "+ExceptionHelper.getMessage(e1));
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
			}

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processResponse(Exchange exchange, NewBrokerAsyncContext context, AbstractListener listener) {
		NormalizedMessage message = null;
		Document messageRawDoc = null; 
		Fault fault = null;
		Document faultForResponse = null;
		Document responseContent = null;
		StreamSource source = null;

		// Locking on the original exchange means a response and an expiry for the same request
		// cannot both write to it and send it at the same time.
		synchronized (context.getOriginalExchange()) {
			try {
				message = processReceivedExchange(exchange, listener);

				// Once the context is terminated, further replies for it are dropped, so the
				// original exchange is sent at most once.
				if (!context.isTerminated()) {
					if (message != null) {
						messageRawDoc = UtilFactory.getSourceUtil().createDocument(message.getContent());
						// A fault from the platform is not passed on as it is; it is replaced by
						// the fault document this operation builds.
						if (message instanceof Fault) {
							// get the fault contained in the answer of the remote service
							if (context.getOriginalExchange().getFault() == null
									&& context.getOriginalExchange().getError() == null) {
								// we set a fault in the original exchange
								faultForResponse = createFaultForResponse(messageRawDoc, context.getPlatformType());
								if (faultForResponse != null) {
									// The document is normalized before it is wrapped into the
									// fault or the stream source.
									faultForResponse.normalizeDocument();
									fault = FaultHelper.createFault(context.getOriginalExchange(), faultForResponse);
									context.getOriginalExchange().setFault(fault);
								} else {
									if (listener.getLogger().isLoggable(Level.INFO))
										listener.getLogger().info("Unable to create a fault");
									// The generic fault is used when the subclass returns no fault
									// document.
									FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(),
											"RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
								}
							}

						} else {
							responseContent = createDocumentForResponse(messageRawDoc, context.getPlatformType());
							if( responseContent != null ){
								responseContent.normalizeDocument();
								source = UtilFactory.getSourceUtil().createStreamSource(responseContent); 
								if( source != null ){
									context.getOriginalExchange().getOutMessage().setContent(source);
								} else {
									if( listener.getLogger().isLoggable(Level.INFO) )
										listener.getLogger().info("Unable to create the source for the response");
									FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
								}
							} else {
								if( listener.getLogger().isLoggable(Level.INFO) )
									listener.getLogger().info("Unable to create a response");
								FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());
							}
						}

						// we send the result
						listener.send(context.getOriginalExchange());

					} else if (!context.isTerminated()) {

						// no message could be read from the answer, then
						// the fault of this operation is set into the
						// original exchange
						try {
							FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), createFault(), getLogger());

							listener.send(context.getOriginalExchange());

						} catch (MessagingException e) {
							if (listener.getLogger().isLoggable(Level.INFO))
								listener.getLogger().info(
										"Unable to set a fault into the response: "
												+ ExceptionHelper.getMessage(e));
							FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());

						} finally {
							context.setTerminated();
						}
					}
				}

			} catch (JBIException e) {
				// Errors raised after the context was terminated are not answered, since the
				// exchange has already been sent or given up.
				if( !context.isTerminated() ){
					try {
						if (getLogger().isLoggable(Level.INFO))
							getLogger().info("An exception occurs into the service "
											+ context.getOriginalExchange().getEndpoint().toString() + ": "
											+ ExceptionHelper.getMessage(e));

						FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), createFault(), getLogger());

						listener.send(context.getOriginalExchange());

					} catch (MessagingException e1) {
						if (listener.getLogger().isLoggable(Level.INFO))
							listener.getLogger().info("Unable to set a fault into the response: "
									+ ExceptionHelper.getMessage(e1));
						FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());

					} finally {
						context.setTerminated();
					}
				}

			} catch (FaultHelperException e) {
				if( !context.isTerminated() ){
					try {
						if (getLogger().isLoggable(Level.INFO))
							getLogger().info("An exception occurs into the service "
											+ context.getOriginalExchange().getEndpoint().toString() + ": "
											+ ExceptionHelper.getMessage(e));

						FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), createFault(), getLogger());

						listener.send(context.getOriginalExchange());

					} catch (MessagingException e1) {
						if (listener.getLogger().isLoggable(Level.INFO))
							listener.getLogger().info("Unable to set a fault into the response: "
									+ ExceptionHelper.getMessage(e1));
						FaultHelper.setFaultIntoTheExchange(context.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.customer.example", getLogger());

					} finally {
						context.setTerminated();
					}
				}

			} finally {
				// Marks the context terminated on every path, including exceptions, so later
				// replies for it are ignored.
				context.setTerminated();
			}
		}
	}	
}
