package org.ow2.petals.broker;

import com.ebmwebsourcing.wsstar.addressing.definition.WSAddressingFactory;
import com.ebmwebsourcing.wsstar.addressing.definition.api.EndpointReferenceType;
import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.ExceptionHelper;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.listener.AbstractOperation;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.w3c.dom.Document;

/**
 * A common {@link AsyncOperation} implementation to call JBI services
 * asynchronously, holding a {@link NewBrokerOperation} per platform type.
 * 
 * 
 */
public abstract class AbstractAsyncOperation extends AbstractOperation implements AsyncOperation {
	/**
	 * Keys are platform types and drive the fan-out in process. A ConcurrentHashMap rejects null
	 * keys and values, so put with either null throws NullPointerException.
	 */
	private Map<String, NewBrokerOperation> newBrokerOperationMap = null;
	protected AbstractListener abstractListener = null;

	public AbstractAsyncOperation(final AbstractListener abstractListener) {
		super(abstractListener.getLogger());
		this.abstractListener = abstractListener;
		this.newBrokerOperationMap = new ConcurrentHashMap<String, NewBrokerOperation>();
	}

	/**
	 * 
	 * @param abstractListener
	 * @param platformType
	 * @param serviceName
	 * @param operationName
	 */
	public AbstractAsyncOperation(final AbstractListener abstractListener, final String platformType,
			final QName serviceName, final QName operationName) {
		super(abstractListener.getLogger());
		this.abstractListener = abstractListener;
		final NewBrokerOperation newBrokerOperation = new NewBrokerOperation(serviceName, operationName);
		this.newBrokerOperationMap = new ConcurrentHashMap<String, NewBrokerOperation>();
		this.newBrokerOperationMap.put(platformType, newBrokerOperation);
	}

	/**
	 * Sets a WS-Addressing endpoint reference with the address into the
	 * exchange.
	 * @param exchange
	 * @param address
	 * @throws WSAddressingException
	 */
	protected void addAddress(final Exchange exchange, final String address) throws WSAddressingException {
		final EndpointReferenceType epr = WSAddressingFactory.getInstance().newEndpointReferenceType();
		epr.setAddress(address);
		final Document doc = WSAddressingFactory.getInstance().newWSAddressingWriter().getDocument(epr);
		exchange.getInMessage().setProperty("com.ebmwebsourcing.wsstar.addressing", doc);
	}

	/**
	 * Creates the fault document set into the exchange on failure
	 * @return the fault document
	 * @throws MessagingException
	 */
	public abstract Document createFault() throws MessagingException;

	/**
	 * Returns the {@link NewBrokerOperation} for the platform type
	 * @param platformType
	 * @return the operation, or null if none is registered
	 */
	public NewBrokerOperation get(final String platformType) {
		return this.newBrokerOperationMap.get(platformType);
	}

	/**
	 * @return all the registered {@link NewBrokerOperation}
	 */
	public Collection<NewBrokerOperation> getNewBrokerOperationCollection() {
		// A live view of the map. Later registrations show up in it.
		return this.newBrokerOperationMap.values();
	}

	/**
	 * @return all the registered platform types
	 */
	public Collection<String> getPlatformTypeCollection() {
		// A live view of the map. A put made while process iterates may or may not be seen by that
		// iteration.
		return this.newBrokerOperationMap.keySet();
	}

	/**
	 * called when a response is received after the timeout delay
	 */
	@Override
	public void processExpiredResponse(final Exchange exchange, final NewBrokerAsyncContext asyncContext,
			final AbstractListener listener) {
		// Locks the same object as processResponse, so a late response cannot interleave with
		// aggregation of the same fan-out.
		synchronized (asyncContext.getOriginalExchange()) {
			try {
				this.processReceivedExchange(exchange, listener);
			} catch (JBIException e) {
				if (listener.getLogger().isLoggable(Level.INFO)) {
					listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e));
				}
			}
			// The first expired response answers the original exchange with a fault and terminates
			// the context. Later ones are only acknowledged.
			if (!asyncContext.isTerminated()) {
				try {
					asyncContext.decrementAndGetOngoingSubMessages();
					FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(),
							this.createFault(), this.getLogger());
					listener.send(asyncContext.getOriginalExchange());
				} catch (final MessagingException e) {
					if (listener.getLogger().isLoggable(Level.INFO)) {
						listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e));
					}
					FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(),
							"RoseUnexpectedError", "http://exception.services.example", this.getLogger());
				} finally {
					asyncContext.setTerminated();
				}
			}
		}
	}

	/**
	 * For an active exchange, returns its fault in preference to its out message. Returns null for
	 * any other status.
	 */
	protected NormalizedMessage processReceivedExchange(final Exchange exchange, final AbstractListener listener)
			throws JBIException {
		NormalizedMessage res = null;
		if (exchange.isActiveStatus()) {
			if (exchange.getFault() != null) {
				res = exchange.getFault();
			} else {
				res = exchange.getOutMessage();
			}
			// Setting DONE before sending answers the provider and closes the sub exchange.
			exchange.setStatus(ExchangeStatus.DONE);
			listener.send(exchange);
		} else if (exchange.isErrorStatus()) {
			// An error status becomes a JBIException, which callers turn into a fault on the
			// original exchange.
			if (exchange.getError() != null) {
				throw new JBIException(exchange.getError());
			} else {
				throw new JBIException("An unknown error occurs");
			}
		}
		return res;
	}

	/**
	 * Registers the {@link NewBrokerOperation} for the platform type
	 * @param platformType
	 * @param newBrokerOperation
	 */
	public void put(final String platformType, final NewBrokerOperation newBrokerOperation) {
		this.newBrokerOperationMap.put(platformType, newBrokerOperation);
	}

}
