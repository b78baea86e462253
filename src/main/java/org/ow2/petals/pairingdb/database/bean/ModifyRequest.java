package org.ow2.petals.pairingdb.database.bean;

/**
 * Data used to request a modify into database.
 */
public class ModifyRequest {

    /**
     * Every field stays null until set. No setter validates or trims its value.
     */
    private String firstName;
    private String lastName;
    private String giaddr;
    private String icc;
    private String newLogin;
    private String newPhoneNumber;

    /**
     * Get the firstName field.
     * @return the firstName.
     */
    public final String getFirstName() {
        // Accessors are final, so subclasses cannot change how the values are read.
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
     * Get the giaddr field.
     * @return the giaddr.
     */
    public final String getGiaddr() {
        // Since equals and hashCode are not overridden, two requests with identical fields are
        // still unequal.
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
     * Get the newLogin field.
     * @return the newLogin.
     */
    public final String getNewLogin() {
        return newLogin;
    }

    /**
     * Set the newLogin field.
     * @param newLogin the newLogin to set.
     */
    public final void setNewLogin(final String newLogin) {
        this.newLogin = newLogin;
    }

    /**
     * Get the newPhoneNumber field.
     * @return the newPhoneNumber.
     */
    public final String getNewPhoneNumber() {
        return newPhoneNumber;
    }

    /**
     * Set the newPhoneNumber field.
     * @param newPhoneNumber the newPhoneNumber to set.
     */
    public final void setNewPhoneNumber(final String newPhoneNumber) {
        this.newPhoneNumber = newPhoneNumber;
    }
}
