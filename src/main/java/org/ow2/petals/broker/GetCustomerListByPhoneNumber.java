package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Operation getting the customer list by phone number.
 */
public class GetCustomerListByPhoneNumber extends AbstractAggregatorAsyncOperationMultiPlatform {

    /**
     * Constructor that defined the platform {@link NewBrokerOperation}.
     * 
     * @param listener
     *            the {@link AbstractListener} creating the operation.
     */
    public GetCustomerListByPhoneNumber(AbstractListener listener) {
        super(listener);
        // Only IPTV is registered. The FTTH and NEWTV branches below throw in any case.
        put("IPTV", new NewBrokerOperation(IPTV.CUSTOMER_SEARCH_SERVICE,
                IPTV.CUSTOMER_SEARCH_OPERATION));
    }

    /**
     * {@inheritDoc}
     * This operation uses a {@link GetCustomerListByPhoneNumberAggregator}.
     * 
     * @see org.ow2.petals.broker.AbstractAggregatorAsyncOperationMultiPlatform#createAggregator()
     */
    @Override
    public Aggregator createAggregator() {
        // A new aggregator is returned on every call, so no list is shared between calls.
        return new GetCustomerListByPhoneNumberAggregator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createDocumentForRequest(final Document document, final String platform)
            throws MessagingException {
        Document result = null;
        try {
            if ("IPTV".equals(platform)) {
                result = createIPTVDocument(document);
            } else if ("FTTH".equals(platform)) {
                throw new UnsupportedOperationException();
            } else if ("NEWTV".equals(platform)) {
                throw new UnsupportedOperationException();
            }
        } catch (final DocumentHelperException e) {
            throw new MessagingException(e);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createFault() throws MessagingException {
        // The fault name is UnableToGetCustomerByIdentifierException, the same one the aggregator
        // returns for every platform fault.
        return DocumentHelper.create("UnableToGetCustomerByIdentifierException",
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
        final String phoneNumberText = DocumentHelper.getNodeTextContent(document,
                "http://orange.com/ros/services/newbrokerTSE/v1", "phoneNumber");
        // A missing or empty phoneNumber gives a null request instead of an error.
        if (phoneNumberText != null && !phoneNumberText.isEmpty()) {
            // The root is built from the registered IPTV search operation.
            result = DocumentHelper.create(get("IPTV").getOperation(), "sear");
            final Element root = result.getDocumentElement();
            final Element pRequete = result.createElement("pRequete");
            final Element fromIndex = result.createElement("fromIndex");
            // The window is always fromIndex 1 to toIndex 100. No paging value is read from the
            // incoming document.
            fromIndex.setTextContent("1");
            pRequete.appendChild(fromIndex);
            // The children appear in append order: fromIndex, phoneNumber, toIndex.
            final Element phoneNumber = result.createElement("phoneNumber");
            phoneNumber.setTextContent(phoneNumberText);
            pRequete.appendChild(phoneNumber);
            final Element toIndex = result.createElement("toIndex");
            toIndex.setTextContent("100");
            pRequete.appendChild(toIndex);
            root.appendChild(pRequete);
        }
        return result;
    }

}
