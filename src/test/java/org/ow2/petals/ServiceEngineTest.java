/*
 * Checks the engine on its own, each test building and tearing down its own host. One test starts
 * a host as EngineTestSupport does and sends an unknown operation to both services, expecting a
 * RoseUnexpectedError fault from each. The other installs from a copy of the descriptor without
 * the driver element and expects install to fail with a JBIException whose cause names the driver.
 */
package org.ow2.petals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.jbi.JBIException;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.petals.host.Host;
import org.ow2.petals.pairingdb.database.PairingDbAccessFactory;

/**
 * Job 0: the engine installs and starts from its descriptor and answers on both endpoints.
 */
public class ServiceEngineTest {

	@Test
	public void startsAndAnswersOnBothEndpoints() throws Exception {
		final Host host = EngineTestSupport.start();
		try {
			for (final QName service : new QName[] {
					Constants.BROKER_SERVICE, Constants.PAIRING_DB_SERVICE }) {
				final Host.Reply reply = EngineTestSupport.call(host, service, "unknownOperation", "<unknown/>");
				assertEquals("FAULT", reply.kind);
				assertEquals(1, EngineTestSupport.count(reply, "http://exception.services.example", "RoseUnexpectedError"));
			}
		} finally {
			host.shutdown();
		}
	}

	@Test
	public void initFailsWithoutDatabaseDriver() throws Exception {
		// A temporary install root that holds only META-INF/jbi.xml.
		final File installRoot = Files.createTempDirectory("newBroker").toFile();
		new File(installRoot, "META-INF").mkdirs();
		final String descriptor = new String(Files.readAllBytes(
				new File(EngineTestSupport.INSTALL_ROOT, "META-INF/jbi.xml").toPath()), "UTF-8");
		Files.write(new File(installRoot, "META-INF/jbi.xml").toPath(),
				descriptor.replaceAll("<newBroker:databaseDriver>.*</newBroker:databaseDriver>", "").getBytes("UTF-8"));
		try {
			new Host(installRoot).install();
			fail("init must fail without a driver");
		} catch (final JBIException e) {
			assertTrue(e.getCause().getMessage().contains("Unable to read the driver name"));
		} finally {
			// The static close runs in finally, whether or not install threw.
			PairingDbAccessFactory.close();
		}
	}
}
