package org.ow2.petals.broker;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.FaultHelperException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Aggregator for {@link GetCustomerInfoListByLogin}
 */
public class GetCustomerInfoListByLoginAggregator extends AbstractAggregator {

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createFault(final Document fault, final String platform) throws FaultHelperException {
        Document result = null;
        // An unknown platform gives null. FTTH and NEWTV throw UnsupportedOperationException.
        if ("IPTV".equals(platform)) {
            result = createIPTVFaultDocument(fault);
        } else if ("FTTH".equals(platform)) {
            throw new UnsupportedOperationException();
        } else if ("NEWTV".equals(platform)) {
            throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * Create the fault document from a fault received from the IPTV platform. No fault is returned when the
     * customer is unknown.
     * 
     * @param fault
     *            The {@link Document} to read
     * @return the new fault {@link Document}, or null for an unknown customer.
     */
    private Document createIPTVFaultDocument(final Document fault) {
        Document result = null;
        // One UnknownCustomerException element in the IPTV namespace is enough to suppress the
        // fault, and its content is not read. Any other fault becomes
        // UnableToGetCustomerByLoginException.
        final NodeList nodes = fault.getElementsByTagNameNS("http://getcustomerinfo.services.stv.orange.com",
                "UnknownCustomerException");
        if (nodes == null || nodes.getLength() == 0) {
            result = DocumentHelper.create("UnableToGetCustomerByLoginException",
                    "http://exception.services.ros.orange.com");
        }
        return result;
    }

    /**
     * Create the response document in the process of a response received from the IPTV platform.
     * 
     * @param response
     *            the {@link Document} received from the IPTV platform.
     * @param result
     *            a {@link Document} to aggregate the received response.
     * @return the new {@link Document} to return
     * @throws MessagingException
     *             an error occurs during the read process
     */
    private Document createIPTVResponseDocument(final Document response, Document result) throws MessagingException {
        // Each response must hold exactly one unqualified "return" element. Otherwise
        // MessagingException is thrown.
        final NodeList nodes = response.getElementsByTagNameNS("", "return");
        if (nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
            final Node nodeToCopy = nodes.item(0);
            if (nodeToCopy != null) {
                // The list document is created on the first usable response. Later responses
                // append to that same document.
                result = createResult(result);
                result.adoptNode(nodeToCopy);
                // A null namespace makes customerInfo unqualified, while the customerInfoList root
                // is in the broker namespace.
                result.renameNode(nodeToCopy, null, "customerInfo");
                // The node is appended under the list root, not made the document element as in
                // the single-platform operations.
                result.getDocumentElement().appendChild(nodeToCopy);
            } else {
                throw new MessagingException("Unable to read the element return");
            }
        } else {
            throw new MessagingException("Unable to found the single, non empty and non null element return");
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createResult(Document document) throws MessagingException {
        // A non-null document is returned unchanged, which is how successive platform responses
        // accumulate in one list.
        if (document == null) {
            document = DocumentHelper.create("bro:customerInfoList", "http://orange.com/ros/services/newbrokerTSE/v1");
        }

        return document;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document createResult(final Document response, Document result, final String platform)
            throws MessagingException {
        // A null response leaves result as it was, so nothing is added for that platform.
        if (response != null) {
            if ("IPTV".equals(platform)) {
                result = createIPTVResponseDocument(response, result);
            } else if ("FTTH".equals(platform)) {
                throw new UnsupportedOperationException();
            } else if ("NEWTV".equals(platform)) {
                throw new UnsupportedOperationException();
            }
        }
        return result;
    }

}
