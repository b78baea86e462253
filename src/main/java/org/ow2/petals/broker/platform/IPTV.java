/*
 * Gathers the qualified names for the IPTV customer info, search, terminals, creation and deletion
 * services, a set-top box SNMP read/write service, and a prefix test for platform type strings.
 * Unlike the FTTH and NEWTV constants, each customer service here has two namespaces: the service
 * is named in one and its operations in another.
 */
package org.ow2.petals.broker.platform;

import javax.xml.namespace.QName;

public class IPTV {

    public static final String TYPE = "IPTV";

    public static final String CUSTOMER_INFO_INTERFACE_NAMESPACE = "http://getcustomerinfo.services.stv.orange.com";
    /**
     * Service namespaces end with a slash and interface namespaces do not; QName equality compares
     * the URI string exactly, so the slash must be kept as written.
     */
    public static final String CUSTOMER_INFO_SERVICE_NAMESPACE = "http://impl.getcustomerinfo.services.isb.orange.com/";
    public static final QName CUSTOMER_INFO_SERVICE = new QName(CUSTOMER_INFO_SERVICE_NAMESPACE,
            "CustomerInfo");
    /**
     * Operation QNames use the interface namespace, not the namespace of CUSTOMER_INFO_SERVICE.
     */
    public static final QName CUSTOMER_INFO_GET_ALL_INFO_OPERATION = new QName(
            CUSTOMER_INFO_INTERFACE_NAMESPACE, "getAllInfo");
    public static final QName CUSTOMER_INFO_GET_INFO_OPERATION = new QName(
            CUSTOMER_INFO_INTERFACE_NAMESPACE, "getInfo");
    public static final QName CUSTOMER_INFO_GET_CUSTOMER_MIGRATION_INFO_OPERATION = new QName(
            CUSTOMER_INFO_INTERFACE_NAMESPACE, "getCustomerMigrationInfo");

    public static final String CUSTOMER_SEARCH_INTERFACE_NAMESPACE = "http://searchcustomer.services.stv.orange.com";
    public static final String CUSTOMER_SEARCH_SERVICE_NAMESPACE = "http://impl.searchcustomer.services.isb.orange.com/";
    public static final QName CUSTOMER_SEARCH_SERVICE = new QName(CUSTOMER_SEARCH_SERVICE_NAMESPACE,
            "CustomerSearch");
    public static final QName CUSTOMER_SEARCH_OPERATION = new QName(
            CUSTOMER_SEARCH_INTERFACE_NAMESPACE, "getCustomers");

    public static final String CUSTOMER_TERMINALS_INTERFACE_NAMESPACE = "http://getterminalinfo.services.stv.orange.com";
    public static final String CUSTOMER_TERMINALS_SERVICE_NAMESPACE = "http://impl.getterminalinfo.services.isb.orange.com/";
    public static final QName CUSTOMER_TERMINALS_SERVICE = new QName(
            CUSTOMER_TERMINALS_SERVICE_NAMESPACE, "CustomerTerminals");
    public static final QName CUSTOMER_TERMINALS_OPERATION = new QName(
            CUSTOMER_TERMINALS_INTERFACE_NAMESPACE, "getTerminalsInfo");

    public static final String CUSTOMER_CREATE_INTERFACE_NAMESPACE = "http://createcustomer.services.stv.orange.com";
    public static final String CUSTOMER_CREATE_SERVICE_NAMESPACE = "http://impl.createcustomer.services.isb.orange.com/";
    public static final QName CUSTOMER_CREATE_SERVICE = new QName(CUSTOMER_CREATE_SERVICE_NAMESPACE,
            "createCustomer");
    public static final QName CUSTOMER_CREATE_OPERATION = new QName(
            CUSTOMER_CREATE_INTERFACE_NAMESPACE, "createCustomer");

    public static final String CUSTOMER_DELETE_INTERFACE_NAMESPACE = "http://delete.customer.provisionning.stv.orange.com";
    public static final String CUSTOMER_DELETE_SERVICE_NAMESPACE = "http://impl.deletecustomer.services.isb.orange.com/";
    /**
     * The service local part is "delete" while its operation is "deleteCustomer", so the two names
     * are not interchangeable.
     */
    public static final QName CUSTOMER_DELETE_SERVICE = new QName(CUSTOMER_DELETE_SERVICE_NAMESPACE,
            "delete");
    public static final QName CUSTOMER_DELETE_OPERATION = new QName(
            CUSTOMER_DELETE_INTERFACE_NAMESPACE, "deleteCustomer");

    /**
     * The SNMP access service uses a single namespace for both the service and its operations, in
     * the same way as the FTTH constants.
     */
    public static final String STB_SNMP_ACCESS_NAMESPACE = "urn:S2F1:STBSNMPAccess:ws:snmpbridge.francetelecom.com";
    public static final QName STB_SNMP_ACCESS_SERVICE = new QName(STB_SNMP_ACCESS_NAMESPACE,
            "STBSNMPAccessService");
    public static final QName STB_SNMP_ACCESS_WRITE_OPERATION = new QName(STB_SNMP_ACCESS_NAMESPACE,
            "writeMIBSTB");
    public static final QName STB_SNMP_ACCESS_READ_OPERATION = new QName(STB_SNMP_ACCESS_NAMESPACE,
            "readMIBSTB");

    /**
     * Uses the same case-sensitive prefix match as the other platform classes: "IPTV" and "IPTV_1"
     * match; a null type throws NullPointerException.
     */
    public static final boolean isType(String type) {
        return type.startsWith(TYPE);
    }

    /**
     * Throws so that the class, which only exposes static members, cannot be instantiated, even by
     * reflection.
     */
    private IPTV() {
        throw new UnsupportedOperationException();
    }

}
