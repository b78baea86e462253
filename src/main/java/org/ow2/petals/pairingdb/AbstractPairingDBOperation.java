/*
 * Base for the operations that answer an exchange against the pairing database, holding the
 * PairingDbAccess given at construction and exposing it through a synchronized getter.
 */
package org.ow2.petals.pairingdb;

import java.util.logging.Logger;

import org.ow2.petals.listener.AbstractOperation;
import org.ow2.petals.pairingdb.database.PairingDbAccess;

public abstract class AbstractPairingDBOperation extends AbstractOperation {

	private PairingDbAccess db = null;

	/**
	 * @param pDb
	 * @param logger
	 */
	public AbstractPairingDBOperation(final PairingDbAccess pDb,
			Logger logger) {
		super(logger);
		this.db = pDb;
	}

	/**
	 * @return the db
	 */
	public final synchronized PairingDbAccess getDb() {
		return db;
	}
}
