/*
 * Routes each JBI exchange to a handler chosen first by the endpoint's service name (pairing DB or
 * broker) and then by the operation name. init builds every handler once: the pairing DB
 * operations share one PairingDbAccess and the listener's logger, while the broker operations
 * receive the listener itself. Broker requests start in onJBIMessage through processBrokerService,
 * and their later replies come back through onAsyncJBIMessage or onExpiredAsyncJBIMessage. Both of
 * those route on the original exchange stored in the NewBrokerAsyncContext. Every handler field
 * starts null, so init must have run before any message arrives, or dispatch throws a
 * NullPointerException.
 */
package org.ow2.petals.listener;

import java.util.logging.Level;

import org.ow2.easywsdl.wsdl.api.WSDLException;
import org.ow2.petals.Constants;
import org.ow2.petals.broker.AsyncOperation;
import org.ow2.petals.broker.CreateCustomer;
import org.ow2.petals.broker.DeleteCustomer;
import org.ow2.petals.broker.GetCustomerAllInfoByLoginAndPlatform;
import org.ow2.petals.broker.GetCustomerInfoByLoginAndPlatform;
import org.ow2.petals.broker.GetCustomerInfoListByLogin;
import org.ow2.petals.broker.GetCustomerListByPhoneNumber;
import org.ow2.petals.broker.GetCustomerMigrationInfoByLoginAndPlatform;
import org.ow2.petals.broker.GetCustomerTerminalListByLoginAndPlatform;
import org.ow2.petals.broker.RebootSTB;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.listener.AbstractJBIListener;
import org.ow2.petals.component.framework.process.async.AsyncContext;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.pairingdb.InsertIntoRouting;
import org.ow2.petals.pairingdb.SelectPfsIdByName;
import org.ow2.petals.pairingdb.SelectPfsNameById;
import org.ow2.petals.pairingdb.SelectPfsNameByLogin;
import org.ow2.petals.pairingdb.SelectRoutingByLogin;
import org.ow2.petals.pairingdb.SelectRoutingByPhoneNumber;
import org.ow2.petals.pairingdb.UpdateRoutingByLogin;
import org.ow2.petals.pairingdb.database.PairingDbAccess;
import org.ow2.petals.pairingdb.database.PairingDbAccessFactory;

/**
 * Petals JBI listener
 * 
 */
public class NewBrokerJBIListener extends AbstractJBIListener {

	/**
	 * Operation selectPfsIdByName
	 */
	private Operation selectPfsIdByName = null;

	/**
	 * Operation selectPfsNameById
	 */
	private Operation selectPfsNameById = null;

	/**
	 * Operation selectPfsNameByLogin
	 */
	private Operation selectPfsNameByLogin = null;

	/**
	 * Operation selectRoutingByLogin
	 */
	private Operation selectRoutingByLogin = null;

	/**
	 * Operation selectRoutingByPhoneNumber
	 */
	private Operation selectRoutingByPhoneNumber = null;

	/**
	 * AsyncOperation getCustomerInfoListByLogin
	 */
	private AsyncOperation getCustomerInfoListByLogin = null;

	/**
	 * AsyncOperation getCustomerListByPhoneNumber
	 */
	private AsyncOperation getCustomerListByPhoneNumber = null;

	/**
	 * AsyncOperation getCustomerAllInfoByLoginAndPlatform
	 */
	private AsyncOperation getCustomerAllInfoByLoginAndPlatform = null;

	/**
	 * AsyncOperation getCustomerInfoByLoginAndPlatform
	 */
	private AsyncOperation getCustomerInfoByLoginAndPlatform = null;

	/**
	 * AsyncOperation getCustomerMigrationInfoByLoginAndPlatform
	 */
	private AsyncOperation getCustomerMigrationInfoByLoginAndPlatform = null;

	/**
	 * AsyncOperation getCustomerTerminalListByLoginAndPlatform
	 */
	private AsyncOperation getCustomerTerminalListByLoginAndPlatform = null;

	/**
	 * AsyncOperation createCustomer
	 */
	private AsyncOperation createCustomer = null;

	/**
	 * Operation updateRoutingByLogin
	 */
	private Operation updateRoutingByLogin = null;

	/**
	 * Operation insertIntoRouting
	 */
	private Operation insertIntoRouting = null;

	/**
	 * AsyncOperation rebootSTB
	 */
	private AsyncOperation rebootSTB = null;

	/**
	 * AsyncOperation deleteCustomer
	 */
	private AsyncOperation deleteCustomer = null;

	/**
	 * Gets the New Broker Asynchronous context
	 * 
	 * @param context
	 *            parent context
	 * @return the New Broker Asynchronous Context
	 */
	private NewBrokerAsyncContext getNewBrokerAsyncContext(
			final AsyncContext context) {
		// Stays null when the context is a plain AsyncContext or is null, because instanceof is
		// false for null; both async callbacks test for null, log at INFO and drop the reply.
		NewBrokerAsyncContext newBrokerAsyncContext = null;
		if (context instanceof NewBrokerAsyncContext) {
			newBrokerAsyncContext = (NewBrokerAsyncContext) context;
		}
		return newBrokerAsyncContext;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Initiating the operations
	 */
	@Override
	public void init() {
		// The parent initialization runs before any handler is built, so that each constructor
		// below is handed the listener's logger and, for broker builders, a listener that has
		// already gone through its own initialization.
		super.init();
		//creation of database access common to all the operations
		PairingDbAccess access = PairingDbAccessFactory.newPairingDbAccess();
		//SQL statements
		selectPfsIdByName = new SelectPfsIdByName(access, getLogger());
		// Every SQL operation gets the same access instance created above, so they all share one
		// database access object rather than each opening its own.
		selectPfsNameById = new SelectPfsNameById(access, getLogger());
		selectPfsNameByLogin = new SelectPfsNameByLogin(access, getLogger());
		selectRoutingByLogin = new SelectRoutingByLogin(access, getLogger());
		selectRoutingByPhoneNumber = new SelectRoutingByPhoneNumber(access,
				getLogger());
		//BROKER Builders
		getCustomerInfoListByLogin = new GetCustomerInfoListByLogin(this);
		getCustomerListByPhoneNumber = new GetCustomerListByPhoneNumber(this);
		getCustomerAllInfoByLoginAndPlatform = new GetCustomerAllInfoByLoginAndPlatform(
				this);
		getCustomerInfoByLoginAndPlatform = new GetCustomerInfoByLoginAndPlatform(
				this);
		getCustomerMigrationInfoByLoginAndPlatform = new GetCustomerMigrationInfoByLoginAndPlatform(
				this);
		getCustomerTerminalListByLoginAndPlatform = new GetCustomerTerminalListByLoginAndPlatform(
				this);
		createCustomer = new CreateCustomer(this);
		updateRoutingByLogin = new UpdateRoutingByLogin(access, getLogger());
		insertIntoRouting = new InsertIntoRouting(access, getLogger());
		rebootSTB = new RebootSTB(this);
		deleteCustomer = new DeleteCustomer(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onAsyncJBIMessage(final Exchange exchange,
			final AsyncContext context) {
		// The incoming exchange here is the reply to a sub-request, so the service and operation
		// used for routing are read from the original exchange kept in the context, not from the
		// reply.
		final NewBrokerAsyncContext newBrokerAsyncContext = getNewBrokerAsyncContext(context);
		if (newBrokerAsyncContext != null) {
			// Pairing DB operations have no asynchronous handler; a reply whose original exchange
			// targeted that service is only logged and otherwise ignored.
			if (Constants.PAIRING_DB_SERVICE.equals(context
							.getOriginalExchange().getEndpoint().getServiceName())) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger().info("unable to process asynchronously the pairing db service");
				}
			} else if (Constants.BROKER_SERVICE
					.equals(context.getOriginalExchange().getEndpoint()
							.getServiceName())) {
				// If the original operation matches none of the branches below, the reply is
				// silently dropped with no log and no fault.
				if (Constants.GET_CUSTOMER_INFO_LIST_BY_LOGIN_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerInfoListByLogin.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_LIST_BY_PHONE_NUMBER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerListByPhoneNumber.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_ALL_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerAllInfoByLoginAndPlatform.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerInfoByLoginAndPlatform.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_MIGRATION_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerMigrationInfoByLoginAndPlatform.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_TERMINAL_LIST_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerTerminalListByLoginAndPlatform.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.CREATE_CUSTOMER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					createCustomer.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.REBOOT_STB_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					rebootSTB.processResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.DELETE_CUSTOMER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					deleteCustomer.processResponse(exchange, newBrokerAsyncContext, this);
				}
			}
		} else if (getLogger().isLoggable(Level.INFO)) {
			getLogger().info("unable to read the asynchronous context");
		}
		// Returns false on every path, whether the reply was dispatched, dropped or the context
		// could not be read.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onExpiredAsyncJBIMessage(final Exchange exchange,
			final AsyncContext context) {
		// Same routing as onAsyncJBIMessage, but each broker handler gets processExpiredResponse;
		// the contexts are built with Constants.ASYNC_CONTEXT_TTL as their time to live.
		final NewBrokerAsyncContext newBrokerAsyncContext = getNewBrokerAsyncContext(context);
		if (newBrokerAsyncContext != null) {
			if (Constants.PAIRING_DB_SERVICE.equals(context
					.getOriginalExchange().getEndpoint()
					.getServiceName())) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger().info("unable to process asynchronously the pairing db service");
				}
			} else if (Constants.BROKER_SERVICE
					.equals(context.getOriginalExchange().getEndpoint()
							.getServiceName())) {
				if (Constants.GET_CUSTOMER_INFO_LIST_BY_LOGIN_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerInfoListByLogin
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_LIST_BY_PHONE_NUMBER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerListByPhoneNumber
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_ALL_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerAllInfoByLoginAndPlatform
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerInfoByLoginAndPlatform
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_MIGRATION_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerMigrationInfoByLoginAndPlatform
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.GET_CUSTOMER_TERMINAL_LIST_BY_LOGIN_AND_PLATFORM_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					getCustomerTerminalListByLoginAndPlatform
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.CREATE_CUSTOMER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					createCustomer
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.DELETE_CUSTOMER_OPERATION
						.equals(context.getOriginalExchange().getOperation())) {
					deleteCustomer
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				} else if (Constants.REBOOT_STB_OPERATION
						.equals(context.getOriginalExchange()
								.getOperation())) {
					rebootSTB
							.processExpiredResponse(exchange, newBrokerAsyncContext, this);
				}
			}
		} else if (getLogger().isLoggable(Level.INFO)) {
			getLogger().info("unable to read the asynchronous context");
		}
		// Like the normal reply path, this always returns false.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean onJBIMessage(final Exchange exchange) {
		// Starts as true and stays true for pairing DB requests, error or done statuses, unknown
		// services and a WSDLException; only the broker branch can change it.
		boolean result = true;
		try {
			// Only active exchanges carry a request to process; an exchange in error status is
			// just logged at INFO, and any other status, such as done, is logged at FINE.
			if (exchange.isActiveStatus()) {
				if (getLogger().isLoggable(Level.FINE)) {
					// This WSDL lookup only chooses which FINE message to write, so it runs only
					// when FINE logging is enabled and does not affect routing.
					if ((component.getNativeWsdl() != null) && UtilFactory.getWSDLUtil()
							.isDescriptionContaining(component.getNativeWsdl().getDescription(), exchange.getEndpoint())) {
						getLogger().fine("exchange to process internally received");
					} else {
						getLogger().fine("exchange to process with the SU manager received");
					}
				}
				// Any service name other than the two constants falls through with no processing
				// and no fault, and result stays true.
				if (Constants.PAIRING_DB_SERVICE.equals(exchange
						.getEndpoint().getServiceName())) {
					processPairingDBService(exchange);
				} else if (Constants.BROKER_SERVICE.equals(exchange
						.getEndpoint().getServiceName())) {
					// Broker handlers may set a fault or error on the exchange themselves, as
					// processBrokerService does for an unknown operation, and the check below
					// reads that afterwards.
					processBrokerService(exchange);
					// A failed broker call keeps result true. For example, createCustomer.process
					// returning with no fault and no error on the exchange gives false.
					if (exchange.getFault() != null || exchange.getError() != null) {
						result = true;
					} else {
						result = false;
					}
				}
			} else if (exchange.isErrorStatus()) {
				if (getLogger().isLoggable(Level.INFO)) {
					// Reads getError() without a null check, relying on an exchange in error
					// status carrying an error.
					final String info = "An error is received during the treatment of the global service: "
							+ exchange.getError().getMessage();
					getLogger().info(info);
				}
			} else if (getLogger().isLoggable(Level.FINE)) {
				getLogger().fine(
						"A done is received during the treatment of the global service");
			}
		} catch (WSDLException e) {
			if (getLogger().isLoggable(Level.INFO)) {
				final String info = "An error occurs during the treatment of the global service: "
						+ e.getMessage();
				getLogger().info(info);
			}
			// The same fixed fault name and namespace are used here and in both dispatch methods
			// for an unknown operation.
			FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
					"http://exception.services.example", getLogger());
		}
		return result;
	}

	/**
	 * Processes the broker service
	 * 
	 * @param exchange
	 *            the exchange to process
	 */
	private void processBrokerService(final Exchange exchange) {
		// Operation names are compared with equals in this fixed order; the first match handles
		// the exchange and the rest are skipped.
		if (Constants.GET_CUSTOMER_INFO_LIST_BY_LOGIN_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerInfoListByLogin.process(exchange);
		} else if (Constants.GET_CUSTOMER_LIST_BY_PHONE_NUMBER_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerListByPhoneNumber.process(exchange);
		} else if (Constants.GET_CUSTOMER_ALL_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerAllInfoByLoginAndPlatform.process(exchange);
		} else if (Constants.GET_CUSTOMER_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerInfoByLoginAndPlatform.process(exchange);
		} else if (Constants.GET_CUSTOMER_MIGRATION_INFO_BY_LOGIN_AND_PLATFORM_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerMigrationInfoByLoginAndPlatform.process(exchange);
		} else if (Constants.GET_CUSTOMER_TERMINAL_LIST_BY_LOGIN_AND_PLATFORM_OPERATION
				.equals(exchange.getOperation())) {
			getCustomerTerminalListByLoginAndPlatform.process(exchange);
		} else if (Constants.CREATE_CUSTOMER_OPERATION.equals(exchange
				.getOperation())) {
			createCustomer.process(exchange);
		} else if (Constants.REBOOT_STB_OPERATION.equals(exchange
				.getOperation())) {
			rebootSTB.process(exchange);
		} else if (Constants.DELETE_CUSTOMER_OPERATION.equals(exchange
				.getOperation())) {
			deleteCustomer.process(exchange);
		} else {
			if (getLogger().isLoggable(Level.INFO)) {
				final String info = "An exchange is received without a valid operation";
				getLogger().info(info);
			}
			// Setting the fault here makes onJBIMessage see getFault() as non-null after
			// processBrokerService returns, so an unknown broker operation yields true.
			FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
					"http://exception.services.example", getLogger());
		}
	}

	/**
	 * Process the pairing DB service
	 * 
	 * @param exchange
	 *            the exchange to process
	 */
	private void processPairingDBService(final Exchange exchange) {
		// Every pairing DB handler is a synchronous Operation whose process call runs against the
		// shared PairingDbAccess built in init.
		if (Constants.SELECT_PFS_ID_BY_NAME_OPERATION.equals(exchange
				.getOperation())) {
			selectPfsIdByName.process(exchange);
		} else if (Constants.SELECT_PFS_NAME_BY_ID_OPERATION.equals(exchange
				.getOperation())) {
			selectPfsNameById.process(exchange);
		} else if (Constants.SELECT_PFS_NAME_BY_LOGIN_OPERATION.equals(exchange
				.getOperation())) {
			selectPfsNameByLogin.process(exchange);
		} else if (Constants.SELECT_ROUTING_BY_LOGIN_OPERATION.equals(exchange
				.getOperation())) {
			selectRoutingByLogin.process(exchange);
		} else if (Constants.SELECT_ROUTING_BY_PHONE_NUMBER_OPERATION
				.equals(exchange.getOperation())) {
			selectRoutingByPhoneNumber.process(exchange);
		} else if (Constants.UPDATE_ROUTING_BY_LOGIN_OPERATION
				.equals(exchange.getOperation())) {
			updateRoutingByLogin.process(exchange);
		} else if (Constants.INSERT_INTO_ROUTING_OPERATION.equals(exchange
				.getOperation())) {
			insertIntoRouting.process(exchange);
		} else {
			if (getLogger().isLoggable(Level.INFO)) {
				final String info = "An exchange is received without a valid operation";
				getLogger().info(info);
			}
			// On this path the fault is set, but onJBIMessage never re-examines result for the
			// pairing DB service, so it returns true either way.
			FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError",
					"http://exception.services.example", getLogger());
		}
	}

}
