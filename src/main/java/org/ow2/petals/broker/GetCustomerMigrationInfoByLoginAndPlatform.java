/*
 * Translates a broker request into a call to one platform's customer migration info service, and
 * turns that service's reply back into a broker reply. The constructor registers an operation for
 * each platform key. getPlatformType reads pfsName and resolves it to a key,
 * createDocumentForRequest builds the outgoing document for that key, and
 * createDocumentForResponse rewraps the reply. Only the IPTV key has builders: FTTH and NEWTV
 * raise UnsupportedOperationException in both directions, and any other key yields null.
 */
package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.broker.platform.FTTH;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.broker.platform.NEWTV;
import org.ow2.petals.commons.threadlocal.DocumentBuilders;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Direct invocation of endpoint to get the customer migration info by login and platform type.
 */
public class GetCustomerMigrationInfoByLoginAndPlatform extends AbstractDirectAsyncOperationMonoPlatform {

	public GetCustomerMigrationInfoByLoginAndPlatform(final AbstractListener listener) {
		super(listener);

		// Each key is the platform string later compared in the create methods, and get("IPTV") in
		// createIPTVDocument reads back the operation stored under it.
		put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_INFO_SERVICE,
				IPTV.CUSTOMER_INFO_GET_CUSTOMER_MIGRATION_INFO_OPERATION));
		put("FTTH", new NewBrokerOperation(FTTH.CUSTOMER_INFO_SERVICE, FTTH.CUSTOMER_MIGRATION_INFO_OPERATION));
		put("NEWTV", new NewBrokerOperation(NEWTV.CUSTOMER_INFO_SERVICE, NEWTV.CUSTOMER_MIGRATION_INFO_OPERATION));
	}

	@Override
	public Document createDocumentForRequest(final Document document, final String platform) throws MessagingException {
		Document request = null;
		// A DocumentHelperException from reading the login is wrapped, so callers only see
		// MessagingException; UnsupportedOperationException is unchecked and passes through
		// unchanged.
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
		// A null reply gives a null response without the platform being checked.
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
		return DocumentHelper.create("UnableToGetCustomerInfoException",
				"http://exception.services.ros.orange.com");
	}

	@Override
	public Document createFaultForResponse(final Document document, final String platform) throws MessagingException {
		// This builds the same fault document as createFault; the reply document and platform are
		// not read.
		return DocumentHelper.create("UnableToGetCustomerInfoException", 
				"http://exception.services.ros.orange.com");
	}

	private Document createIPTVDocument(final Document document) throws DocumentHelperException {
		Document request = null;
		// The login is read from the service namespace, and a missing or empty login leaves the
		// request null. For login "abc" the result is the root from DocumentHelper.create holding
		// pRequete, with a loginTv child of text "abc".
		final String login = DocumentHelper.getNodeTextContent(document,
				"http://orange.com/ros/services/newbrokerTSE/v1", "login");
		if (null != login && !login.isEmpty()) {
			request = DocumentHelper.create(get("IPTV").getOperation(), "get");
			final Element root = request.getDocumentElement();
			// createElement gives these two children no namespace.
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
		// Exactly one un-namespaced return element is required, so zero or two matches fail with
		// MessagingException.
		if (null != returnList && returnList.getLength() == 1 && null != returnList.item(0)) {
			returnNode = returnList.item(0);
			if (null != returnNode) {
				response = DocumentBuilders.getNamespaceDocumentBuilder().newDocument();
				// adoptNode moves the node out of the reply into the new document and detaches it
				// from its old parent; appending it without this would raise a DOM wrong-document
				// error.
				response.adoptNode(returnNode);
				response.renameNode(returnNode, "http://orange.com/ros/services/newbrokerTSE/v1",
						"customerMigrationInfo");
				response.appendChild(returnNode);
			} else {
				throw new MessagingException("Unable to read the element return");
			}
		} else {
			throw new MessagingException("Unable to found the single, non empty and non null element return");
		}
		return response;
	}

	@Override
	public String getPlatformType(final Document document) throws MessagingException, DocumentHelperException {
		String result = null;
		final String pfsName = DocumentHelper.getNodeTextContent(document,
				"http://orange.com/ros/services/newbrokerTSE/v1", "pfsName");
		if (null != pfsName && !pfsName.isEmpty()) {
			// The raw pfsName is stored through setPlatform before the inherited
			// getPlatformType(String) maps it to a platform key.
			setPlatform(pfsName);
			result = getPlatformType(pfsName);
		} else {
			throw new MessagingException("Unable to found the pfsName element");
		}
		return result;
	}

}
