/*
 * Stand-in for the web services of a TV platform (IPTV or FTTH), which can't be had here. It holds its
 * own customers, read from a platform element of stubs/platforms.xml, and answers as a document/literal
 * web service, by the root element of the request: getInfo, getAllInfo, getCustomerMigrationInfo
 * (CustomerInfo), getCustomers (CustomerSearch), getTerminalsInfo (CustomerTerminals), createCustomer
 * and deleteCustomer. A login it doesn't hold gets the unknown-customer fault.
 */
package org.ow2.petals.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TvPlatform implements WebService {

	public static final String CUSTOMER_INFO_NAMESPACE = "http://getcustomerinfo.services.stv.orange.com";

	public static final String TERMINAL_INFO_NAMESPACE = "http://getterminalinfo.services.stv.orange.com";

	private static final String[] FIELDS = { "login", "firstName", "lastName", "phoneNumber" };

	private final String name;

	/** login -> field values, in the order of FIELDS */
	private final Map<String, String[]> customers = new LinkedHashMap<String, String[]>();

	/** login -> terminals, each {type, ipAddress} */
	private final Map<String, List<String[]>> terminals = new LinkedHashMap<String, List<String[]>>();

	public TvPlatform(final Element platform) {
		name = platform.getAttribute("name");
		final NodeList list = platform.getElementsByTagName("customer");
		for (int i = 0; i < list.getLength(); i++) {
			final Element customer = (Element) list.item(i);
			final String[] values = new String[FIELDS.length];
			for (int f = 0; f < FIELDS.length; f++) {
				values[f] = customer.getAttribute(FIELDS[f]);
			}
			customers.put(values[0], values);
			final List<String[]> owned = new ArrayList<String[]>();
			final NodeList stbs = customer.getElementsByTagName("terminal");
			for (int t = 0; t < stbs.getLength(); t++) {
				final Element stb = (Element) stbs.item(t);
				owned.add(new String[] { stb.getAttribute("type"), stb.getAttribute("ipAddress") });
			}
			terminals.put(values[0], owned);
		}
	}

	public synchronized Document invoke(final Document request) throws SoapFault {
		final Element root = request.getDocumentElement();
		final String operation = root.getLocalName();
		final Document response = Xml.newDocument();
		final Element answer = response.createElementNS(root.getNamespaceURI(), "ns:" + operation + "Response");
		response.appendChild(answer);
		if ("getCustomers".equals(operation)) {
			for (final String[] customer : customers.values()) {
				if (customer[3].equals(Xml.text(request, "phoneNumber"))) {
					describe(Xml.add(answer, "customers", null), customer);
				}
			}
		} else if ("createCustomer".equals(operation)) {
			final String login = Xml.text(request, "login");
			if (login == null || login.isEmpty() || customers.containsKey(login)) {
				throw new SoapFault(root.getNamespaceURI(), "CustomerAlreadyExistsException", "Unable to create the customer " + login);
			}
			final String[] values = new String[FIELDS.length];
			for (int f = 0; f < FIELDS.length; f++) {
				values[f] = Xml.text(request, FIELDS[f]);
			}
			customers.put(login, values);
			terminals.put(login, new ArrayList<String[]>());
		} else if ("deleteCustomer".equals(operation)) {
			final String login = Xml.text(request, "customerLogin");
			if (customers.remove(login) == null) {
				throw new SoapFault(root.getNamespaceURI(), "UnknownCustomerException", "Unknown customer " + login);
			}
			terminals.remove(login);
		} else {
			final String login = Xml.text(request, "loginTv");
			final String[] customer = customers.get(login);
			if (customer == null) {
				throw new SoapFault(CUSTOMER_INFO_NAMESPACE, "UnknownCustomerException", "Unknown customer " + login);
			}
			final Element result = Xml.add(answer, "return", null);
			if ("getInfo".equals(operation)) {
				describe(result, customer);
			} else if ("getAllInfo".equals(operation)) {
				describe(result, customer);
				addTerminals(result, customer);
			} else if ("getCustomerMigrationInfo".equals(operation)) {
				Xml.add(result, "login", login);
				Xml.add(result, "platform", name);
			} else if ("getTerminalsInfo".equals(operation)) {
				if (terminals.get(login).isEmpty()) {
					throw new SoapFault(TERMINAL_INFO_NAMESPACE, "TerminalNotFoundException", "No terminal for " + login);
				}
				addTerminals(result, customer);
			} else {
				throw new SoapFault(root.getNamespaceURI(), "UnknownOperationException", operation);
			}
		}
		return response;
	}

	private static void describe(final Element parent, final String[] customer) {
		for (int f = 0; f < FIELDS.length; f++) {
			Xml.add(parent, FIELDS[f], customer[f]);
		}
	}

	private void addTerminals(final Element parent, final String[] customer) {
		for (final String[] stb : terminals.get(customer[0])) {
			final Element terminal = Xml.add(parent, "terminals", null);
			Xml.add(terminal, "type", stb[0]);
			Xml.add(terminal, "ipAddress", stb[1]);
			Xml.add(terminal, "phoneNumber", customer[3]);
		}
	}
}
