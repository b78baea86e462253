/*
 * Reads database connection and pool settings from the component configuration during init,
 * exposes them through ComponentExtensions, and passes itself with its logger to
 * PairingDbAccessFactory.init. Shutdown clears the settings and closes the factory. It also
 * supplies NewBrokerServiceUnitManager as the service unit manager.
 */
package org.ow2.petals;

import javax.jbi.JBIException;

import org.ow2.petals.component.framework.api.configuration.ConfigurationExtensions;
import org.ow2.petals.component.framework.se.AbstractServiceEngine;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;
import org.ow2.petals.pairingdb.database.PairingDbAccessFactory;
import org.ow2.petals.pairingdb.database.dbcp.SystemException;

public class ServiceEngine extends AbstractServiceEngine implements
		ComponentExtensions
{
	private String databaseDriver;

	private String databaseUri;

	private String databaseUser;

	private String databasePassword;

	private int databaseMaxActive;

	private int databaseMaxIdle;

	private int databaseMinIdle;

	private long databaseMaxWait;

	private long databaseTimeBetweenEvictionRunsMillis;

	/**
	 * Constructor
	 */
	public ServiceEngine() {
		super();
		// Defaults are null strings and zero numbers; they remain whenever the configuration lacks
		// a value.
		databaseDriver = null;
		databaseMaxActive = 0;
		databaseMaxIdle = 0;
		databaseMinIdle = 0;
		databaseMaxWait = 0;
		databaseTimeBetweenEvictionRunsMillis = 0;
		databaseUri = null;
		databaseUser = null;
		databasePassword = null;
	}

	/**
	 * Init onto service engine side
	 */
	@Override
	protected final void doInit() throws JBIException {
		ConfigurationExtensions componentExtensions = this.getComponentExtensions();

		// Without component extensions no setting is read, yet the factory is still initialised
		// with the null and zero values.
		if (componentExtensions != null) {
			// Set extension attributes
			databaseDriver = componentExtensions.get("databaseDriver");
			String temp = componentExtensions.get("databaseMaxActive");

			// A missing or empty value keeps the current value; a non-numeric one makes parseInt
			// throw NumberFormatException, which leaves doInit unwrapped.
			if (temp != null && !temp.isEmpty()) {
				databaseMaxActive = Integer.parseInt(temp);
			}
			temp = componentExtensions.get("databaseMaxIdle");

			if (temp != null && !temp.isEmpty()) {
				databaseMaxIdle = Integer.parseInt(temp);
			}
			temp = componentExtensions.get("databaseMinIdle");

			if (temp != null && !temp.isEmpty()) {
				databaseMinIdle = Integer.parseInt(temp);
			}
			temp = componentExtensions.get("databaseMaxWait");

			if (temp != null && !temp.isEmpty()) {
				databaseMaxWait = Long.parseLong(temp);
			}
			temp = componentExtensions
					.get("databaseTimeBetweenEvictionRunsMillis");

			if (temp != null && !temp.isEmpty()) {
				databaseTimeBetweenEvictionRunsMillis = Long.parseLong(temp);
			}
			// String settings are stored as read, so an absent key sets null here, unlike the
			// numeric settings, which keep their earlier value.
			databaseUri = componentExtensions.get("databaseUri");

			databaseUser = componentExtensions.get("databaseUser");

			databasePassword = componentExtensions.get("databasePassword");

		}
		try {
			// Must run after every field is set, because the factory receives this object, whose
			// getters return these fields.
			PairingDbAccessFactory.init(this, getLogger());
		}
		catch (SystemException e) {
			// SystemException is wrapped so doInit fails with the JBIException its signature
			// declares.
			throw new JBIException(e);
		}
	}

	/**
	 * Start onto service engine side
	 */
	@Override
	protected final void doStart() throws JBIException {
		// NOP BY DEFAULT
	}

	/**
	 * Stop onto service engine side
	 */
	@Override
	protected void doStop() throws JBIException {
	}

	/**
	 * Shutdown of the service engine
	 */
	@Override
	protected final void doShutdown() throws JBIException {
		// Fields return to the constructor defaults before the factory is closed, so a later init
		// starts from the same state as a fresh instance.
		databaseDriver = null;
		databaseMaxActive = 0;
		databaseMaxIdle = 0;
		databaseMinIdle = 0;
		databaseMaxWait = 0;
		databaseTimeBetweenEvictionRunsMillis = 0;
		databaseUri = null;
		databaseUser = null;
		databasePassword = null;
		PairingDbAccessFactory.close();
	}

	@Override
	public final String getDatabaseDriver() {
		return databaseDriver;
	}

	@Override
	public final String getDatabaseUri() {
		return databaseUri;
	}

	@Override
	public final String getDatabaseUser() {
		return databaseUser;
	}

	@Override
	public final String getDatabasePassword() {
		return databasePassword;
	}

	@Override
	public final int getDatabaseMaxActive() {
		return databaseMaxActive;
	}

	@Override
	public final int getDatabaseMaxIdle() {
		return databaseMaxIdle;
	}

	@Override
	public final int getDatabaseMinIdle() {
		return databaseMinIdle;
	}

	@Override
	public final long getDatabaseMaxWait() {
		return databaseMaxWait;
	}

	@Override
	public final long getDatabaseTimeBetweenEvictionRunsMillis() {
		return databaseTimeBetweenEvictionRunsMillis;
	}

	/**
	 * Create Service Unit Manager
	 */
	@Override
	protected AbstractServiceUnitManager createServiceUnitManager() {
		// Supplying NewBrokerServiceUnitManager means service unit starts and stops are tracked
		// for its Consumes lookups.
		return new NewBrokerServiceUnitManager(this);
	}
}
