package org.ow2.petals.listener;

import org.ow2.petals.Constants;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.process.async.AsyncContext;

/**
 * Asynchronous context of the NewBrokerJBIListener
 * 
 */
public class NewBrokerAsyncContext extends AsyncContext {

	/**
	 * Still ongoing submessages
	 */
	private int ongoingSubMessages;

	/**
	 * Indicating if the operation is terminated or not
	 */
	private boolean terminated = false;

	/**
	 * Platform type
	 */
	private final String platformType;

	/**
	 * Reboot state
	 */
	private int rebootState;

	/**
	 * Constructor
	 * 
	 * @param originalExchange
	 *            original exchange to process
	 * @param ongoingSubMessages
	 *            number of sub messages to wait
	 */
	public NewBrokerAsyncContext(final Exchange originalExchange,
			final int ongoingSubMessages) {
		// Both constructors use the same time-to-live, Constants.ASYNC_CONTEXT_TTL, so every
		// broker operation has the same wait limit.
		super(originalExchange, Constants.ASYNC_CONTEXT_TTL);
		// The number of sub-message replies expected before the original exchange can be
		// completed.
		this.ongoingSubMessages = ongoingSubMessages;
		// No platform type
		this.platformType = null;
	}

	/**
	 * Constructor
	 * 
	 * @param originalExchange
	 *            original exchange to process
	 * @param ongoingSubMessages
	 *            number of sub messages to wait
	 * @param platformType
	 *            the platform type
	 */
	public NewBrokerAsyncContext(final Exchange originalExchange,
			final int ongoingSubMessages, final String platformType) {
		// Only this constructor sets a platform type; the two-argument one leaves it null.
		super(originalExchange, Constants.ASYNC_CONTEXT_TTL);
		this.ongoingSubMessages = ongoingSubMessages;
		this.platformType = platformType;
	}

	/**
	 * Decrements and return the number of left ongoing submessages
	 * 
	 * @return the number of submessages still waiting for response
	 */
	public synchronized int decrementAndGetOngoingSubMessages() {
		// Synchronized so that replies handled concurrently each see a distinct count. There is no
		// floor: if started at 3, the third call returns 0 and a fourth returns -1.
		ongoingSubMessages--;
		return ongoingSubMessages;
	}

	/**
	 * Gets the platform type
	 * 
	 * @return the platform type
	 */
	public synchronized final String getPlatformType() {
		return platformType;
	}

	/**
	 * Gets the reboot state
	 * 
	 * @return the reboot state
	 */
	public synchronized final int getRebootState() {
		return rebootState;
	}

	/**
	 * Indicating if the operation is terminated or not
	 * 
	 * @return <code>true</code> if the operation is terminated,
	 *         <code>false</code> either
	 */
	public synchronized final boolean isTerminated() {
		return terminated;
	}

	/**
	 * Sets the reboot state
	 * 
	 * @param rebootState
	 *            the reboot state
	 */
	public synchronized final void setRebootState(final int rebootState) {
		// rebootState starts at 0 and changes only here; its values are given meaning by the
		// operation that uses it.
		this.rebootState = rebootState;
	}

	/**
	 * Sets this operation has terminated
	 */
	public synchronized final void setTerminated() {
		// One-way flag: nothing in this class sets it back to false.
		this.terminated = true;
	}

}
