/*
 * Wraps a pooled JDBC data source behind one process-wide static instance and runs the pairing
 * lookups and writes against it. initializeInstance must be called first. It builds the instance,
 * loads the configured driver class and then sets up the DBCP pool. After that, getInstance hands
 * out the instance, and close shuts the pool and clears it. Each query method borrows a
 * connection, runs one prepared statement from PairingDbRequest, maps the rows and releases
 * everything in a finally block, and failures surface as SystemException. The two write methods
 * run in a manual transaction and retry once, after a pause, when the database reports the
 * deadlock code.
 */
package org.ow2.petals.pairingdb.database.dbcp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.ow2.petals.ComponentExtensions;
import org.ow2.petals.pairingdb.database.PairingDbAccess;
import org.ow2.petals.pairingdb.database.bean.Routing;

/**
 * This class is an access to the pairing database.
 * 
 */
public class PairingDbAccessImpl implements PairingDbAccess {

    /**
     * Maximum retry attemps limit for the re-processing of a request whenever deadlock occurs on the routing table.
     */
    private static final int MAX_RETRY_ATTEMPTS = 2;

    /**
     * Time in millisecond to wait before the re-processing of a request whenever deadlock occurs.
     */
    private static final int RETRY_WAIT_TIME = 100;

    /**
     * Shared instance: it is null until initializeInstance runs and null again after close, so
     * getInstance returns null in both of those windows.
     */
    private static PairingDbAccessImpl instance = null;

    /**
     * Closes the instance.
     */
    public static void close() {
        // Errors from closing the pool are only logged at FINE, so close still goes on to drop the
        // data source and the static instance.
        try {
            instance.connectionPool.close();
        } catch (final Exception e) {
            if (instance.logger != null && instance.logger.isLoggable(Level.FINE)) {
                instance.logger.fine("Unable to close the connection pool");
            }
        }
        // Clearing both fields means later getInstance calls return null until initializeInstance
        // is called again.
        instance.dataSource = null;
        instance = null;
    }

    /**
     * The method getInstance return the instance of a pairing database access.
     * 
     * @return a pairing database access
     */
    public static PairingDbAccessImpl getInstance() {
        return instance;
    }

    /**
     * Initializes the instance of the pairing database access.
     * 
     * @param extensions
     *            confs of the component
     * @param logger
     *            logger used
     * @throws SystemException
     *             if an error is encountered
     */
    public static void initializeInstance(final ComponentExtensions extensions, final Logger logger)
            throws SystemException {
        // The new instance is stored in the static field before initialize runs, so if initialize
        // throws, the field still holds an instance whose dataSource is null.
        instance = new PairingDbAccessImpl(logger);
        instance.initialize(extensions);
    }

    /**
     * The data source used.
     */
    private PoolingDataSource dataSource = null;

    /**
     * The pool of connections of the data source.
     */
    private GenericObjectPool connectionPool = null;

    /**
     * The logger.
     */
    private Logger logger = null;

    /**
     * Creates a pairing database access.
     * 
     * @param logger the logger
     */
    public PairingDbAccessImpl(Logger logger) {
        // The logger may be null; every logging site in this class checks for null before using
        // it.
        this.logger = logger;
    }

    /**
     * Initialize and load driver, connection pool.
     * 
     * @param conf
     *            confs of the component
     * @throws SystemException
     *             if an error is encountered
     */
    private void initialize(final ComponentExtensions conf) throws SystemException {
        try {
            final String databaseDriver = conf.getDatabaseDriver();
            // A null or empty driver name stops initialization before any class loading or pool
            // setup takes place.
            if (databaseDriver == null || databaseDriver.isEmpty()) {
                throw new SystemException("Unable to read the driver name");
            }
            // Loading the driver class lets a JDBC driver register with DriverManager, which the
            // DriverManagerConnectionFactory built in setupDataSource relies on, so this step must
            // come before setupDataSource.
            Class.forName(databaseDriver).newInstance();
            setupDataSource(conf);
        } catch (final InstantiationException e) {
            throw new SystemException(e);
        } catch (final IllegalAccessException e) {
            throw new SystemException(e);
        } catch (final ClassNotFoundException e) {
            throw new SystemException(e);
        }
    }

    /**
     * Returns the pfs id corresponding to the given name.
     * <p>
     * The request used "contains plate formid string in mapping pfs table"
     * 
     * @param plateformIdString
     *            plate formId as string.
     * @return the pfs id corresponding to the given name, or null if none
     * @throws SystemException
     *             if an error is encountered
     */
    @Override
    public final Integer selectPfsIdByName(final String plateformIdString) throws SystemException {
        // The locals start as null so the finally block can try to close whatever was opened; a
        // step that never ran leaves its variable null, its close throws NullPointerException, and
        // the surrounding catch absorbs that with a FINE log.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Integer pfsId = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(PairingDbRequest.SELECT_PFS_ID_BY_NAME);
            statement.setString(1, plateformIdString);
            result = statement.executeQuery();
            // Only the first row is read; when no row matches, pfsId stays null.
            if (result.next()) {
                // getInt yields 0 for an SQL NULL, so a matching row whose id is null returns 0
                // rather than null.
                pfsId = Integer.valueOf(result.getInt(1));
            }
        } catch (final SQLException e) {
            throw new SystemException(e);
        } catch (final Throwable e) {
            throw new SystemException(e);
        } finally {
            // Resources are closed in reverse order of opening: result set, then statement, then
            // the connection, whose close returns it to the pool. Each close has its own try, so
            // one failure does not skip the others.
            try {
                result.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the ResultSet");
                }
            }
            try {
                statement.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the PreparedStatement");
                }
            }
            try {
                connection.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the connection");
                }
            }
        }
        return pfsId;
    }

    /**
     * Returns the pfs name corresponding to the given id.
     * 
     * @param pfsId
     *            integer value which is the identifier of a record in the mapping table
     * @return String value which is the name of the pfs identified by the given id
     * @throws SystemException
     *             if an error is encountered
     */
    @Override
    public final String selectPfsNameById(final Integer pfsId) throws SystemException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String pfsName = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(PairingDbRequest.SELECT_PFS_NAME_BY_ID);
            // setInt unboxes pfsId, so a null argument throws NullPointerException here, which the
            // Throwable catch turns into a SystemException.
            statement.setInt(1, pfsId);
            result = statement.executeQuery();
            // Only the first matching row is read; an unknown id returns null.
            if (result.next()) {
                pfsName = result.getString(1);
            }
        } catch (final SQLException e) {
            throw new SystemException(e);
        } catch (final Throwable e) {
            throw new SystemException(e);
        } finally {
            try {
                result.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the ResultSet");
                }
            }
            try {
                statement.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the PreparedStatement");
                }
            }
            try {
                connection.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the connection");
                }
            }
        }
        return pfsName;
    }

    /**
     * Looks up the routing row for a login and maps it to a Routing, returning null when no row
     * matches and using only the first row if several match. Columns are read by position, so the
     * setter order must follow the column order of SELECT_ROUTING_BY_LOGIN: column 1, phoneNumber,
     * goes to the customer identifier and column 5, pfs, is read as an int.
     */
    @Override
    public final Routing selectRoutingByLogin(final String login) throws SystemException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Routing routing = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(PairingDbRequest.SELECT_ROUTING_BY_LOGIN);
            statement.setString(1, login);
            result = statement.executeQuery();
            if (result.next()) {
                routing = new Routing();
                routing.setCustomerIdentifier(result.getString(1));
                routing.setCustomerLogin(result.getString(2));
                routing.setGiaddr(result.getString(3));
                routing.setIcc(result.getString(4));
                routing.setPfs(result.getInt(5));
                routing.setFirstName(result.getString(6));
                routing.setLastName(result.getString(7));
            }
        } catch (final SQLException e) {
            throw new SystemException(e);
        } catch (final Throwable e) {
            throw new SystemException(e);
        } finally {
            try {
                result.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the ResultSet");
                }
            }
            try {
                statement.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the PreparedStatement");
                }
            }
            try {
                connection.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the connection");
                }
            }
        }
        return routing;
    }

    /**
     * Returns the pfs name corresponding to the given login.
     * 
     * @param login
     *            string value which is the login of a record in the routing table
     * @return String value which is the name of the pfs of the record identified by the given login
     * @throws SystemException
     *             if an error is encountered
     */
    @Override
    public final String selectPfsNameByLogin(final String login) throws SystemException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String pfsName = null;
        try {
            connection = dataSource.getConnection();
            // The query joins routing to mapping_pfs on the pfs id, so a login whose pfs has no
            // mapping row returns null, just like an unknown login.
            statement = connection.prepareStatement(PairingDbRequest.SELECT_PFS_NAME_BY_LOGIN);
            statement.setString(1, login);
            result = statement.executeQuery();
            if (result.next()) {
                pfsName = result.getString(1);
            }
        } catch (final SQLException e) {
            throw new SystemException(e);
        } catch (final Throwable e) {
            throw new SystemException(e);
        } finally {
            try {
                result.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the ResultSet");
                }
            }
            try {
                statement.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the PreparedStatement");
                }
            }
            try {
                connection.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the connection");
                }
            }
        }
        return pfsName;
    }

    /**
     * Returns every routing row for a phone number, mapped by position in the same way as
     * selectRoutingByLogin. The list is created only after the query succeeds, so a successful
     * call that matches nothing returns an empty list, never null.
     */
    @Override
    public final List<Routing> selectRoutingListByPhoneNumber(final String phoneNumber) throws SystemException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Routing routing = null;
        List<Routing> routingList = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(PairingDbRequest.SELECT_ROUTING_BY_PHONE_NUMBER);
            statement.setString(1, phoneNumber);
            result = statement.executeQuery();
            // getFetchSize is only a driver hint, used here as the initial capacity; a value of 0
            // gives an empty ArrayList that grows as rows are added.
            routingList = new ArrayList<Routing>(result.getFetchSize());
            while (result.next()) {
                // A new Routing is created for each row, so no two list entries share an object.
                routing = new Routing();
                routing.setCustomerIdentifier(result.getString(1));
                routing.setCustomerLogin(result.getString(2));
                routing.setGiaddr(result.getString(3));
                routing.setIcc(result.getString(4));
                routing.setPfs(result.getInt(5));
                routing.setFirstName(result.getString(6));
                routing.setLastName(result.getString(7));
                routingList.add(routing);
            }
        } catch (final SQLException e) {
            throw new SystemException(e);
        } catch (final Throwable e) {
            throw new SystemException(e);
        } finally {
            try {
                result.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the ResultSet");
                }
            }
            try {
                statement.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the PreparedStatement");
                }
            }
            try {
                connection.close();
            } catch (final Exception e) {
                if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                    this.logger.fine("Unable to close the connection");
                }
            }
        }
        return routingList;
    }

    /**
     * Setups the data source.
     * 
     * Setups all parameters and creates a pool of connections.
     * 
     * @param extensions
     *            extensions of the pairing db
     */
    private final void setupDataSource(final ComponentExtensions extensions) {
        // Pool limits from the component configuration are applied before any connection exists.
        // They cap borrowed and idle connections, bound how long a borrow may wait, and set the
        // interval of the idle evictor.
        connectionPool = new GenericObjectPool(null);
        connectionPool.setMaxActive(extensions.getDatabaseMaxActive());
        connectionPool.setMaxIdle(extensions.getDatabaseMaxIdle());
        connectionPool.setMinIdle(extensions.getDatabaseMinIdle());
        connectionPool.setMaxWait(extensions.getDatabaseMaxWait());
        connectionPool
                .setTimeBetweenEvictionRunsMillis(extensions.getDatabaseTimeBetweenEvictionRunsMillis());

        final String user = extensions.getDatabaseUser();
        final String password = extensions.getDatabasePassword();
        final String uri = extensions.getDatabaseUri();
        // Connections are opened through DriverManager with the configured URI and credentials,
        // which is why initialize loads the driver class before calling this method.
        final DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(uri, user,
                password);
        // the poolable factory registers itself as the object factory of the pool
        new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
        // Per the arguments above, pooled connections get no statement pool, no validation query,
        // read-only off and auto-commit on. The data source then lends connections from the pool,
        // and closing one returns it to the pool.
        this.dataSource = new PoolingDataSource(connectionPool);
    }

    /**
     * Update the pfs identifier in the routing table.
     * 
     * @param login
     *            login of the pair to update
     * @param pfs
     *            identifier of the pfs of the pair you want to update
     * @throws SystemException
     *             if an error is encountered
     * @see org.ow2.petals.pairingdb.database.PairingDbAccess#updateRoutingByLogin(java.lang.String,
     *      java.lang.Integer)
     */
    @Override
    public void updateRoutingByLogin(final String login, final Integer pfs) throws SystemException {
        Connection connection = null;
        PreparedStatement stmtUpdateRouting = null;
        try {
            // The statement text is the shared prefix plus the SET and WHERE clauses, giving
            // UPDATE routing r SET r.pfs = ? WHERE r.login = ?, and it is built once, outside the
            // retry loop.
            final StringBuffer sBuffer = new StringBuffer(PairingDbRequest.UPDATE_ROUTING_FIRST_PART_OF_REQUEST);
            sBuffer.append("r.pfs = ? WHERE r.login = ?");
            // With MAX_RETRY_ATTEMPTS at 2 the loop runs at most twice; a successful commit breaks
            // out, so a second pass happens only after a deadlock on the first.
            retryloop: for (int attempt = 0; attempt < MAX_RETRY_ATTEMPTS; attempt++) {

                try {
                    connection = dataSource.getConnection();
                    // Auto-commit is turned off so the update can be committed or rolled back
                    // explicitly, which the deadlock path depends on.
                    connection.setAutoCommit(false);

                    stmtUpdateRouting = connection.prepareStatement(sBuffer.toString());
                    // The pfs id is bound as a string via toString, so a null pfs throws
                    // NullPointerException. That is not an SQLException, so it skips the retry
                    // logic and reaches the outer Throwable catch.
                    stmtUpdateRouting.setString(1, pfs.toString());
                    stmtUpdateRouting.setString(2, login);
                    // The affected row count is ignored, so a login with no matching row completes
                    // without error.
                    stmtUpdateRouting.executeUpdate();
                    connection.commit();
                    break retryloop;
                } catch (final SQLException sqle) {
                    final int errorCode = sqle.getErrorCode();
                    // Trace: a deadlock on attempt 0 gives 0 + 1 < 2, which is true, so the code
                    // rolls back, waits RETRY_WAIT_TIME (100 ms) and loops. A deadlock on attempt
                    // 1 gives 2 < 2, which is false, so it is thrown like any other SQL error.
                    if (PairingDbRequest.ER_LOCK_DEADLOCK_CODE == errorCode && attempt + 1 < MAX_RETRY_ATTEMPTS) {
                        try {
                            System.out.println("Deadlock found - retry transaction");
                            // The rollback runs in the catch, before the finally closes the
                            // connection, so the failed transaction is undone before the
                            // connection goes back to the pool. A failed rollback is only printed,
                            // and the retry still goes ahead.
                            connection.rollback();
                        } catch (final SQLException sqle2) {
                            System.out.println("Could not rollback. " + sqle2);
                        }
                        try {
                            Thread.sleep(RETRY_WAIT_TIME);
                        } catch (final InterruptedException ie) {
                            System.out.println("Sleep was interrupted." + ie);
                            // Restoring the interrupt flag keeps the interruption visible to
                            // callers after the sleep consumed it, and the retry is abandoned with
                            // a SystemException.
                            Thread.currentThread().interrupt();
                            throw new SystemException(ie);
                        }
                    } else {
                        System.out.println("Error found - code: " + errorCode);
                        throw new SystemException(sqle);
                    }
                } finally {
                    // The finally block runs on every pass, including the one that breaks after
                    // commit, so each attempt's statement and connection are released before the
                    // next attempt borrows a fresh connection.
                    try {
                        stmtUpdateRouting.close();
                    } catch (final Exception e) {
                        if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                            this.logger.fine("Unable to close the PreparedStatement stmtUpdateRouting");
                        }
                    }
                    try {
                        connection.close();
                    } catch (final Exception e) {
                        if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                            this.logger.fine("Unable to close the connection");
                        }
                    }
                }
            }
        } catch (final SystemException e) {
            // A SystemException from the loop is rethrown as is, so the Throwable catch below does
            // not wrap it a second time.
            throw e;
        } catch (final Throwable e) {
            // Anything else, such as a NullPointerException from a null argument or an
            // uninitialized data source, is wrapped here.
            throw new SystemException(e);
        }

    }

    /**
     * Insert a new customer in the database and his affectation to a PFS.
     * 
     * @param login
     *            login of the new customer
     * @param lastName
     *            last name of the new customer
     * @param firstName
     *            first name of the new customer
     * @param phoneNumber
     *            phone number of the new customer
     * @param pfs
     *            identifier of the pfs to associate
     * @throws SystemException
     *             if an error is encountered
     * @see org.ow2.petals.pairingdb.database.PairingDbAccess#insertCustomerIntoRouting(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String, java.lang.Integer)
     */
    @Override
    public void insertCustomerIntoRouting(final String login, final String lastName,
            final String firstName, final String phoneNumber, final Integer pfs) throws SystemException {
        // Uses the same transaction and deadlock-retry pattern as updateRoutingByLogin, applied to
        // INSERT_CUSTOMER_INTO_ROUTING.
        Connection connection = null;
        PreparedStatement stmtInsertRouting = null;

        try {
            retryloop: for (int attempt = 0; attempt < MAX_RETRY_ATTEMPTS; attempt++) {
                try {
                    connection = dataSource.getConnection();
                    connection.setAutoCommit(false);
                    // Placeholders bind by position into INSERT INTO routing VALUES (?, '', '', ?,
                    // ?,?,?). The login takes the first placeholder, the two literal empty strings
                    // fill the next columns, and then pfs, last name, first name and phone number
                    // follow in that order.
                    stmtInsertRouting = connection.prepareStatement(PairingDbRequest.INSERT_CUSTOMER_INTO_ROUTING);
                    stmtInsertRouting.setString(1, login);
                    // setInt unboxes pfs, so a null pfs throws NullPointerException, which
                    // bypasses the retry and is wrapped by the outer Throwable catch.
                    stmtInsertRouting.setInt(2, pfs);
                    stmtInsertRouting.setString(3, lastName);
                    stmtInsertRouting.setString(4, firstName);
                    stmtInsertRouting.setString(5, phoneNumber);
                    stmtInsertRouting.executeUpdate();
                    connection.commit();
                    break retryloop;
                } catch (final SQLException sqle) {
                    final int errorCode = sqle.getErrorCode();
                    // As in updateRoutingByLogin, only a deadlock on the first attempt is retried;
                    // a second deadlock, or any other error code, ends the loop by throwing.
                    if (PairingDbRequest.ER_LOCK_DEADLOCK_CODE == errorCode && attempt + 1 < MAX_RETRY_ATTEMPTS) {
                        try {
                            System.out.println("Deadlock found - retry transaction");
                            connection.rollback();
                        } catch (final SQLException sqle2) {
                            System.out.println("Could not rollback. " + sqle2);
                        }
                        try {
                            Thread.sleep(RETRY_WAIT_TIME);
                        } catch (final InterruptedException ie) {
                            System.out.println("Sleep was interrupted." + ie);
                            Thread.currentThread().interrupt();
                            throw new SystemException(ie);
                        }
                    } else {
                        System.out.println("Error found - code: " + errorCode);
                        throw new SystemException(sqle);
                    }
                } finally {
                    try {
                        // Each pass closes its own statement and connection here, whether the pass
                        // committed, is about to retry or is throwing.
                        stmtInsertRouting.close();
                    } catch (final Exception e) {
                        if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                            this.logger.fine("Unable to close the PreparedStatement stmtInsertRouting");
                        }
                    }
                    try {
                        connection.close();
                    } catch (final Exception e) {
                        if (this.logger != null && this.logger.isLoggable(Level.FINE)) {
                            this.logger.fine("Unable to close the connection");
                        }
                    }
                }
            }

        } catch (final SystemException e) {
            // The SystemException is rethrown unchanged so it is not wrapped again by the
            // Throwable catch that follows.
            throw e;
        } catch (final Throwable e) {
            throw new SystemException(e);
        }

    }

}
