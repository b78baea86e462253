/*
 * Checks the broker service's read operations end to end on the shared host. Each test sends one
 * request and asserts the reply kind and how many elements of a local name it holds, and often
 * also the reply's concatenated text. The FTTH1 service unit is deployed once for the class and
 * left stopped, so only the test that starts it sees that platform. That test and the one that
 * stops IPTV2 put the units back in finally blocks, because every test of the class shares the
 * host and its service units.
 */
package org.ow2.petals;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.host.Host;

/**
 * The BrokerService customer reads, through the host stand-in and the IPTV and FTTH platform stand-ins.
 */
public class BrokerReadTest extends EngineTestSupport {

	/**
	 * Namespace declaration for the nb prefix, spliced into request roots so that nb-prefixed
	 * elements resolve to Constants.NAMESPACE.
	 */
	private static final String NB = "xmlns:nb='" + Constants.NAMESPACE + "'";

	private static final String FTTH_SU = "petals-su-newBroker-consumes-FTTH1";

	/**
	 * JUnit runs the superclass's BeforeClass first, so host is already started here; deploy also
	 * starts the unit, and the stop right after keeps FTTH1 out of every test that does not start
	 * it.
	 */
	@BeforeClass
	public static void deployFtth() throws Exception {
		host.deploy(new File("stubs/su-ftth", FTTH_SU));
		host.stop(FTTH_SU);
	}

	private static Host.Reply call(final String operation, final String request) throws Exception {
		return call(host, Constants.BROKER_SERVICE, operation, request);
	}

	/**
	 * The root element is named after the operation, for example
	 * <nb:getCustomerInfoByLoginAndPlatform> holding nb:login and nb:pfsName; login and pfsName
	 * are spliced in unescaped, so they must not contain XML markup.
	 */
	private static Host.Reply byLoginAndPlatform(final String operation, final String login, final String pfsName)
			throws Exception {
		return call(operation, "<nb:" + operation + " " + NB + "><nb:login>" + login + "</nb:login><nb:pfsName>" + pfsName
				+ "</nb:pfsName></nb:" + operation + ">");
	}

	/**
	 * The reply content is the assertion message, so a failure shows the XML or error text; count
	 * with "*" matches the local name in any namespace.
	 */
	private static void assertReply(final String kind, final String localName, final int count, final Host.Reply reply)
			throws Exception {
		assertEquals(reply.content, kind, reply.kind);
		assertEquals(reply.content, count, count(reply, "*", localName));
	}

	@Test
	public void getCustomerInfoListByLoginSkipsThePlatformsWithoutTheCustomer() throws Exception {
		final Host.Reply reply = call("getCustomerInfoListByLogin",
				"<nb:request " + NB + "><nb:login>lpetit</nb:login></nb:request>");
		assertReply("OUT", "customerInfo", 1, reply);
		// getTextContent joins all descendant text with no separator, which is why login, first
		// name, last name and phone number appear as one string.
		assertEquals("lpetitLucPetit0140000004", parse(reply.content).getDocumentElement().getTextContent());
	}

	@Test
	public void getCustomerListByPhoneNumberAggregatesBothPlatforms() throws Exception {
		final Host.Reply reply = call("getCustomerListByPhoneNumber",
				"<nb:request " + NB + "><nb:phoneNumber>0140000001</nb:phoneNumber></nb:request>");
		assertReply("OUT", "customer", 2, reply);
		// The empty namespace counts only unqualified login elements, one per aggregated customer.
		assertEquals(2, count(reply, "", "login"));
	}

	@Test
	public void getCustomerAllInfoByLoginAndPlatform() throws Exception {
		final Host.Reply reply = byLoginAndPlatform("getCustomerAllInfoByLoginAndPlatform", "jdupont", "IPTV1");
		assertReply("OUT", "customerAllInfo", 1, reply);
		assertEquals(2, count(reply, "", "terminals"));
	}

	@Test
	public void getCustomerAllInfoByLoginAndPlatformOnFtth() throws Exception {
		// FTTH1 is started only for this test; the finally block stops it again even if an
		// assertion fails.
		host.start(FTTH_SU);
		try {
			final Host.Reply reply = byLoginAndPlatform("getCustomerAllInfoByLoginAndPlatform", "fmoreau", "FTTH1");
			assertReply("OUT", "customerAllInfo", 1, reply);
			assertEquals("fmoreau", parse(reply.content).getElementsByTagName("login").item(0).getTextContent());
		} finally {
			host.stop(FTTH_SU);
		}
	}

	@Test
	public void getCustomerInfoByLoginAndPlatform() throws Exception {
		final Host.Reply reply = byLoginAndPlatform("getCustomerInfoByLoginAndPlatform", "lpetit", "IPTV2");
		assertReply("OUT", "customerInfo", 1, reply);
		assertEquals("lpetitLucPetit0140000004", parse(reply.content).getDocumentElement().getTextContent());
	}

	@Test
	public void getCustomerMigrationInfoByLoginAndPlatform() throws Exception {
		final Host.Reply reply = byLoginAndPlatform("getCustomerMigrationInfoByLoginAndPlatform", "mmartin", "IPTV1");
		assertReply("OUT", "customerMigrationInfo", 1, reply);
		assertEquals("mmartinIPTV1", parse(reply.content).getDocumentElement().getTextContent());
	}

	@Test
	public void getCustomerTerminalListByLoginAndPlatformDropsThePhoneNumbers() throws Exception {
		// This request is unqualified, so the operation must accept elements with no namespace.
		final Host.Reply reply = call("getCustomerTerminalListByLoginAndPlatform",
				"<request><login>jdupont</login><pfsName>IPTV1</pfsName></request>");
		assertReply("OUT", "terminal", 2, reply);
		assertEquals(0, count(reply, "*", "phoneNumber"));
		// Each of the two terminals contributes its type and then its address, in order, and no
		// phone number text remains.
		assertEquals("THOMSON_IHD84127.0.1.11SAGEM_ISD4127.0.1.12",
				parse(reply.content).getDocumentElement().getTextContent());
	}

	@Test
	public void unknownCustomer() throws Exception {
		assertReply("OUT", "customerInfo", 0, call("getCustomerInfoListByLogin",
				"<nb:request " + NB + "><nb:login>nobody</nb:login></nb:request>"));
		assertReply("OUT", "customer", 0, call("getCustomerListByPhoneNumber",
				"<nb:request " + NB + "><nb:phoneNumber>0999</nb:phoneNumber></nb:request>"));
		// lpetit exists on IPTV2 but not on IPTV1, so a lookup by login and platform gives a
		// fault, while the two list lookups above give OUT with zero matches.
		assertReply("FAULT", "UnableToGetCustomerInfoException", 1,
				byLoginAndPlatform("getCustomerInfoByLoginAndPlatform", "lpetit", "IPTV1"));
		assertReply("FAULT", "UnableToGetTerminalInfoException", 1, call("getCustomerTerminalListByLoginAndPlatform",
				"<request><login>nobody</login><pfsName>IPTV1</pfsName></request>"));
	}

	@Test
	public void unknownPlatformName() throws Exception {
		assertReply("FAULT", "UnableToGetCustomerInfoException", 1,
				byLoginAndPlatform("getCustomerAllInfoByLoginAndPlatform", "jdupont", "IPTV9"));
		assertReply("FAULT", "UnableToGetCustomerInfoException", 1,
				byLoginAndPlatform("getCustomerInfoByLoginAndPlatform", "jdupont", "OTHER1"));
	}

	@Test
	public void missingLoginOrPfsName() throws Exception {
		assertReply("FAULT", "UnableToGetCustomerInfoException", 1, call("getCustomerMigrationInfoByLoginAndPlatform",
				"<nb:request " + NB + "><nb:login>mmartin</nb:login></nb:request>"));
		assertReply("FAULT", "UnableToGetCustomerInfoException", 1, call("getCustomerAllInfoByLoginAndPlatform",
				"<nb:request " + NB + "><nb:pfsName>IPTV1</nb:pfsName></nb:request>"));
		// A request root with no login at all is a fault, not an empty list.
		assertReply("FAULT", "UnableToGetCustomerByLoginException", 1, call("getCustomerInfoListByLogin",
				"<nb:request " + NB + "/>"));
	}

	@Test
	public void stoppedPlatformServiceUnitIsNotUsed() throws Exception {
		// With IPTV2 stopped only IPTV1 answers, so the phone lookup drops from 2 customers to 1
		// and IPTV2 lookups fault; the unit is restarted in finally for the later tests.
		host.stop("petals-su-newBroker-consumes-IPTV2");
		try {
			assertReply("OUT", "customer", 1, call("getCustomerListByPhoneNumber",
					"<nb:request " + NB + "><nb:phoneNumber>0140000001</nb:phoneNumber></nb:request>"));
			assertReply("FAULT", "UnableToGetCustomerInfoException", 1,
					byLoginAndPlatform("getCustomerInfoByLoginAndPlatform", "lpetit", "IPTV2"));
		} finally {
			host.start("petals-su-newBroker-consumes-IPTV2");
		}
	}
}
