/*
 * Stand-in for the remote web services the engine consumes (TV platforms, STB SNMP bridge), which
 * can't be had here: a document/literal service answering a request document.
 */
package org.ow2.petals.host;

import org.w3c.dom.Document;

public interface WebService {

	/**
	 * @return the response document
	 * @throws SoapFault the fault the service answers instead
	 */
	Document invoke(Document request) throws SoapFault;
}
