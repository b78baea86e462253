package org.ow2.petals.pairingdb.database.bean;

import org.ow2.petals.helper.DocumentHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Datas contain and retrieved from pairingdb database.
 */
public class Routing {

    private String customerIdentifier = null;
    private String customerLogin = null;
    private String giaddr = null;
    private String icc = null;
    private Integer pfs = null;
    private String firstName = null;
    private String lastName = null;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Routing) {
            final Routing tmp = (Routing) obj;
            // Equality depends only on customerLogin. Two routings with the same login but
            // different pfs or names are equal, and a null or empty login never equals another
            // routing.
            if (customerLogin != null && tmp.getCustomerLogin() != null && !customerLogin.isEmpty()
                    && !tmp.getCustomerLogin().isEmpty() && customerLogin.equals(tmp.getCustomerLogin())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Get the customerIdentifier field.
     * @return the customerIdentifier.
     */
    public final String getCustomerIdentifier() {
        return customerIdentifier;
    }

    /**
     * Get the customerLogin field.
     * @return the customerLogin.
     */
    public final String getCustomerLogin() {
        return customerLogin;
    }

    /**
     * Get the firstName field.
     * @return the firstName.
     */
    public final String getFirstName() {
        return firstName;
    }

    /**
     * Get the giaddr field.
     * @return the giaddr.
     */
    public final String getGiaddr() {
        return giaddr;
    }

    /**
     * Get the icc field.
     * @return the icc.
     */
    public final String getIcc() {
        return icc;
    }

    /**
     * Get the lastName field.
     * @return the lastName.
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * Get the pfs field.
     * @return the pfs.
     */
    public final Integer getPfs() {
        return pfs;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // The hash comes from customerLogin alone, matching equals; a null login hashes to 0.
        int result = 0;
        if (customerLogin != null) {
            result = customerLogin.hashCode();
        }
        return result;
    }

    /**
     * Set the customerIdentifier field.
     * @param customerIdentifier the customerIdentifier to set.
     */
    public final void setCustomerIdentifier(final String customerIdentifier) {
        this.customerIdentifier = customerIdentifier;
    }

    /**
     * Set the customerLogin field.
     * @param customerLogin the customerLogin to set.
     */
    public final void setCustomerLogin(final String customerLogin) {
        this.customerLogin = customerLogin;
    }

    /**
     * Set the firstName field.
     * @param firstName the firstName to set.
     */
    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * Set the giaddr field.
     * @param giaddr the giaddr to set.
     */
    public final void setGiaddr(final String giaddr) {
        this.giaddr = giaddr;
    }

    /**
     * Set the icc field.
     * @param icc the icc to set.
     */
    public final void setIcc(final String icc) {
        this.icc = icc;
    }

    /**
     * Set the lastName field.
     * @param lastName the lastName to set.
     */
    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * Set the pfs field.
     * @param pfs the pfs to set.
     */
    public final void setPfs(final Integer pfs) {
        this.pfs = pfs;
    }

    /**
     * Transform into DOM document.
     * @return The document.
     */
    public final Document toDocument() {
        // The root is routing with an empty namespace argument. SelectRoutingByPhoneNumber adopts
        // it under its namespaced routingList.
        final Document document = DocumentHelper.create("routing", "");
        final Element root = document.getDocumentElement();
        // customerIdentifier is written into an element named phoneNumber, and the read side of
        // SelectRoutingByPhoneNumber queries by that value.
        final Element elementPhoneNumber = document.createElement("phoneNumber");
        // Each of the seven children is always present and always in this order; a null field
        // gives an empty element rather than no element.
        if (customerIdentifier != null) {
            elementPhoneNumber.setTextContent(customerIdentifier);
        }
        root.appendChild(elementPhoneNumber);
        final Element elementLogin = document.createElement("login");
        if (customerLogin != null) {
            elementLogin.setTextContent(customerLogin);
        }
        root.appendChild(elementLogin);
        final Element elementGiaddr = document.createElement("giaddr");
        if (giaddr != null) {
            elementGiaddr.setTextContent(giaddr);
        }
        root.appendChild(elementGiaddr);
        final Element elementIcc = document.createElement("icc");
        if (icc != null) {
            elementIcc.setTextContent(icc);
        }
        root.appendChild(elementIcc);
        final Element elementPfs = document.createElement("pfs");
        if (pfs != null) {
            // pfs is written as decimal text, so a value of 3 becomes "3".
            elementPfs.setTextContent(pfs.toString());
        }
        root.appendChild(elementPfs);
        final Element elementFirstName = document.createElement("firstName");
        if (firstName != null) {
            elementFirstName.setTextContent(firstName);
        }
        root.appendChild(elementFirstName);
        final Element elementLastName = document.createElement("lastName");
        if (lastName != null) {
            elementLastName.setTextContent(lastName);
        }
        root.appendChild(elementLastName);
        return document;
    }

}
