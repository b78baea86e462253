/*
 * Translates a broker request into a call to the IPTV customer terminals service and reshapes that
 * service's reply. getPlatformType resolves the platform key from pfsName, and
 * createDocumentForRequest builds a pRequete/loginTv request from the login.
 * createDocumentForResponse rewraps the single return element as terminalList, drops every
 * phoneNumber element and renames each terminals element to terminal. Login and pfsName are read
 * from the empty namespace. A reply whose return count is not one, or whose return has no
 * children, yields null rather than an exception.
 */
package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.commons.threadlocal.DocumentBuilders;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Direct invocation of endpoint to get the customer's terminals by login and platform type.
 */
public class GetCustomerTerminalListByLoginAndPlatform extends AbstractDirectAsyncOperationMonoPlatform {

	public GetCustomerTerminalListByLoginAndPlatform(final AbstractListener listener) {
		super(listener);
		// Only the IPTV key is stored; FTTH and NEWTV have no entry but are still matched below,
		// where they throw UnsupportedOperationException.
		put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_TERMINALS_SERVICE, IPTV.CUSTOMER_TERMINALS_OPERATION));
	}

	@Override
	public Document createDocumentForRequest(final Document document, final String platform) throws MessagingException {
		Document request = null;
		try {
			if ("IPTV".equals(platform)) {
				request = createIPTVDocument(document);
			} else if ("FTTH".equals(platform)) {
				throw new UnsupportedOperationException();
			} else if ("NEWTV".equals(platform)) {
				throw new UnsupportedOperationException();
			}
		} catch (final DocumentHelperException e) {
			throw new MessagingException(e);
		}
		return request;
	}

	@Override
	public Document createDocumentForResponse(final Document document, final String platform) throws MessagingException {
		Document response = null;
		// A null reply, or a platform other than the three named, returns null.
		if (null != document) {
			if ("IPTV".equals(platform)) {
				response = createIPTVResponseDocument(document);
			} else if ("FTTH".equals(platform)) {
				throw new UnsupportedOperationException();
			} else if ("NEWTV".equals(platform)) {
				throw new UnsupportedOperationException();
			}
		}
		return response;
	}

	@Override
	public Document createFault() throws MessagingException {
		return DocumentHelper.create("UnableToGetTerminalInfoException", "http://exception.services.ros.orange.com");
	}

	@Override
	public Document createFaultForResponse(final Document document, final String platform) throws MessagingException {
		Document response = null;
		// if the no exception found OR only from another namespace -> generate UnableToGetTerminalInfoException
		final NodeList namespaceNode = document.getElementsByTagNameNS("http://getterminalinfo.services.stv.orange.com",
				"TerminalNotFoundException");
		// When the reply holds one or more TerminalNotFoundException elements in that namespace,
		// response stays null and no replacement fault is built.
		if (namespaceNode == null || namespaceNode.getLength() == 0) {
			response = DocumentHelper.create("UnableToGetTerminalInfoException",
					"http://exception.services.ros.orange.com");
		}
		return response;
	}

	private Document createIPTVDocument(final Document document) throws DocumentHelperException {
		Document request = null;
		// The login is read from the empty namespace, and a missing or empty value leaves the
		// request null. For login "abc" the request holds pRequete with a loginTv child of text
		// "abc", both created without a namespace.
		final String login = DocumentHelper.getNodeTextContent(document, "", "login");
		if (null != login && !login.isEmpty()) {
			request = DocumentHelper.create(get("IPTV").getOperation(), "get");
			final Element root = request.getDocumentElement();
			final Element pRequete = request.createElement("pRequete");
			final Element loginTv = request.createElement("loginTv");
			loginTv.setTextContent(login);

			pRequete.appendChild(loginTv);
			root.appendChild(pRequete);
		}
		return request;
	}

	private Document createIPTVResponseDocument(final Document document) throws MessagingException {
		Document response = null;
		Node returnNode = null;
		final NodeList returnList = document.getElementsByTagNameNS("", "return");
		// retrieve children of ${return} and rename ${return} to pr3:terminalList
		if (null != returnList && returnList.getLength() == 1 && null != returnList.item(0)) {
			returnNode = returnList.item(0);
			// A return element with no children leaves the response null, as does any count of
			// return elements other than one; neither case throws.
			if (null != returnNode && returnNode.hasChildNodes()) {
				response = DocumentBuilders.getNamespaceDocumentBuilder().newDocument();
				// adoptNode detaches return from the reply and moves it into the new document,
				// which appendChild needs in order to avoid a DOM wrong-document error.
				response.adoptNode(returnNode);
				response.renameNode(returnNode, "http://orange.com/ros/services/newbrokerTSE/v1", "terminalList");
				response.appendChild(returnNode);

				// remove ${return}/${pr1:terminals}/${pr2:phoneNumber}
				// (the list is live, so it is walked from the end)
				final NodeList phoneNumberList = response.getElementsByTagNameNS("", "phoneNumber");
				if (null != phoneNumberList) {
					// For example, with phoneNumber elements at indexes 0 to 2, removing index 2,
					// then 1, then 0 keeps each remaining index valid as the list shrinks.
					for (int i = phoneNumberList.getLength() - 1; i >= 0; i--) {
						final Node phoneNumberNode = phoneNumberList.item(i);
						final Node phoneNumberParentNode = phoneNumberNode.getParentNode();
						if (phoneNumberParentNode != null) {
							phoneNumberParentNode.removeChild(phoneNumberNode);
						}
					}
				}

				// tranform ${return}/${pr1:terminals} in ${return}/${pr3:terminal}
				// (the list is live, so it is walked from the end)
				final NodeList terminalsList = response.getElementsByTagNameNS("", "terminals");
				if (null != terminalsList) {
					for (int i = terminalsList.getLength() - 1; i >= 0; i--) {
						final Node terminalsNode = terminalsList.item(i);
						if (terminalsNode != null) {
							// The new namespace is the one given to terminalList above, so each
							// terminal shares its root's namespace; once renamed, the node no
							// longer matches the un-namespaced terminals query.
							response.renameNode(terminalsNode, response.getDocumentElement().getNamespaceURI(),
									"terminal");
						} else {
							throw new MessagingException("Unable to read the element terminals");
						}
					}
				}
			}
		}
		return response;
	}

	@Override
	public String getPlatformType(final Document document) throws MessagingException, DocumentHelperException {
		String result = null;
		// pfsName is looked up in the empty namespace and stored through setPlatform before the
		// inherited getPlatformType(String) maps it to a platform key; a missing or empty value
		// raises MessagingException.
		final String pfsName = DocumentHelper.getNodeTextContent(document, "", "pfsName");
		if (null != pfsName && !pfsName.isEmpty()) {
			setPlatform(pfsName);
			result = getPlatformType(pfsName);
		} else {
			throw new MessagingException("Unable to found the pfsName element");
		}
		return result;
	}

}
