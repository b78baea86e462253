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
 * Operation getting all the customer information by login and platform.
 */
public class GetCustomerAllInfoByLoginAndPlatform extends AbstractDirectAsyncOperationMonoPlatform {

	/**
	 * Constructor that defined the platform {@link NewBrokerOperation}.
	 * 
	 * @param listener
	 *            the {@link AbstractListener} creating the operation.
	 */
	public GetCustomerAllInfoByLoginAndPlatform(AbstractListener listener) {
		// The keys registered here are the same strings that createDocumentForRequest and
		// createDocumentForResponse compare against. Renaming a key on one side only breaks
		// dispatch for that platform.
		super(listener);
		// createIPTVDocument reads this entry back through get("IPTV") to build the root of the
		// outgoing request.
		put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_INFO_SERVICE,
				IPTV.CUSTOMER_INFO_GET_ALL_INFO_OPERATION));
		put("FTTH", new NewBrokerOperation(
				FTTH.CUSTOMER_INFO_SERVICE,
				FTTH.CUSTOMER_ALL_INFO_OPERATION));
		put("NEWTV", new NewBrokerOperation(
				NEWTV.CUSTOMER_INFO_SERVICE,
				NEWTV.CUSTOMER_ALL_INFO_OPERATION));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForRequest(final Document document, final String platform)
			throws MessagingException {
		Document result = null;
		try {
			// An unknown platform matches no branch, so null is returned rather than an exception.
			if ("IPTV".equals(platform)) {
				result = createIPTVDocument(document);
			} else if ("FTTH".equals(platform)) {
				result = createFTTHDocument(document);
			} else if ("NEWTV".equals(platform)) {
				// NEWTV is registered in the constructor but rejected here. The
				// UnsupportedOperationException is not wrapped, because only
				// DocumentHelperException is caught.
				throw new UnsupportedOperationException();
			}
		} catch (final DocumentHelperException e) {
			// DocumentHelperException is converted so that callers only handle MessagingException.
			throw new MessagingException(e);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForResponse(final Document response, final String platform) throws MessagingException {
		Document result = null;
		// A null response gives null without looking at the platform.
		if (response != null) {
			if ("IPTV".equals(platform)) {
				result = createIPTVResponseDocument(response);
			} else if ("FTTH".equals(platform)) {
				result = createFTTHResponseDocument(response);
			} else if ("NEWTV".equals(platform)) {
				throw new UnsupportedOperationException();
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createFault() throws MessagingException {
		return DocumentHelper.create("UnableToGetCustomerInfoException",
				"http://exception.services.ros.orange.com");
	}

	/**
	 * The fault is fixed. Neither the response nor the platform is read, so every platform gets
	 * the same fault.
	 */
	@Override
	public org.w3c.dom.Document createFaultForResponse(org.w3c.dom.Document response, String platform)
			throws MessagingException {
		return DocumentHelper.create(
				"UnableToGetCustomerInfoException",
				"http://exception.services.ros.orange.com");
	}

	/**
	 * Create the forwarded document in the process of a request sent to the IPTV platform.
	 * 
	 * @param document
	 *            the {@link Document} received by the component
	 * @return the new {@link Document} to send
	 * @throws DocumentHelperException
	 *             an error occurs during the read process
	 */
	private Document createIPTVDocument(final Document document) throws DocumentHelperException {
		Document result = null;
		final String login = DocumentHelper.getNodeTextContent(document,
                "http://orange.com/ros/services/newbrokerTSE/v1", "login");
		// A missing or empty login gives a null request document instead of an error.
		if (login != null && !login.isEmpty()) {
			// The root is built from the operation registered for "IPTV" in the constructor.
			result = DocumentHelper.create(get("IPTV").getOperation(),
					"get");
			final Element root = result.getDocumentElement();
			// createElement gives elements with no namespace URI, so pRequete and loginTv are
			// unqualified under the root.
			final Element pRequete = result.createElement("pRequete");
			final Element loginTv = result.createElement("loginTv");
			loginTv.setTextContent(login);
			pRequete.appendChild(loginTv);
			root.appendChild(pRequete);
		}
		return result;
	}

	/**
	 * Create the response document in the process of a response received from the IPTV platform.
	 * 
	 * @param response
	 *            the {@link Document} received from the IPTV platform.
	 * @return the new {@link Document} to return
	 * @throws MessagingException
	 *             an error occurs during the read process
	 */
	private Document createIPTVResponseDocument(final Document response) throws MessagingException {
		Document result = null;
		// Only a "return" element with no namespace is matched. A namespaced return is not found
		// and leads to the exception below.
		final NodeList nodes = response.getElementsByTagNameNS("", "return");
		// Exactly one match is required. Zero matches, or two (length 2), fail with
		// MessagingException.
		if (nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
			final Node nodeToCopy = nodes.item(0);
			if (nodeToCopy != null) {
				result = DocumentBuilders.getNamespaceDocumentBuilder().newDocument();
				// adoptNode takes the node out of the response document. It must come before
				// appendChild, because a node can only be inserted into the document that owns it.
				result.adoptNode(nodeToCopy);
				// The adopted node becomes the document element, renamed to customerAllInfo in the
				// broker namespace.
				result.renameNode(nodeToCopy, "http://orange.com/ros/services/newbrokerTSE/v1", "customerAllInfo");
				result.appendChild(nodeToCopy);
			} else {
				throw new MessagingException("Unable to read the element return");
			}
		} else {
			throw new MessagingException(
					"Unable to found the single, non empty and non null element return");
		}
		return result;
	}
	
	
	/**
	 * Create the forwarded document in the process of a request sent to the FTTH platform.
	 * 
	 * @param document
	 *            the {@link Document} received by the component
	 * @return the new {@link Document} to send
	 * @throws DocumentHelperException
	 *             an error occurs during the read process
	 */
	private Document createFTTHDocument(final Document document) throws DocumentHelperException {
		Document result = null;
		final String login = DocumentHelper.getNodeTextContent(document,
                "http://orange.com/ros/services/newbrokerTSE/v1", "login");
		if (login != null && !login.isEmpty()) {
			// The request has the same shape as the IPTV one, including the loginTv element, but
			// the root is taken from the FTTH entry.
			result = DocumentHelper.create(get("FTTH").getOperation(),
					"get");
			final Element root = result.getDocumentElement();
			final Element pRequete = result.createElement("pRequete");
			final Element loginTv = result.createElement("loginTv");
			loginTv.setTextContent(login);
			pRequete.appendChild(loginTv);
			root.appendChild(pRequete);
		}
		return result;
	}

	/**
	 * Create the response document in the process of a response received from the FTTH platform.
	 * 
	 * @param response
	 *            the {@link Document} received from the FTTH platform.
	 * @return the new {@link Document} to return
	 * @throws MessagingException
	 *             an error occurs during the read process
	 */
	private Document createFTTHResponseDocument(final Document response) throws MessagingException {
		Document result = null;
		// This is the same mapping as the IPTV response: one unqualified return, adopted and
		// renamed to customerAllInfo.
		final NodeList nodes = response.getElementsByTagNameNS("", "return");
		if (nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
			final Node nodeToCopy = nodes.item(0);
			if (nodeToCopy != null) {
				result = DocumentBuilders.getNamespaceDocumentBuilder().newDocument();
				result.adoptNode(nodeToCopy);
				result.renameNode(nodeToCopy, "http://orange.com/ros/services/newbrokerTSE/v1", "customerAllInfo");
				result.appendChild(nodeToCopy);
			} else {
				throw new MessagingException("Unable to read the element return");
			}
		} else {
			throw new MessagingException(
					"Unable to found the single, non empty and non null element return");
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPlatformType(final Document document) throws MessagingException, DocumentHelperException {
		String result = null;
		// pfsName drives both the stored platform and the returned type.
		final String pfsName = DocumentHelper.getNodeTextContent(document,
				"http://orange.com/ros/services/newbrokerTSE/v1", "pfsName");
		// A missing or empty pfsName throws MessagingException before setPlatform is called.
		if (pfsName != null && !pfsName.isEmpty()) {
			// The raw pfsName is stored before it is mapped to a platform type by the inherited
			// lookup.
			setPlatform(pfsName);
			result = getPlatformType(pfsName);
		} else {
			// Unable to find the platform type
			throw new MessagingException(
					"Unable to found the pfsName element");
		}
		return result;
	}

}
