/*
 * Stand-in for the WS-Addressing library of ebmwebsourcing (com.ebmwebsourcing.wsstar:ws-addressing),
 * which no registry serves: writes an endpoint reference as a DOM document.
 */
package com.ebmwebsourcing.wsstar.addressing.definition.api;

import org.w3c.dom.Document;

public interface WSAddressingWriter {

	Document getDocument(EndpointReferenceType endpointReference) throws WSAddressingException;
}
