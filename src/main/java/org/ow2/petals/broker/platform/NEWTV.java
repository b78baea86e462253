/*
 * Declares the qualified names for the NEWTV customer info, creation and deletion services, in the
 * same layout as the FTTH constants, plus a prefix test for platform type strings.
 */
package org.ow2.petals.broker.platform;

import javax.xml.namespace.QName;

public class NEWTV {

    public static final String TYPE = "NEWTV";

    public static final String CUSTOMER_INFO_NAMESPACE = "";
    public static final QName CUSTOMER_INFO_SERVICE = new QName(CUSTOMER_INFO_NAMESPACE, "");
    public static final QName CUSTOMER_ALL_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE,
            "getAllInfo");
    public static final QName CUSTOMER_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE, "getInfo");
    public static final QName CUSTOMER_MIGRATION_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE,
            "getCustomerMigrationInfo");

    public static final String CUSTOMER_CREATE_NAMESPACE = "";
    public static final QName CUSTOMER_CREATE_SERVICE = new QName(CUSTOMER_CREATE_NAMESPACE, "");
    public static final QName CUSTOMER_CREATE_OPERATION = new QName(CUSTOMER_CREATE_NAMESPACE, "");

    public static final String CUSTOMER_DELETE_NAMESPACE = "";
    public static final QName CUSTOMER_DELETE_SERVICE = new QName(CUSTOMER_DELETE_NAMESPACE, "");
    public static final QName CUSTOMER_DELETE_OPERATION = new QName(CUSTOMER_DELETE_NAMESPACE, "");

    /**
     * Case-sensitive prefix match: "NEWTV" and "NEWTV2" match, "newtv" does not; a null type
     * throws NullPointerException.
     */
    public static final boolean isType(String type) {
        return type.startsWith(TYPE);
    }

    /**
     * Throws so that no instance can be created, even by reflection.
     */
    private NEWTV() {
        throw new UnsupportedOperationException();
    }

}
