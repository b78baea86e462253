/*
 * Stand-in for the STB SNMP bridge web service (STBSNMPAccessService), which can't be had here. It
 * keeps, for each STB IP address of the platform data, the values of its MIB (the command sequence
 * number starts at 0) and the number of reboot commands written. readMIBSTB answers the value of an
 * OID; writeMIBSTB applies the written values and answers returnCode 1, or 0 for an unknown STB.
 */
package org.ow2.petals.host;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SnmpBridge implements WebService {

	public static final String NAMESPACE = "urn:S2F1:STBSNMPAccess:ws:snmpbridge.francetelecom.com";

	public static final String SEQUENCE_OID = "1.3.6.1.4.1.8711.101.13.1.3.1.0";

	public static final String COMMAND_OID = "1.3.6.1.4.1.8711.101.13.1.3.3.0";

	/** STB IP address -> OID -> value */
	private final Map<String, Map<String, String>> mibs = new HashMap<String, Map<String, String>>();

	private final Map<String, Integer> reboots = new HashMap<String, Integer>();

	public SnmpBridge(final NodeList terminals) {
		for (int i = 0; i < terminals.getLength(); i++) {
			final Map<String, String> mib = new HashMap<String, String>();
			mib.put(SEQUENCE_OID, "0");
			mibs.put(((Element) terminals.item(i)).getAttribute("ipAddress"), mib);
		}
	}

	public synchronized Document invoke(final Document request) throws SoapFault {
		final String operation = request.getDocumentElement().getLocalName();
		final String ip = Xml.text(request, "stbIp");
		final Map<String, String> mib = mibs.get(ip);
		final Document response = Xml.newDocument();
		final Element answer = response.createElementNS(NAMESPACE, "snmp:" + operation + "Response");
		response.appendChild(answer);
		if ("readMIBSTB".equals(operation)) {
			if (mib == null) {
				throw new SoapFault(NAMESPACE, "UnknownSTBException", "Unknown STB " + ip);
			}
			final Element result = response.createElementNS(NAMESPACE, "snmp:readMIBSTBReturn");
			answer.appendChild(result);
			final String oid = Xml.text(request, "oid");
			result.appendChild(response.createElementNS(NAMESPACE, "snmp:oid")).setTextContent(oid);
			result.appendChild(response.createElementNS(NAMESPACE, "snmp:value")).setTextContent(mib.get(oid));
		} else if ("writeMIBSTB".equals(operation)) {
			if (mib != null) {
				final NodeList parameters = request.getElementsByTagNameNS("*", "toBeWrittenParameters");
				for (int i = 0; i < parameters.getLength(); i++) {
					final Element parameter = (Element) parameters.item(i);
					final String oid = parameter.getElementsByTagNameNS("*", "oid").item(0).getTextContent();
					if (COMMAND_OID.equals(oid)) {
						reboots.merge(ip, 1, Integer::sum);
					} else {
						mib.put(oid, parameter.getElementsByTagNameNS("*", "value").item(0).getTextContent());
					}
				}
			}
			answer.appendChild(response.createElementNS(NAMESPACE, "snmp:returnCode")).setTextContent(mib == null ? "0" : "1");
		} else {
			throw new SoapFault(NAMESPACE, "UnknownOperationException", operation);
		}
		return response;
	}

	public synchronized int reboots(final String ip) {
		return reboots.getOrDefault(ip, 0);
	}

	public synchronized String value(final String ip, final String oid) {
		return mibs.get(ip).get(oid);
	}
}
