package org.ow2.petals;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.ow2.petals.host.Host;
import org.ow2.petals.host.HostExchange;
import org.ow2.petals.host.Xml;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Starts the engine in the host stand-in, as the README's start does, and sends it requests. The tests
 * that extend it share one engine per class.
 */
public class EngineTestSupport {

	/**
	 * The compiled resources serve as the install root; META-INF/jbi.xml is read from here.
	 */
	public static final File INSTALL_ROOT = new File("target/classes");

	protected static Host host;

	/**
	 * One engine for each test class, shut down after the last test of that class.
	 */
	@BeforeClass
	public static void startEngine() throws Exception {
		host = start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		host.shutdown();
	}

	/**
	 * The host with the platform stand-ins, the engine installed and started, and the service units of
	 * stubs/su deployed and started.
	 */
	public static Host start() throws Exception {
		final Host host = new Host(INSTALL_ROOT);
		host.bindPlatforms(new File("stubs/platforms.xml"));
		host.install();
		// listFiles returns null if stubs/su is missing, and its order is unspecified, so the
		// deploy order is not fixed.
		for (final File serviceUnit : new File("stubs/su").listFiles(File::isDirectory)) {
			host.deploy(serviceUnit);
		}
		return host;
	}

	public static Host.Reply call(final Host host, final QName service, final String operation, final String request)
			throws Exception {
		// Requests default to IN_OUT; pass HostExchange.IN_ONLY to send without expecting an
		// answer.
		return call(host, service, operation, request, HostExchange.IN_OUT);
	}

	public static Host.Reply call(final Host host, final QName service, final String operation, final String request,
			final URI pattern) throws Exception {
		return host.call(service, new QName(Constants.NAMESPACE, operation), parse(request), pattern);
	}

	public static Document parse(final String xml) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS would find no elements.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Number of elements of that namespace and local name in the reply.
	 */
	public static int count(final Host.Reply reply, final String namespace, final String localName) throws Exception {
		return parse(reply.content).getElementsByTagNameNS(namespace, localName).getLength();
	}

	/**
	 * Runs SQL statements on the pairing database named by the component descriptor.
	 */
	public static void sql(final String... statements) throws Exception {
		final Document descriptor = Xml.parse(new File(INSTALL_ROOT, "META-INF/jbi.xml"));
		// Connection and statement close even if a statement fails. The statements run in order,
		// and the first failure stops the rest.
		try (Connection connection = DriverManager.getConnection(Xml.text(descriptor, "databaseUri"),
				Xml.text(descriptor, "databaseUser"), Xml.text(descriptor, "databasePassword"));
				Statement statement = connection.createStatement()) {
			for (final String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
