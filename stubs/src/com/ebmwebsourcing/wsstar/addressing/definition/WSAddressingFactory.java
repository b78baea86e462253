/*
 * Stand-in for the WS-Addressing library of ebmwebsourcing (com.ebmwebsourcing.wsstar:ws-addressing),
 * which no registry serves: creates endpoint references and writes them as
 * <wsa:EndpointReference><wsa:Address>...</wsa:Address></wsa:EndpointReference>
 * in the WS-Addressing 1.0 namespace.
 */
package com.ebmwebsourcing.wsstar.addressing.definition;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ebmwebsourcing.wsstar.addressing.definition.api.EndpointReferenceType;
import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;
import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingWriter;

public final class WSAddressingFactory {

	public static final String NAMESPACE = "http://www.w3.org/2005/08/addressing";

	private static final WSAddressingFactory INSTANCE = new WSAddressingFactory();

	public static WSAddressingFactory getInstance() {
		return INSTANCE;
	}

	public EndpointReferenceType newEndpointReferenceType() {
		return new EndpointReferenceType() {
			private String address;

			public String getAddress() {
				return address;
			}

			public void setAddress(final String address) {
				this.address = address;
			}
		};
	}

	public WSAddressingWriter newWSAddressingWriter() {
		return new WSAddressingWriter() {
			public Document getDocument(final EndpointReferenceType endpointReference) throws WSAddressingException {
				try {
					final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					final Document document = factory.newDocumentBuilder().newDocument();
					final Element root = document.createElementNS(NAMESPACE, "wsa:EndpointReference");
					final Element address = document.createElementNS(NAMESPACE, "wsa:Address");
					address.setTextContent(endpointReference.getAddress());
					root.appendChild(address);
					document.appendChild(root);
					return document;
				} catch (final ParserConfigurationException e) {
					throw new WSAddressingException("Unable to write the endpoint reference", e);
				}
			}
		};
	}
}
