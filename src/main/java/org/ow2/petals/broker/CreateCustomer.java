/*
 * Turns a customer-creation request into a call on the platform named by its platformId element.
 * For IPTV it moves the incoming customerCreate element into a new request, and it answers any
 * non-fault reply with an empty acknowledgment. The parent's process calls getPlatformType first,
 * which stores the raw platform id through setPlatform. It then calls createDocumentForRequest,
 * and then getConsumes, which reads that stored id to pick the consumes.
 */
package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;
import javax.xml.XMLConstants;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.broker.platform.FTTH;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.broker.platform.NEWTV;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Create a customer on an engine. 
 * It's an Asynchronous component because we have to wait for the response
 * 
 *
 */
public class CreateCustomer extends AbstractDirectAsyncOperationMonoPlatform {

	/** 
	 * Constructor
	 * @param abstractListener the listener
	 */
	public CreateCustomer(AbstractListener abstractListener) {
		super(abstractListener);
		// Each entry maps a type that getPlatformType can return to its service and operation;
		// process uses get(platformType).getOperation() when the consumes names no operation.
		put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_CREATE_SERVICE, IPTV.CUSTOMER_CREATE_OPERATION));
		put("FTTH", new NewBrokerOperation(FTTH.CUSTOMER_CREATE_SERVICE, FTTH.CUSTOMER_CREATE_OPERATION));
		put("NEWTV", new NewBrokerOperation(NEWTV.CUSTOMER_CREATE_SERVICE, NEWTV.CUSTOMER_CREATE_OPERATION));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForRequest(Document document, String platformType) throws MessagingException {
		Document documentToReturn = null;
		// create the request
		if ("IPTV".equals(platformType)) {

			documentToReturn = createIPTVDocument(document);
			
		} else if ("FTTH".equals(platformType)) {
			throw new UnsupportedOperationException();
		} else if ("NEWTV".equals(platformType)) {
			throw new UnsupportedOperationException();
		}
		// A null or unknown platform type leaves the result null, which process answers with
		// createFault.
		return documentToReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForResponse(Document document, String platformType) throws MessagingException {
		// The platform's reply content is ignored: every non-fault answer yields the same empty
		// element.
		return DocumentHelper.create("bro:empty", "http://customer.example/ros/services/newbrokerTSE/v1");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createFault() throws MessagingException {
		return DocumentHelper.create("UnableToCreateCustomerOnPlatform", "http://exception.services.ros.customer.example");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createFaultForResponse(Document document, String platformType) throws MessagingException {
		// The remote fault content is discarded, so every platform fault becomes this fixed fault.
		return DocumentHelper.create("UnableToCreateCustomerOnPlatform", "http://exception.services.ros.customer.example");
	}

	/**
	 * Create the document for the IP_TV engine
	 * 
	 * @param documentIn the request received from the requester
	 * @return the document to send to the IP_TV engine
	 * @throws MessagingException if the document cannot be created because of error into the configuration or incorrect request received
	 */
	private Document createIPTVDocument(Document documentIn) throws MessagingException {
		Document documentToReturn = null;
		NodeList nodes = null;
		Node node = null;
		Element element = null;
		
		documentToReturn = DocumentHelper.create(get("IPTV").getOperation(), "cre");
		element = documentToReturn.getDocumentElement();
		
		nodes = documentIn.getElementsByTagNameNS("http://customer.example/ros/services/newbrokerTSE/v1", "customerCreate");
		// Exactly one customerCreate element in this namespace is required; zero or several raise
		// a MessagingException, which process turns into a fault.
		if( nodes != null && nodes.getLength() == 1 && nodes.item(0) != null ){
			
			node = nodes.item(0);
			if( node != null ){
				// adoptNode moves the element into the new document so it can be renamed there;
				// dropping the bro namespace declaration leaves pRequete an unqualified child of
				// the root.
				documentToReturn.adoptNode(node);
				node = documentToReturn.renameNode(node, "", "pRequete");
				((Element) node).removeAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "bro");
				element.appendChild(node);
				
			} else {
				throw new MessagingException("Unable to read the element customerCreate");
			}
			
		} else {
			throw new MessagingException("Unable to found the single, non empty and non null element customerCreate");
		}

		return documentToReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPlatformType(Document contenu) throws MessagingException, DocumentHelperException {
		
		String platformSearched = null;
		
		// find the platform id
		platformSearched = DocumentHelper.getNodeTextContent(contenu, "", "platformId");
		// A missing or empty platformId fails the request; a non-empty id matching no known type
		// returns null instead.
		if( platformSearched == null || platformSearched.isEmpty()){
			throw new MessagingException("Unable to found the platform id element");
		}
		setPlatform(platformSearched);
		
		return getPlatformType(platformSearched);
	}

}
