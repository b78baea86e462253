package org.ow2.petals.listener;

import org.ow2.petals.component.framework.api.message.Exchange;

/**
 * Provider operation interface
 * 
 */
public interface Operation {

	/**
	 * Process the operation
	 * 
	 * @param exchange
	 *            the exchange to process
	 */
	void process(final Exchange exchange);

}
