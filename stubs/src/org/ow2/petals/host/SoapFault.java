/*
 * Stand-in for the remote web services the engine consumes: the fault a service answers, carrying
 * its detail element <name xmlns="namespace">message</name>.
 */
package org.ow2.petals.host;

import org.w3c.dom.Document;

public class SoapFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final Document detail;

	public SoapFault(final String namespace, final String name, final String message) {
		super(message);
		detail = Xml.newDocument();
		detail.appendChild(detail.createElementNS(namespace, "ns:" + name)).setTextContent(message);
	}

	public Document getDetail() {
		return detail;
	}
}
