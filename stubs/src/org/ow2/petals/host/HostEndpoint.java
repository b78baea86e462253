/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves: a service endpoint.
 */
package org.ow2.petals.host;

import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.w3c.dom.DocumentFragment;

public class HostEndpoint implements ServiceEndpoint {

	private final QName service;

	private final String name;

	public HostEndpoint(final QName service, final String name) {
		this.service = service;
		this.name = name;
	}

	public DocumentFragment getAsReference(final QName operation) {
		return null;
	}

	public String getEndpointName() {
		return name;
	}

	/**
	 * Always empty here, while a container lists the endpoint's interfaces.
	 */
	public QName[] getInterfaces() {
		return new QName[0];
	}

	public QName getServiceName() {
		return service;
	}

	@Override
	public String toString() {
		return service + ":" + name;
	}
}
