/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves. It does the container's part,
 * and no more: installs and starts the component from its descriptor, deploys service units into it,
 * carries the message exchanges between the engine's delivery channel and the other parties, sends
 * requests in as a requester and, as the binding component, hands the engine's own calls to the web
 * service stand-in found at the WS-Addressing address of each call.
 *
 * Start: Host <service> <operation> <request-file> [<service> <operation> <request-file> ...]
 * (service and operation are local names in the engine's namespace). System properties: host.install
 * (install root, target/classes), host.su (folders of service units to deploy and start, stubs/su),
 * host.platforms (web service stand-ins, stubs/platforms.xml), host.timeout (seconds, 30),
 * host.log (engine log level, WARNING).
 */
package org.ow2.petals.host;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jbi.component.Component;
import javax.jbi.component.ServiceUnitManager;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessageExchange.Role;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.ow2.petals.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Host {

	public static final String ADDRESSING_PROPERTY = "com.ebmwebsourcing.wsstar.addressing";

	public static final String WSA_NAMESPACE = "http://www.w3.org/2005/08/addressing";

	/**
	 * The answer to a request: kind is OUT, FAULT, ERROR or DONE; content the XML or the error message.
	 */
	public static final class Reply {

		public final String kind;

		public final String content;

		Reply(final String kind, final String content) {
			this.kind = kind;
			this.content = content;
		}

		@Override
		public String toString() {
			return kind + (content == null ? "" : " " + content);
		}
	}

	private final HostChannel channel = new HostChannel(this);

	private final Map<String, WebService> services = new ConcurrentHashMap<String, WebService>();

	private final Map<String, BlockingQueue<HostExchange>> pending = new ConcurrentHashMap<String, BlockingQueue<HostExchange>>();

	private final List<String> serviceUnits = Collections.synchronizedList(new ArrayList<String>());

	private final ExecutorService binding = Executors.newCachedThreadPool(r -> {
		final Thread thread = new Thread(r, "host-binding");
		thread.setDaemon(true);
		return thread;
	});

	private final File installRoot;

	private HostContext context;

	private Component component;

	public Host(final File installRoot) {
		this.installRoot = installRoot;
	}

	/**
	 * Installs the component described by META-INF/jbi.xml of the install root, then inits and starts it.
	 */
	public void install() throws Exception {
		final Document descriptor = Xml.parse(new File(installRoot, "META-INF/jbi.xml"));
		final String name = Xml.text(descriptor, "name");
		final File workspace = new File(System.getProperty("java.io.tmpdir"), name + "-workspace");
		workspace.mkdirs();
		context = new HostContext(name, installRoot.getAbsolutePath(), workspace.getAbsolutePath(), channel);
		component = (Component) Thread.currentThread().getContextClassLoader()
				.loadClass(Xml.text(descriptor, "component-class-name")).getDeclaredConstructor().newInstance();
		component.getLifeCycle().init(context);
		component.getLifeCycle().start();
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Deploys, inits and starts the service unit of that folder (named after it).
	 */
	public void deploy(final File serviceUnit) throws Exception {
		final ServiceUnitManager manager = component.getServiceUnitManager();
		final String name = serviceUnit.getName();
		manager.deploy(name, serviceUnit.getAbsolutePath());
		serviceUnits.add(name);
		manager.init(name, serviceUnit.getAbsolutePath());
		manager.start(name);
	}

	public void stop(final String serviceUnit) throws Exception {
		component.getServiceUnitManager().stop(serviceUnit);
	}

	public void start(final String serviceUnit) throws Exception {
		component.getServiceUnitManager().start(serviceUnit);
	}

	/**
	 * Stops, shuts down and undeploys the service units, then stops and shuts down the component.
	 */
	public void shutdown() throws Exception {
		final ServiceUnitManager manager = component.getServiceUnitManager();
		for (final String name : new ArrayList<String>(serviceUnits)) {
			manager.stop(name);
			manager.shutDown(name);
			manager.undeploy(name, null);
		}
		serviceUnits.clear();
		component.getLifeCycle().stop();
		component.getLifeCycle().shutDown();
		binding.shutdownNow();
	}

	/**
	 * Binds a web service stand-in at an address.
	 */
	public void bind(final String address, final WebService service) {
		services.put(address, service);
	}

	public WebService service(final String address) {
		return services.get(address);
	}

	/**
	 * Binds the platform stand-ins of the file: each platform element, and the STB SNMP bridge, which
	 * knows the terminals of all the platforms.
	 */
	public void bindPlatforms(final File file) throws Exception {
		final Document document = Xml.parse(file);
		final NodeList platforms = document.getElementsByTagName("platform");
		for (int i = 0; i < platforms.getLength(); i++) {
			final Element platform = (Element) platforms.item(i);
			bind(platform.getAttribute("address"), new TvPlatform(platform));
		}
		final Element bridge = (Element) document.getElementsByTagName("snmpbridge").item(0);
		bind(bridge.getAttribute("address"), new SnmpBridge(document.getElementsByTagName("terminal")));
	}

	/**
	 * Sends a request to the engine's endpoint for the service, waits for the answer and, for an
	 * active InOut answer, sends DONE back.
	 */
	public Reply call(final QName service, final QName operation, final Document request, final URI pattern)
			throws Exception {
		final ServiceEndpoint[] endpoints = context.getEndpointsForService(service);
		if (endpoints.length == 0) {
			throw new MessagingException("No endpoint is activated for the service " + service);
		}
		final HostExchange exchange = new HostExchange(pattern, Role.PROVIDER);
		exchange.setService(service);
		exchange.setOperation(operation);
		exchange.setEndpoint(endpoints[0]);
		final NormalizedMessage in = exchange.createMessage();
		in.setContent(new DOMSource(request));
		exchange.setMessage(in, "in");
		final BlockingQueue<HostExchange> answer = new ArrayBlockingQueue<HostExchange>(1);
		pending.put(exchange.getExchangeId(), answer);
		channel.deliver(exchange);
		final HostExchange done = answer.poll(Long.getLong("host.timeout", 30), TimeUnit.SECONDS);
		pending.remove(exchange.getExchangeId());
		if (done == null) {
			throw new MessagingException("No answer from the engine for " + operation);
		}
		final Reply reply;
		if (exchange.getStatus() == ExchangeStatus.ERROR) {
			reply = new Reply("ERROR", String.valueOf(exchange.getError()));
		} else if (exchange.getFault() != null) {
			reply = new Reply("FAULT", Xml.toString(exchange.getFault().getContent()));
		} else if (exchange.getOutMessage() != null && exchange.getOutMessage().getContent() != null) {
			reply = new Reply("OUT", Xml.toString(exchange.getOutMessage().getContent()));
		} else {
			reply = new Reply(exchange.getStatus().toString().toUpperCase(), null);
		}
		if (exchange.getStatus() == ExchangeStatus.ACTIVE) {
			exchange.setStatus(ExchangeStatus.DONE);
			channel.deliver(exchange);
		}
		return reply;
	}

	/**
	 * What the engine sends: the answer to one of the host's requests, or a call of its own to a
	 * consumed service, or the status closing such a call.
	 */
	void fromEngine(final HostExchange exchange) {
		if (exchange.getRole() == Role.PROVIDER) {
			final BlockingQueue<HostExchange> answer = pending.get(exchange.getExchangeId());
			if (answer != null) {
				answer.offer(exchange);
			}
		} else if (exchange.getStatus() == ExchangeStatus.ACTIVE && exchange.getFault() == null
				&& exchange.getMessage("out") == null) {
			binding.execute(() -> invoke(exchange));
		}
	}

	/**
	 * The binding component: calls the web service at the address of the exchange, and hands its
	 * answer back to the engine.
	 */
	private void invoke(final HostExchange exchange) {
		try {
			if (exchange.getEndpoint() == null) {
				exchange.setEndpoint(new HostEndpoint(exchange.getService(), "binding"));
			}
			final NormalizedMessage in = exchange.getMessage("in");
			final Object reference = in.getProperty(ADDRESSING_PROPERTY);
			final String address = reference instanceof Document
					? ((Document) reference).getElementsByTagNameNS(WSA_NAMESPACE, "Address").item(0).getTextContent()
					: null;
			final WebService service = address == null ? null : services.get(address);
			if (service == null) {
				throw new MessagingException("No service answers at the address " + address);
			}
			final Document request = Xml.toDocument(in.getContent());
			try {
				final Document response = service.invoke(request);
				if (HostExchange.IN_OUT.equals(exchange.getPattern())) {
					final NormalizedMessage out = exchange.createMessage();
					out.setContent(new DOMSource(response));
					exchange.setMessage(out, "out");
				} else {
					exchange.setStatus(ExchangeStatus.DONE);
				}
			} catch (final SoapFault e) {
				final Fault fault = exchange.createFault();
				fault.setContent(new DOMSource(e.getDetail()));
				exchange.setFault(fault);
			}
		} catch (final Exception e) {
			exchange.setError(e);
		}
		channel.deliver(exchange);
	}

	public static void main(final String[] args) throws Exception {
		if (args.length == 0 || args.length % 3 != 0) {
			System.err.println("usage: Host <service> <operation> <request-file> [<service> <operation> <request-file> ...]");
			System.exit(2);
		}
		final Host host = new Host(new File(System.getProperty("host.install", "target/classes")));
		host.bindPlatforms(new File(System.getProperty("host.platforms", "stubs/platforms.xml")));
		host.install();
		try {
			for (final String folder : System.getProperty("host.su", "stubs/su").split(",")) {
				final File[] serviceUnits = new File(folder).listFiles(File::isDirectory);
				Arrays.sort(serviceUnits);
				for (final File serviceUnit : serviceUnits) {
					host.deploy(serviceUnit);
				}
			}
			for (int i = 0; i < args.length; i += 3) {
				final Reply reply = host.call(new QName(Constants.NAMESPACE, args[i]),
						new QName(Constants.NAMESPACE, args[i + 1]), Xml.parse(new File(args[i + 2])),
						HostExchange.IN_OUT);
				System.out.println("== " + args[i] + " " + args[i + 1] + " " + args[i + 2]);
				System.out.println(reply);
			}
		} finally {
			host.shutdown();
		}
	}
}
