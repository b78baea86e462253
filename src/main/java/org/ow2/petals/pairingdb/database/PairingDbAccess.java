package org.ow2.petals.pairingdb.database;

import java.util.List;

import org.ow2.petals.pairingdb.database.bean.Routing;
import org.ow2.petals.pairingdb.database.dbcp.SystemException;

/**
 * Pairing database access.
 */
public interface PairingDbAccess {

    /**
     * Select the pfsId identified by the name of a pfs.
     * @param pfsName  The name of the pfs.
     * @return The pfsId.
     * @throws SystemException if a system exception occurs.
     */
    Integer selectPfsIdByName(String pfsName) throws SystemException;

    /**
     * Select the name of the PFS.
     * @param pfsId PFS identifier
     * @return the name of the PFS.
     * @throws SystemException if a system exception occurs.
     */
    String selectPfsNameById(Integer pfsId) throws SystemException;

    /**
     * Select a customerIdentifier and a phone number identified by a customer login.
     * @param customerLogin The customer's login.
     * @return The new customer identifier with his phone number.
     * @throws SystemException if a system exception occurs.
     */
    Routing selectRoutingByLogin(String customerLogin) throws SystemException;

    /**
     * Select the name of the pfs associated to the login.
     * @param login The customer's login.
     * @return the name of the pfs.
     * @throws SystemException if a system exception occurs.
     */
    String selectPfsNameByLogin(String login) throws SystemException;

    /**
     * Select the list of routing identified by a phone number.
     * @param phoneNumber the phone number to search.
     * @return the list of customer identifier and corresponding logins
     * @throws SystemException if a system exception occurs.
     */
    List<Routing> selectRoutingListByPhoneNumber(String phoneNumber) throws SystemException;

    /**
     * Update the routing identified by its login.
     * @param login the login to identify the routing to update.
     * @param pfsId The pfsId to set for the corresponding login.
     * @throws SystemException if a system exception occurs.
     */
    void updateRoutingByLogin(String login, Integer pfsId) throws SystemException;

    /**
     * Create a new customer with all value into the pairingdb.
     * @param login The login of the new customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param phoneNumber The phone number of the customer.
     * @param pfsId The pfs Id associated with the customer.
     * @throws SystemException if a system exception occurs.
     */
    void insertCustomerIntoRouting(String login, String lastName, String firstName, String phoneNumber, Integer pfsId) throws SystemException;
}
