package org.ow2.petals.pairingdb.database;

import java.util.logging.Logger;

import org.ow2.petals.ComponentExtensions;
import org.ow2.petals.pairingdb.database.dbcp.PairingDbAccessImpl;
import org.ow2.petals.pairingdb.database.dbcp.SystemException;

/**
 * Factory to manipulate {@link PairingDbAccess} instances.
 */
public final class PairingDbAccessFactory {


    /**
     * No instances of PairingDbAccessFactory !
     */
    private PairingDbAccessFactory() {
        // Throwing here also stops instantiation through reflection. The class is only a holder
        // for static methods.
        throw new UnsupportedOperationException();
    }

    /**
     * Initialize the factory.
     *
     * @param extensions the current {@link ComponentExtensions}.
     * @param logger the {@link Logger}.
     * @throws SystemException if a system exception occurs.
     */
    public static void init(final ComponentExtensions extensions, final Logger logger) throws SystemException {
        // Only the first call creates the instance. Later calls keep the instance built with the
        // first extensions and logger.
        if (PairingDbAccessImpl.getInstance() == null) {
            PairingDbAccessImpl.initializeInstance(extensions, logger);
        }
    }

    /**
     * Get the database access to contact the pairing database.
     *
     * @return The shared {@link PairingDbAccess} instance.
     */
    public static PairingDbAccess newPairingDbAccess() {
        // This returns the shared instance, not a new one. It may be null until init has created
        // it.
        return PairingDbAccessImpl.getInstance();
    }

    /**
     * Close the pairing database access.
     */
    public static void close() {
        PairingDbAccessImpl.close();
    }
}
