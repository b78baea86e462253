/*
 * Stand-in for the WS-Addressing library of ebmwebsourcing (com.ebmwebsourcing.wsstar:ws-addressing),
 * which no registry serves: a WS-Addressing endpoint reference, reduced to its Address.
 */
package com.ebmwebsourcing.wsstar.addressing.definition.api;

public interface EndpointReferenceType {

	String getAddress();

	void setAddress(String address);
}
