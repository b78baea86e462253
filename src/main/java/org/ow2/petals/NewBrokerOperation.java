/*
 * Pairs a service QName with an operation QName; NewBrokerServiceUnitManager matches Consumes on
 * the service part only.
 */
package org.ow2.petals;

import javax.xml.namespace.QName;

public class NewBrokerOperation
{
	private QName service = null;

	private QName operation = null;

	public NewBrokerOperation(QName service, QName operation) {
		this.service = service;
		this.operation = operation;
	}

	public final QName getOperation() {
		return operation;
	}

	public final QName getService() {
		return service;
	}

}
