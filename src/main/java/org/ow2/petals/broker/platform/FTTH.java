/*
 * Holds the qualified names needed to address the FTTH customer info, creation and deletion
 * services and their operations, plus a prefix test that tells whether a platform type string
 * belongs to this platform.
 */
package org.ow2.petals.broker.platform;

import javax.xml.namespace.QName;

public class FTTH {

    public static final String TYPE = "FTTH";

    /**
     * Each service and its operations share one namespace, so the service and operation QNames
     * differ only by local part.
     */
    public static final String CUSTOMER_INFO_NAMESPACE = "http://orange.com/isv/services/infocustomer/v1";
    public static final QName CUSTOMER_INFO_SERVICE = new QName(CUSTOMER_INFO_NAMESPACE,
            "CustomerInfo");
    public static final QName CUSTOMER_ALL_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE,
            "getAllInfo");
    public static final QName CUSTOMER_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE, "getInfo");
    public static final QName CUSTOMER_MIGRATION_INFO_OPERATION = new QName(CUSTOMER_INFO_NAMESPACE,
            "getCustomerMigrationInfo");

    public static final String CUSTOMER_CREATE_NAMESPACE = "http://http://orange.com/isv/services/createcustomer/v1";
    public static final QName CUSTOMER_CREATE_SERVICE = new QName(CUSTOMER_CREATE_NAMESPACE,
            "createCustomer");
    public static final QName CUSTOMER_CREATE_OPERATION = new QName(CUSTOMER_CREATE_NAMESPACE,
            "createCustomer");

    public static final String CUSTOMER_DELETE_NAMESPACE = "http://orange.com/isv/services/deletecustomer/v1";
    public static final QName CUSTOMER_DELETE_SERVICE = new QName(CUSTOMER_DELETE_NAMESPACE,
            "deleteCustomer");
    public static final QName CUSTOMER_DELETE_OPERATION = new QName(CUSTOMER_DELETE_NAMESPACE,
            "deleteCustomer");

    /**
     * Matches by prefix and is case-sensitive: "FTTH" and "FTTH-2" match, "ftth" does not; a null
     * type throws NullPointerException.
     */
    public static final boolean isType(String type) {
        return type.startsWith(TYPE);
    }

    /**
     * Throws so that even reflective instantiation fails, since the class only exposes static
     * members.
     */
    private FTTH() {
        throw new UnsupportedOperationException();
    }

}
