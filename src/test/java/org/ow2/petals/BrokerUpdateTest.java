/*
 * Checks the broker's write operations, createCustomer, deleteCustomer and rebootSTB, on the
 * shared host, reading back through getCustomerInfoByLoginAndPlatform to see their effect. Reboot
 * results are read from the SNMP bridge bound in the host, which counts reboots and keeps OID
 * values per address. The last test skips the host's message flow: it drives the JBI listener
 * directly with an expired asynchronous context and inspects the fault written into the original
 * exchange.
 */
package org.ow2.petals;

import static org.junit.Assert.assertEquals;

import javax.jbi.messaging.MessageExchange.Role;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.petals.component.framework.AbstractComponent;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.message.ExchangeImpl;
import org.ow2.petals.host.Host;
import org.ow2.petals.host.HostEndpoint;
import org.ow2.petals.host.HostExchange;
import org.ow2.petals.host.SnmpBridge;
import org.ow2.petals.host.Xml;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.ow2.petals.listener.NewBrokerJBIListener;

/**
 * createCustomer, deleteCustomer and rebootSTB, through the host stand-in and the IPTV platform and STB
 * SNMP bridge stand-ins.
 */
public class BrokerUpdateTest extends EngineTestSupport {

	/**
	 * The template's %s is the login; customerCreate declares its own bro prefix, while platformId
	 * stays unqualified outside it.
	 */
	private static final String CREATE = "<request><platformId>IPTV1</platformId>"
			+ "<bro:customerCreate xmlns:bro='http://customer.example/ros/services/newbrokerTSE/v1'>"
			+ "<login>%s</login><firstName>Nina</firstName><lastName>Noel</lastName><phoneNumber>0140000009</phoneNumber>"
			+ "</bro:customerCreate></request>";

	private static Host.Reply call(final String operation, final String request) throws Exception {
		return call(host, Constants.BROKER_SERVICE, operation, request);
	}

	private static void assertReply(final String kind, final String localName, final Host.Reply reply) throws Exception {
		assertEquals(reply.content, kind, reply.kind);
		assertEquals(reply.content, 1, count(reply, "*", localName));
	}

	private static Host.Reply info(final String login) throws Exception {
		return call("getCustomerInfoByLoginAndPlatform", "<nb:request xmlns:nb='" + Constants.NAMESPACE + "'><nb:login>"
				+ login + "</nb:login><nb:pfsName>IPTV1</nb:pfsName></nb:request>");
	}

	private static Host.Reply reboot(final String login, final String... terminals) throws Exception {
		final StringBuilder request = new StringBuilder("<rebootSTB><login>" + login + "</login>");
		for (int i = 0; i < terminals.length; i += 2) {
			request.append("<terminal><ipAddress>" + terminals[i] + "</ipAddress><type>" + terminals[i + 1] + "</type></terminal>");
		}
		return call("rebootSTB", request.append("</rebootSTB>").toString());
	}

	@Test
	public void createThenReadThenDeleteCustomer() throws Exception {
		// A successful create answers with a single empty element; the read then joins login,
		// first name, last name and phone number.
		assertReply("OUT", "empty", call("createCustomer", String.format(CREATE, "nnoel")));
		assertEquals("nnoelNinaNoel0140000009", parse(info("nnoel").content).getDocumentElement().getTextContent());
		assertReply("OUT", "customerDeleteResponse", call("deleteCustomer",
				"<request><login>nnoel</login><pfsName>IPTV1</pfsName></request>"));
		// After the delete, the same read faults instead of returning the customer.
		assertReply("FAULT", "UnableToGetCustomerInfoException", info("nnoel"));
	}

	@Test
	public void createCustomerWhosePrefixIsDeclaredAbove() throws Exception {
		// Same data as CREATE, but the bro prefix is declared on the request root, so reading
		// customerCreate must resolve a prefix inherited from an ancestor.
		assertReply("OUT", "empty", call("createCustomer", "<request xmlns:bro='http://customer.example/ros/services/newbrokerTSE/v1'>"
				+ "<platformId>IPTV1</platformId><bro:customerCreate><login>pmartel</login><firstName>Paul</firstName>"
				+ "<lastName>Martel</lastName><phoneNumber>0140000010</phoneNumber></bro:customerCreate></request>"));
		assertEquals("pmartelPaulMartel0140000010", parse(info("pmartel").content).getDocumentElement().getTextContent());
	}

	@Test
	public void rebootThomsonAndOtherTerminals() throws Exception {
		// The host bound the bridge at this address from platforms.xml, and the cast is valid
		// because bindPlatforms binds an SnmpBridge there.
		final SnmpBridge bridge = (SnmpBridge) host.service("http://localhost/STBSNMPAccess");
		assertReply("OUT", "rebootSTBResponse", reboot("mmartin", "127.0.1.13", "THOMSON_IP2031F", "127.0.2.11", "SAGEM_ISD4"));
		// Each terminal is rebooted once, but the sequence OID reads "1" only for the THOMSON
		// terminal and stays "0" for the SAGEM one, so the two types take different paths.
		assertEquals(1, bridge.reboots("127.0.1.13"));
		assertEquals("1", bridge.value("127.0.1.13", SnmpBridge.SEQUENCE_OID));
		assertEquals(1, bridge.reboots("127.0.2.11"));
		assertEquals("0", bridge.value("127.0.2.11", SnmpBridge.SEQUENCE_OID));
	}

	@Test
	public void createOrDeleteRefused() throws Exception {
		// jdupont already exists on IPTV1, so creating it again is refused; the second call
		// removes platformId entirely.
		assertReply("FAULT", "UnableToCreateCustomerOnPlatform", call("createCustomer", String.format(CREATE, "jdupont")));
		assertReply("FAULT", "UnableToCreateCustomerOnPlatform",
				call("createCustomer", String.format(CREATE, "nnoel").replace("<platformId>IPTV1</platformId>", "")));
		assertReply("FAULT", "UnableToDeleteCustomerOnPlatform", call("deleteCustomer",
				"<request><login>nobody</login><pfsName>IPTV1</pfsName></request>"));
	}

	@Test
	public void rebootRefused() throws Exception {
		// Each of these faults: an empty login, an unknown address for either terminal type, no
		// terminal at all, and a terminal with no type.
		assertReply("FAULT", "UnableToRebootSTB", reboot("", "127.0.1.11", "THOMSON_IHD84"));
		assertReply("FAULT", "UnableToRebootSTB", reboot("jdupont", "127.0.9.9", "THOMSON_IHD84"));
		assertReply("FAULT", "UnableToRebootSTB", reboot("jdupont", "127.0.9.9", "SAGEM_ISD4"));
		assertReply("FAULT", "UnableToRebootSTB", reboot("jdupont"));
		assertReply("FAULT", "UnableToRebootSTB", call("rebootSTB",
				"<rebootSTB><login>jdupont</login><terminal><ipAddress>127.0.1.11</ipAddress></terminal></rebootSTB>"));
	}

	/**
	 * As the CDK hands an original exchange whose asynchronous context expired to the listener.
	 */
	@Test
	public void expiredCreateAndDeleteAnswerTheirOwnFault() throws Exception {
		// The listener is built outside the host's flow and given the host's component, then its
		// no-argument init runs before use.
		final NewBrokerJBIListener listener = new NewBrokerJBIListener();
		listener.init((AbstractComponent) host.getComponent());
		listener.init();
		for (final String[] expected : new String[][] { { "createCustomer", "UnableToCreateCustomerOnPlatform" },
				{ "deleteCustomer", "UnableToDeleteCustomerOnPlatform" } }) {
			// An InOut exchange in the provider role on the broker endpoint, wrapped in
			// ExchangeImpl; the listener must write its fault into this original exchange, which
			// getFault reads back below.
			final HostExchange original = new HostExchange(HostExchange.IN_OUT, Role.PROVIDER);
			original.setEndpoint(new HostEndpoint(Constants.BROKER_SERVICE, "BrokerServiceEndpoint"));
			original.setOperation(new QName(Constants.NAMESPACE, expected[0]));
			final Exchange exchange = new ExchangeImpl(original);
			listener.onExpiredAsyncJBIMessage(exchange, new NewBrokerAsyncContext(exchange, 1, "IPTV"));
			assertEquals(1, parse(Xml.toString(original.getFault().getContent()))
					.getElementsByTagNameNS("*", expected[1]).getLength());
		}
	}
}
