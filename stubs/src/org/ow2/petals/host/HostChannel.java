/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves: the engine's delivery channel.
 * The engine accepts from it what the host delivers, and what the engine sends goes to the host.
 */
package org.ow2.petals.host;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.InOptionalOut;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessageExchange.Role;
import javax.jbi.messaging.MessageExchangeFactory;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.RobustInOnly;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

public class HostChannel implements DeliveryChannel, MessageExchangeFactory {

	private final BlockingQueue<MessageExchange> inbox = new LinkedBlockingQueue<MessageExchange>();

	private final Host host;

	public HostChannel(final Host host) {
		this.host = host;
	}

	/**
	 * Hands an exchange to the engine.
	 */
	public void deliver(final MessageExchange exchange) {
		inbox.add(exchange);
	}

	public MessageExchange accept() throws MessagingException {
		try {
			return inbox.take();
		} catch (final InterruptedException e) {
			throw new MessagingException(e);
		}
	}

	public MessageExchange accept(final long timeout) throws MessagingException {
		try {
			return inbox.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException e) {
			throw new MessagingException(e);
		}
	}

	public void send(final MessageExchange exchange) {
		host.fromEngine((HostExchange) exchange);
	}

	public boolean sendSync(final MessageExchange exchange) throws MessagingException {
		// Always throws, whereas JBI's sendSync blocks until the exchange comes back.
		throw new MessagingException("The host stand-in carries asynchronous sends only");
	}

	public boolean sendSync(final MessageExchange exchange, final long timeout) throws MessagingException {
		return sendSync(exchange);
	}

	public void close() {
		inbox.clear();
	}

	public MessageExchangeFactory createExchangeFactory() {
		return this;
	}

	/**
	 * The interface, endpoint or service argument is ignored here, unlike JBI, where the factory
	 * presets it on each exchange it creates.
	 */
	public MessageExchangeFactory createExchangeFactory(final QName interfaceName) {
		return this;
	}

	public MessageExchangeFactory createExchangeFactory(final ServiceEndpoint endpoint) {
		return this;
	}

	public MessageExchangeFactory createExchangeFactoryForService(final QName serviceName) {
		return this;
	}

	/**
	 * Always InOut here, while a JBI container takes the pattern from the operation's definition.
	 */
	public MessageExchange createExchange(final QName serviceName, final QName operationName) {
		final HostExchange exchange = new HostExchange(HostExchange.IN_OUT, Role.CONSUMER);
		exchange.setService(serviceName);
		exchange.setOperation(operationName);
		return exchange;
	}

	public MessageExchange createExchange(final URI pattern) throws MessagingException {
		if (!HostExchange.IN_OUT.equals(pattern) && !HostExchange.IN_ONLY.equals(pattern)) {
			throw new MessagingException("The host stand-in carries InOut and InOnly exchanges only, not " + pattern);
		}
		return new HostExchange(pattern, Role.CONSUMER);
	}

	public InOnly createInOnlyExchange() {
		return new HostExchange(HostExchange.IN_ONLY, Role.CONSUMER);
	}

	public InOut createInOutExchange() {
		return new HostExchange(HostExchange.IN_OUT, Role.CONSUMER);
	}

	/**
	 * JBI factories create InOptionalOut and RobustInOnly exchanges, but this stub refuses both.
	 */
	public InOptionalOut createInOptionalOutExchange() throws MessagingException {
		throw new MessagingException("The host stand-in carries InOut and InOnly exchanges only");
	}

	public RobustInOnly createRobustInOnlyExchange() throws MessagingException {
		throw new MessagingException("The host stand-in carries InOut and InOnly exchanges only");
	}
}
