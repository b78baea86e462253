/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves: the component context
 * handed to the engine (install and workspace roots, logger, MBean server and names, delivery channel,
 * endpoint activation and lookup).
 */
package org.ow2.petals.host;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jbi.component.ComponentContext;
import javax.jbi.management.MBeanNames;
import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public class HostContext implements ComponentContext, MBeanNames {

	private final List<ServiceEndpoint> activated = new CopyOnWriteArrayList<ServiceEndpoint>();

	private final String componentName;

	private final String installRoot;

	private final String workspaceRoot;

	private final HostChannel channel;

	public HostContext(final String componentName, final String installRoot, final String workspaceRoot,
			final HostChannel channel) {
		this.componentName = componentName;
		this.installRoot = installRoot;
		this.workspaceRoot = workspaceRoot;
		this.channel = channel;
	}

	public ServiceEndpoint activateEndpoint(final QName serviceName, final String endpointName) {
		final ServiceEndpoint endpoint = new HostEndpoint(serviceName, endpointName);
		activated.add(endpoint);
		return endpoint;
	}

	public void deactivateEndpoint(final ServiceEndpoint endpoint) {
		activated.remove(endpoint);
	}

	/**
	 * An endpoint the engine activated, or else one of the binding component, which reaches every
	 * other service.
	 */
	public ServiceEndpoint getEndpoint(final QName service, final String name) {
		for (final ServiceEndpoint endpoint : activated) {
			if (endpoint.getServiceName().equals(service) && endpoint.getEndpointName().equals(name)) {
				return endpoint;
			}
		}
		// JBI gives null for an endpoint that is not activated, but this builds a new one for any
		// unknown service and name.
		return new HostEndpoint(service, name);
	}

	public ServiceEndpoint[] getEndpointsForService(final QName service) {
		final List<ServiceEndpoint> result = new ArrayList<ServiceEndpoint>();
		for (final ServiceEndpoint endpoint : activated) {
			if (endpoint.getServiceName().equals(service)) {
				result.add(endpoint);
			}
		}
		return result.toArray(new ServiceEndpoint[result.size()]);
	}

	public ServiceEndpoint[] getEndpoints(final QName interfaceName) {
		// Always empty here, whereas JBI gives the endpoints that implement the interface.
		return new ServiceEndpoint[0];
	}

	public ServiceEndpoint[] getExternalEndpoints(final QName interfaceName) {
		return new ServiceEndpoint[0];
	}

	public ServiceEndpoint[] getExternalEndpointsForService(final QName serviceName) {
		return new ServiceEndpoint[0];
	}

	/**
	 * Registration is ignored, so the external endpoint lookups stay empty.
	 */
	public void registerExternalEndpoint(final ServiceEndpoint endpoint) {
	}

	public void deregisterExternalEndpoint(final ServiceEndpoint endpoint) {
	}

	public ServiceEndpoint resolveEndpointReference(final DocumentFragment reference) {
		return null;
	}

	public Document getEndpointDescriptor(final ServiceEndpoint endpoint) {
		return null;
	}

	public String getComponentName() {
		return componentName;
	}

	public DeliveryChannel getDeliveryChannel() {
		return channel;
	}

	public String getInstallRoot() {
		return installRoot;
	}

	public String getWorkspaceRoot() {
		return workspaceRoot;
	}

	public Logger getLogger(final String suffix, final String resourceBundleName) {
		// The resource bundle argument is ignored, and each call resets the level from host.log.
		final Logger logger = Logger.getLogger(componentName + suffix);
		logger.setLevel(Level.parse(System.getProperty("host.log", "WARNING")));
		return logger;
	}

	public MBeanNames getMBeanNames() {
		return this;
	}

	public MBeanServer getMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	public ObjectName createCustomComponentMBeanName(final String customName) {
		try {
			return new ObjectName(getJmxDomainName() + ":type=custom,component=" + componentName + ",name=" + customName);
		} catch (final MalformedObjectNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getJmxDomainName() {
		return "org.ow2.petals";
	}

	public InitialContext getNamingContext() {
		return null;
	}

	public Object getTransactionManager() {
		return null;
	}
}
