package org.ow2.petals.pairingdb.database.dbcp;

/**
 * This class contains all the sql statements used to retrieve data.
 * 
 */
public final class PairingDbRequest {

    /**
     * Deadlock error code.
     */
    public static final int ER_LOCK_DEADLOCK_CODE = 1213;

    /**
     * Start of the update request in routing table.
     */
    public static final String UPDATE_ROUTING_FIRST_PART_OF_REQUEST = "UPDATE routing r SET ";

    /**
     * Request to insert new customer in routing.
     */
    public static final String INSERT_CUSTOMER_INTO_ROUTING = "INSERT INTO routing VALUES (?, '', '', ?, ?,?,?)";

    /**
     * This request return data in routing table for the given login.
     */
    public static final String SELECT_ROUTING_BY_LOGIN = "SELECT phoneNumber, login, giaddr, icc, pfs, firstName, lastName"
            + " FROM routing WHERE login = ?";

    /**
     * This request return pfs name in mapping_pfs table for the given login.
     */
    public static final String SELECT_PFS_NAME_BY_LOGIN = "SELECT m.plateformid_string FROM "
            + " routing r, mapping_pfs m WHERE r.pfs = m.pfs_id AND r.login = ?";

    /**
     * This request return all data in routing table for the given phone number.
     */
    public static final String SELECT_ROUTING_BY_PHONE_NUMBER = "SELECT phoneNumber, login, giaddr, icc, pfs, firstName, lastName "
            + " FROM routing WHERE phoneNumber = ?";

    /**
     * This request return pfs name in mapping_pfs table for the given pfs id.
     */
    public static final String SELECT_PFS_NAME_BY_ID = "SELECT plateformid_string FROM mapping_pfs m WHERE pfs_id= ?";

    /**
     * This request return pfs id in mapping_pfs table for the given name.
     */
    public static final String SELECT_PFS_ID_BY_NAME = "SELECT pfs_id FROM mapping_pfs m WHERE plateformid_string= ?";

    /**
     * This class can't bse instantiated.
     */
    private PairingDbRequest() {
        // Throwing here also stops instantiation through reflection, so the class only ever serves
        // as a holder for its static constants, including the deadlock code and the SQL text used
        // by PairingDbAccessImpl.
        throw new UnsupportedOperationException();
    }
}
