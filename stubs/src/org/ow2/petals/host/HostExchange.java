/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves: a message exchange
 * (InOut or InOnly). Its role is the engine's: PROVIDER for the requests the host sends to the engine,
 * CONSUMER for the exchanges the engine creates to call other services.
 */
package org.ow2.petals.host;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

/**
 * One class serves both patterns, so an InOnly exchange here also passes an instanceof InOut test,
 * which a container's separate exchange types would not.
 */
public class HostExchange implements InOut, InOnly {

	public static final URI IN_OUT = URI.create("http://www.w3.org/2004/08/wsdl/in-out");

	public static final URI IN_ONLY = URI.create("http://www.w3.org/2004/08/wsdl/in-only");

	private final String id = UUID.randomUUID().toString();

	private final URI pattern;

	private final Role role;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private final Map<String, NormalizedMessage> messages = new HashMap<String, NormalizedMessage>();

	private ExchangeStatus status = ExchangeStatus.ACTIVE;

	private Exception error;

	private QName service;

	private QName interfaceName;

	private QName operation;

	private ServiceEndpoint endpoint;

	public HostExchange(final URI pattern, final Role role) {
		this.pattern = pattern;
		this.role = role;
	}

	public Fault createFault() {
		return new HostMessage.HostFault();
	}

	public NormalizedMessage createMessage() {
		return new HostMessage();
	}

	public String getExchangeId() {
		return id;
	}

	public URI getPattern() {
		return pattern;
	}

	/**
	 * The role is fixed at creation as the engine's, even when the host holds the exchange,
	 * whereas JBI gives the caller's role.
	 */
	public Role getRole() {
		return role;
	}

	public synchronized ServiceEndpoint getEndpoint() {
		return endpoint;
	}

	public synchronized void setEndpoint(final ServiceEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	public synchronized Exception getError() {
		return error;
	}

	public synchronized void setError(final Exception error) {
		this.error = error;
		this.status = ExchangeStatus.ERROR;
	}

	public synchronized Fault getFault() {
		return (Fault) messages.get("fault");
	}

	public synchronized void setFault(final Fault fault) {
		messages.put("fault", fault);
	}

	public synchronized NormalizedMessage getMessage(final String name) {
		return messages.get(name.toLowerCase());
	}

	/**
	 * Any name is stored, including out on an InOnly exchange, where JBI refuses an out message.
	 */
	public synchronized void setMessage(final NormalizedMessage message, final String name) {
		messages.put(name.toLowerCase(), message);
	}

	public NormalizedMessage getInMessage() {
		return getMessage("in");
	}

	public void setInMessage(final NormalizedMessage message) {
		setMessage(message, "in");
	}

	public NormalizedMessage getOutMessage() {
		return getMessage("out");
	}

	public void setOutMessage(final NormalizedMessage message) {
		setMessage(message, "out");
	}

	public synchronized QName getInterfaceName() {
		return interfaceName;
	}

	public synchronized void setInterfaceName(final QName interfaceName) {
		this.interfaceName = interfaceName;
	}

	public synchronized QName getOperation() {
		return operation;
	}

	public synchronized void setOperation(final QName operation) {
		this.operation = operation;
	}

	public synchronized QName getService() {
		return service;
	}

	public synchronized void setService(final QName service) {
		this.service = service;
	}

	public synchronized Object getProperty(final String name) {
		return properties.get(name);
	}

	public synchronized Set<String> getPropertyNames() {
		return properties.keySet();
	}

	public synchronized void setProperty(final String name, final Object value) {
		properties.put(name, value);
	}

	public synchronized ExchangeStatus getStatus() {
		return status;
	}

	public synchronized void setStatus(final ExchangeStatus status) {
		this.status = status;
	}

	public boolean isTransacted() {
		return false;
	}
}
