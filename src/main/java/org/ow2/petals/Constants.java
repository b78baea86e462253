/*
 * Holds names shared across the broker component: the namespace, the qualified names of the two
 * services and their operations, a separate exception namespace, the name of the address extension
 * and a time-to-live for asynchronous contexts. Every QName here is built on NAMESPACE, so
 * changing that one value renames all of them at once.
 */
package org.ow2.petals;

import javax.xml.namespace.QName;

public final class Constants
{
	/* DB Service WSDL names */

	public static final String EXCEPTION_NAMESPACE = "http://exception.services.ros.orange.com";

	public static final String NAMESPACE = "http://orange.com/ros/services/newbrokerTSE/v1";

	/**
	 * When used as the service of a NewBrokerOperation, a service QName selects a Consumes only if
	 * it is equal in both namespace and local part, because NewBrokerServiceUnitManager compares
	 * with QName.equals.
	 */
	public static final QName PAIRING_DB_SERVICE = new QName(NAMESPACE,
			"PairingDBService");

	public static final QName BROKER_SERVICE = new QName(NAMESPACE,
			"BrokerService");

	// Services Operations

	public static final QName SELECT_PFS_ID_BY_NAME_OPERATION = new QName(
			NAMESPACE, "selectPfsIdByName");

	public static final QName SELECT_PFS_NAME_BY_ID_OPERATION = new QName(
			NAMESPACE, "selectPfsNameById");

	public static final QName SELECT_PFS_NAME_BY_LOGIN_OPERATION = new QName(
			NAMESPACE, "selectPfsNameByLogin");

	public static final QName SELECT_ROUTING_BY_LOGIN_OPERATION = new QName(
			NAMESPACE, "selectRoutingByLogin");

	public static final QName SELECT_ROUTING_BY_PHONE_NUMBER_OPERATION = new QName(
			NAMESPACE, "selectRoutingByPhoneNumber");

	public static final QName GET_CUSTOMER_INFO_LIST_BY_LOGIN_OPERATION = new QName(
			NAMESPACE, "getCustomerInfoListByLogin");

	public static final QName GET_CUSTOMER_LIST_BY_PHONE_NUMBER_OPERATION = new QName(
			NAMESPACE, "getCustomerListByPhoneNumber");

	public static final QName GET_CUSTOMER_ALL_INFO_BY_LOGIN_AND_PLATFORM_OPERATION = new QName(
			NAMESPACE, "getCustomerAllInfoByLoginAndPlatform");

	public static final QName GET_CUSTOMER_INFO_BY_LOGIN_AND_PLATFORM_OPERATION = new QName(
			NAMESPACE, "getCustomerInfoByLoginAndPlatform");

	public static final QName GET_CUSTOMER_MIGRATION_INFO_BY_LOGIN_AND_PLATFORM_OPERATION = new QName(
			NAMESPACE, "getCustomerMigrationInfoByLoginAndPlatform");

	public static final QName GET_CUSTOMER_TERMINAL_LIST_BY_LOGIN_AND_PLATFORM_OPERATION = new QName(
			NAMESPACE, "getCustomerTerminalListByLoginAndPlatform");

	public static final QName CREATE_CUSTOMER_OPERATION = new QName(NAMESPACE,
			"createCustomer");

	public static final QName UPDATE_ROUTING_BY_LOGIN_OPERATION = new QName(
			NAMESPACE, "updateRoutingByLogin");

	public static final QName INSERT_INTO_ROUTING_OPERATION = new QName(
			NAMESPACE, "insertIntoRouting");

	public static final QName DELETE_CUSTOMER_OPERATION = new QName(NAMESPACE,
			"deleteCustomer");

	public static final QName REBOOT_STB_OPERATION = new QName(
			Constants.NAMESPACE, "rebootSTB");

	/**
	 * 10 * 60 * 1000 = 600000 milliseconds; the product is computed in int and then widened to
	 * long, well within int range.
	 */
	public final static long ASYNC_CONTEXT_TTL = 10 * 60 * 1000; // 10 min

	/**
	 * This class must not be instantiated.
	 */
	private Constants() {
		// Throwing here also blocks instantiation through reflection, which can get past the
		// private access check.
		throw new UnsupportedOperationException();
	}

	/**
	 * Key of a per-service-unit configuration extension, read by name the way
	 * NewBrokerServiceUnitManager.getExtension does.
	 */
	public static final String ADDRESS_EXTENSION = "address";
}
