package org.ow2.petals.broker;

import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.ow2.petals.listener.Operation;

/**
 * The operation interface is used by any operation listen by the component to manage its processing.
 * 
 * 
 */
public interface AsyncOperation extends Operation {
	
	/**
	 * Treat the exchange received to set it on the corresponding response exchange
	 * 
	 * @param exchange the exchange received
	 * @param context the context
	 * @param abstractListener the listener
	 */
	void processResponse(Exchange exchange, NewBrokerAsyncContext context, AbstractListener abstractListener);
	
	/**
	 * Treat the exchange received as expiration.
	 * 
	 * @param exchange the exchange received
	 * @param context the context
	 * @param abstractListener the listener
	 */
	void processExpiredResponse(Exchange exchange, NewBrokerAsyncContext context, AbstractListener abstractListener);
	
}
