package org.ow2.petals.listener;

import java.util.logging.Logger;

/**
 * Abstract operation
 * 
 */
public abstract class AbstractOperation implements Operation {

	/**
	 * Logger
	 */
	private Logger logger = null;

	/**
	 * Constructor
	 * 
	 * @param logger
	 *            the Logger
	 */
	public AbstractOperation(final Logger logger) {
		// Stored as given, with no null check; getLogger() returns this same instance.
		this.logger = logger;
	}

	/**
	 * Gets the logger
	 * 
	 * @return the logger
	 */
	public final Logger getLogger() {
		return logger;
	}

}
