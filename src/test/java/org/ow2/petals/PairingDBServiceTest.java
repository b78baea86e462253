/*
 * Exercises each PairingDBService operation against the pairing database. A Before method rewrites
 * routing and mapping_pfs to two platforms and two customers sharing one phone number, so each
 * test starts from the same rows whatever earlier tests wrote. Reads go through out, which
 * requires an OUT reply and returns its joined text. Failures go through assertFault, which
 * requires a FAULT holding one element with the exception's local name. Writes are checked by
 * reading back with another operation.
 */
package org.ow2.petals;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.ow2.petals.host.Host;
import org.ow2.petals.host.HostExchange;

/**
 * The seven PairingDBService operations, through the host stand-in and the pairing database.
 */
public class PairingDBServiceTest extends EngineTestSupport {

	/**
	 * Namespace declaration for the ros prefix, spliced into request roots; ROS_NS holds the same
	 * URI for counting reply elements.
	 */
	private static final String ROS = "xmlns:ros='http://ros.example/services/newbrokerTSE/v1'";

	private static final String ROS_NS = "http://ros.example/services/newbrokerTSE/v1";

	@Before
	public void rows() throws Exception {
		// routing is cleared before mapping_pfs and the platforms are inserted before the
		// customers, so each routing row's pfs id (1 or 2) points at a platform row; jdupont2 has
		// empty giaddr and icc.
		sql("DELETE FROM routing", "DELETE FROM mapping_pfs",
				"INSERT INTO mapping_pfs VALUES (1, 'IPTV1'), (2, 'IPTV2')",
				"INSERT INTO routing VALUES ('jdupont', 'gi', 'icc', 1, 'Dupont', 'Jean', '0140000001')",
				"INSERT INTO routing VALUES ('jdupont2', '', '', 2, 'Dupont', 'Jean', '0140000001')");
	}

	private static Host.Reply call(final String operation, final String request) throws Exception {
		return call(host, Constants.PAIRING_DB_SERVICE, operation, request);
	}

	/**
	 * Returns getTextContent of the reply root, all descendant text joined with no separator.
	 */
	private static String out(final String operation, final String request) throws Exception {
		final Host.Reply reply = call(operation, request);
		assertEquals(reply.content, "OUT", reply.kind);
		return parse(reply.content).getDocumentElement().getTextContent();
	}

	private static void assertFault(final String exception, final String operation, final String request) throws Exception {
		final Host.Reply reply = call(operation, request);
		assertEquals("FAULT", reply.kind);
		assertEquals(reply.content, 1, count(reply, "*", exception));
	}

	@Test
	public void selectPfsIdByName() throws Exception {
		// IPTV2 was inserted with id 2 in rows.
		assertEquals("2", out("selectPfsIdByName", "<ros:pfsName " + ROS + ">IPTV2</ros:pfsName>"));
	}

	@Test
	public void selectPfsNameById() throws Exception {
		assertEquals("IPTV1", out("selectPfsNameById", "<ros:pfsId " + ROS + ">1</ros:pfsId>"));
	}

	@Test
	public void selectPfsNameByLogin() throws Exception {
		// jdupont2's routing row carries pfs id 2, which maps to IPTV2.
		assertEquals("IPTV2", out("selectPfsNameByLogin",
				"<ros:selectPfsNameByLogin " + ROS + ">jdupont2</ros:selectPfsNameByLogin>"));
	}

	@Test
	public void selectRoutingByLogin() throws Exception {
		// phoneNumber, login, giaddr, icc, pfs, firstName, lastName
		assertEquals("0140000001jdupontgiicc1JeanDupont",
				out("selectRoutingByLogin", "<ros:login " + ROS + ">jdupont</ros:login>"));
	}

	@Test
	public void selectRoutingByPhoneNumber() throws Exception {
		final Host.Reply reply = call("selectRoutingByPhoneNumber",
				"<bro:phoneNumber xmlns:bro='http://broker.example/ros/services/newbrokerTSE/v1'>0140000001</bro:phoneNumber>");
		assertEquals("OUT", reply.kind);
		// Both routing rows share 0140000001, so the reply holds two unqualified routing elements;
		// this request uses the broker namespace, not ros.
		assertEquals(2, count(reply, "", "routing"));
	}

	@Test
	public void updateRoutingByLogin() throws Exception {
		// The update moves jdupont from IPTV1 to IPTV2, which the following lookup confirms.
		assertEquals("OUT", call("updateRoutingByLogin",
				"<update><login>jdupont</login><pfsName>IPTV2</pfsName></update>").kind);
		assertEquals("IPTV2", out("selectPfsNameByLogin",
				"<ros:selectPfsNameByLogin " + ROS + ">jdupont</ros:selectPfsNameByLogin>"));
	}

	@Test
	public void insertIntoRouting() throws Exception {
		final Host.Reply reply = call("insertIntoRouting", "<insert><login>nnoel</login><pfsName>IPTV2</pfsName>"
				+ "<lastName>Noel</lastName><firstName>Nina</firstName><phoneNumber>0140000009</phoneNumber></insert>");
		// A successful insert answers with one empty element in the ros namespace.
		assertEquals(1, count(reply, ROS_NS, "empty"));
		// The read-back has no giaddr or icc text, so login nnoel is followed directly by pfs id
		// 2, giving "0140000009nnoel2NinaNoel".
		assertEquals("0140000009nnoel2NinaNoel", out("selectRoutingByLogin", "<ros:login " + ROS + ">nnoel</ros:login>"));
	}

	/**
	 * Every attempt of the update and of the insert fails as a deadlock does (MariaDB error 1213).
	 */
	@Test
	public void deadlockOnEveryAttemptIsAFault() throws Exception {
		// The triggers raise SQLSTATE 40001 with error 1213 before every update or insert on
		// routing, so each retry fails the same way and the operation must end in a fault.
		final String deadlock = " ON routing FOR EACH ROW SIGNAL SQLSTATE '40001' SET MYSQL_ERRNO = 1213";
		sql("CREATE OR REPLACE TRIGGER update_deadlock BEFORE UPDATE" + deadlock,
				"CREATE OR REPLACE TRIGGER insert_deadlock BEFORE INSERT" + deadlock);
		try {
			assertFault("UnableToUpdatePairingDB", "updateRoutingByLogin",
					"<update><login>jdupont</login><pfsName>IPTV2</pfsName></update>");
			assertFault("UnableToUpdatePairingDB", "insertIntoRouting", "<insert><login>nnoel</login><pfsName>IPTV2</pfsName>"
					+ "<lastName>Noel</lastName><firstName>Nina</firstName><phoneNumber>0140000009</phoneNumber></insert>");
		} finally {
			// The triggers are dropped even on failure; otherwise the next test's Before inserts
			// would hit them.
			sql("DROP TRIGGER IF EXISTS update_deadlock", "DROP TRIGGER IF EXISTS insert_deadlock");
		}
	}

	@Test
	public void unknownPlatformNameOrId() throws Exception {
		assertFault("UnknownRosePlatformException", "selectPfsIdByName", "<ros:pfsName " + ROS + ">NEWTV9</ros:pfsName>");
		assertFault("UnknownRosePlatformException", "selectPfsNameById", "<ros:pfsId " + ROS + ">9</ros:pfsId>");
		// A non-numeric id gives the same unknown-platform fault as a missing one, not a parse
		// error.
		assertFault("UnknownRosePlatformException", "selectPfsNameById", "<ros:pfsId " + ROS + ">two</ros:pfsId>");
		// An update naming an unknown platform fails as a database update, not as an unknown
		// platform.
		assertFault("UnableToUpdatePairingDB", "updateRoutingByLogin",
				"<update><login>jdupont</login><pfsName>NEWTV9</pfsName></update>");
	}

	@Test
	public void unknownLoginOrPhoneNumber() throws Exception {
		// An unknown login on selectPfsNameByLogin faults as an unknown platform, not as an
		// unknown login.
		assertFault("UnknownRosePlatformException", "selectPfsNameByLogin",
				"<ros:selectPfsNameByLogin " + ROS + ">nobody</ros:selectPfsNameByLogin>");
		assertFault("UnknownCustomerLoginException", "selectRoutingByLogin", "<ros:login " + ROS + ">nobody</ros:login>");
		assertFault("UnknownCustomerIdentifierException", "selectRoutingByPhoneNumber",
				"<bro:phoneNumber xmlns:bro='http://broker.example/ros/services/newbrokerTSE/v1'>0999</bro:phoneNumber>");
	}

	@Test
	public void emptyMissingOrDuplicateElement() throws Exception {
		// These fault: an empty login, a root with the wrong local name, an insert missing
		// phoneNumber, and an insert of the existing login jdupont.
		assertFault("UnknownCustomerLoginException", "selectRoutingByLogin", "<ros:login " + ROS + "></ros:login>");
		assertFault("UnknownRosePlatformException", "selectPfsIdByName", "<ros:other " + ROS + ">IPTV1</ros:other>");
		assertFault("UnableToUpdatePairingDB", "insertIntoRouting",
				"<insert><login>nnoel</login><pfsName>IPTV2</pfsName><lastName>Noel</lastName><firstName>Nina</firstName></insert>");
		assertFault("UnableToUpdatePairingDB", "insertIntoRouting", "<insert><login>jdupont</login><pfsName>IPTV2</pfsName>"
				+ "<lastName>Dupont</lastName><firstName>Jean</firstName><phoneNumber>0140000001</phoneNumber></insert>");
	}

	@Test
	public void inOnlyExchangeIsClosedWithoutWriting() throws Exception {
		// With InOnly the host reports DONE with no content, and the lookup afterwards shows nnoel
		// was not inserted.
		final Host.Reply reply = call(host, Constants.PAIRING_DB_SERVICE, "insertIntoRouting",
				"<insert><login>nnoel</login><pfsName>IPTV2</pfsName><lastName>Noel</lastName><firstName>Nina</firstName>"
						+ "<phoneNumber>0140000009</phoneNumber></insert>", HostExchange.IN_ONLY);
		assertEquals("DONE", reply.kind);
		assertFault("UnknownCustomerLoginException", "selectRoutingByLogin", "<ros:login " + ROS + ">nnoel</ros:login>");
	}
}
