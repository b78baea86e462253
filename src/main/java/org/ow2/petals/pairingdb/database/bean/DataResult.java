package org.ow2.petals.pairingdb.database.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Result of a request for a customer.
 */
public class DataResult {

    private String customerIdentifier;
    private String customerLogin;
    private String firstName;
    private String giaddr;
    private String icc;
    private String lastName;
    /**
     * Integer rather than int, so the platform id may be left null.
     */
    private Integer pfsId;
    /**
     * An ArrayList keeps terminals in insertion order and allows duplicates.
     */
    private final Collection<DataTerminal> terminals = new ArrayList<DataTerminal>();
    /**
     * A TreeSet keeps links sorted by DataLink.compareTo. It drops a link equal to an existing one
     * in giaddr, icc and macAddress, and adding null throws NullPointerException.
     */
    private final Collection<DataLink> links = new TreeSet<DataLink>();

    /**
     * Get the links collection.
     * @return the links collection.
     */
    public final Collection<DataLink> getLinks() {
        // This returns the live collection, not a copy. Callers add links through it directly,
        // since there is no setter.
        return links;
    }

    /**
     * Get the terminals collection.
     * @return the terminals collection.
     */
    public final Collection<DataTerminal> getTerminals() {
        // This also returns the live list, so changes made by callers persist in this result.
        return terminals;
    }

    /**
     * Get the customerIdentifier field.
     * @return the customerIdentifier.
     */
    public final String getCustomerIdentifier() {
        return customerIdentifier;
    }

    /**
     * Set the customerIdentifier field.
     * @param customerIdentifier the customerIdentifier to set.
     */
    public final void setCustomerIdentifier(final String customerIdentifier) {
        this.customerIdentifier = customerIdentifier;
    }

    /**
     * Get the customerLogin field.
     * @return the customerLogin.
     */
    public final String getCustomerLogin() {
        return customerLogin;
    }

    /**
     * Set the customerLogin field.
     * @param customerLogin the customerLogin to set.
     */
    public final void setCustomerLogin(final String customerLogin) {
        this.customerLogin = customerLogin;
    }

    /**
     * Get the firstName field.
     * @return the firstName.
     */
    public final String getFirstName() {
        return firstName;
    }

    /**
     * Set the firstName field.
     * @param firstName the firstName to set.
     */
    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * Get the giaddr field.
     * @return the giaddr.
     */
    public final String getGiaddr() {
        return giaddr;
    }

    /**
     * Set the giaddr field.
     * @param giaddr the giaddr to set.
     */
    public final void setGiaddr(final String giaddr) {
        this.giaddr = giaddr;
    }

    /**
     * Get the icc field.
     * @return the icc.
     */
    public final String getIcc() {
        return icc;
    }

    /**
     * Set the icc field.
     * @param icc the icc to set.
     */
    public final void setIcc(final String icc) {
        this.icc = icc;
    }

    /**
     * Get the lastName field.
     * @return the lastName.
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * Set the lastName field.
     * @param lastName the lastName to set.
     */
    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * Get the pfsId field.
     * @return the pfsId.
     */
    public final Integer getPfsId() {
        return pfsId;
    }

    /**
     * Set the pfsId field.
     * @param pfsId the pfsId to set.
     */
    public final void setPfsId(final Integer pfsId) {
        this.pfsId = pfsId;
    }
}
