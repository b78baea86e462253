package org.ow2.petals.broker;

import javax.jbi.JBIException;
import javax.jbi.messaging.NormalizedMessage;

import org.ow2.petals.helper.FaultHelperException;
import org.ow2.petals.listener.NewBrokerAsyncContext;

/**
 * The aggregator interface is used to implements an aggregator service
 * 
 * 
 */
public interface Aggregator {

	/**
	 * Process the result received and return true when the operation is terminated.
	 * 
	 * @param context the asynchronous context
	 * @param message the normalized message received
	 * @param lastProvider indicates if the message is the last response awaited
	 * @return indicates if the aggregation is terminated
	 * @throws JBIException the exception is returned when an error during the processing occurs
	 * @throws FaultHelperException the exception is returned when an error is read from the message
	 */
	boolean aggregate(NewBrokerAsyncContext context, NormalizedMessage message, boolean lastProvider) throws JBIException,
			FaultHelperException;
	
}
