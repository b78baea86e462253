package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.broker.platform.FTTH;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.broker.platform.NEWTV;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Delete a customer on an engine. 
 * It's an Asynchronous component because we have to wait for the response
 * 
 *
 */
public class DeleteCustomer extends AbstractDirectAsyncOperationMonoPlatform {

	/** 
	 * Constructor
	 * @param abstractListener the listener
	 */
	public DeleteCustomer(AbstractListener abstractListener) {
		// The keys must match the names that getPlatformType(String) returns.
		super(abstractListener);
		put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_DELETE_SERVICE, IPTV.CUSTOMER_DELETE_OPERATION));
		put("FTTH", new NewBrokerOperation(FTTH.CUSTOMER_DELETE_SERVICE, FTTH.CUSTOMER_DELETE_OPERATION));
		put("NEWTV", new NewBrokerOperation(NEWTV.CUSTOMER_DELETE_SERVICE, NEWTV.CUSTOMER_DELETE_OPERATION));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForRequest(Document document, String platformType) throws MessagingException {
		Document documentToReturn = null;
		try{
			// create the request
			if ("IPTV".equals(platformType)) {
	
				documentToReturn = createIPTVDocument(document);
				
			} else if ("FTTH".equals(platformType)) {
				throw new UnsupportedOperationException();
			} else if ("NEWTV".equals(platformType)) {
				throw new UnsupportedOperationException();
			}
		} catch (DocumentHelperException e) {
			// Helper failures surface as MessagingException, the only checked exception this
			// method declares.
			throw new MessagingException(e);
		}
		return documentToReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createDocumentForResponse(Document document, String platformType) throws MessagingException {
		// The platform's reply is not used; a successful delete always answers with an empty
		// customerDeleteResponse.
		return DocumentHelper.create("bro:customerDeleteResponse", "http://customer.example/ros/services/newbrokerTSE/v1");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createFault() throws MessagingException {
		return DocumentHelper.create("UnableToDeleteCustomerOnPlatform", "http://exception.services.ros.customer.example");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document createFaultForResponse(Document document, String platformType) throws MessagingException {
		// The platform's fault content is ignored; every platform fault becomes the same delete
		// fault.
		return DocumentHelper.create("UnableToDeleteCustomerOnPlatform", "http://exception.services.ros.customer.example");
	}
	
	/**
	 * Create the document for the IP_TV engine
	 * 
	 * @param documentIn the request received from the requester
	 * @return the document to send to the IP_TV engine, or null when no login is found
	 * @throws DocumentHelperException if the document cannot be created because of error into the configuration or incorrect request received
	 */
	private Document createIPTVDocument(Document documentIn) throws DocumentHelperException {
		Document documentToReturn = null;
		Element element = null;
		Element element2 = null;
		String login = null;
		
		
		login = DocumentHelper.getNodeTextContent(documentIn, "", "login");
		// A missing or empty login leaves the result null, and process answers with a fault.
		if( login != null && !login.isEmpty()){
		
			documentToReturn = DocumentHelper.create(get("IPTV").getOperation(), "del");
			element = documentToReturn.getDocumentElement();
			
			element2 = documentToReturn.createElement("pRequete");
			// element now refers to pRequete, so customerLogin is nested inside it rather than
			// next to it.
			element = (Element) element.appendChild(element2);
			
			element2 = documentToReturn.createElement("customerLogin");
			element2.setTextContent(login);
			element.appendChild(element2);
		}
		
		return documentToReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPlatformType(Document contenu) throws MessagingException, DocumentHelperException {
		
		String platformSearched = null;
		
		// find the pfsName
		platformSearched = DocumentHelper.getNodeTextContent(contenu, "", "pfsName");
		if( platformSearched == null || platformSearched.isEmpty()){
			// A missing or empty pfsName is rejected before any mapping to a platform type.
			throw new MessagingException("Unable to found the pfsName element");
		}
		// Stores the raw pfsName, not the mapped type; getConsumes looks the consumes up with this
		// value.
		setPlatform(platformSearched);
		
		return getPlatformType(platformSearched);
	}
}
