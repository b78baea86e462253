package org.ow2.petals.helper;

import javax.xml.namespace.QName;

import org.ow2.petals.commons.threadlocal.DocumentBuilders;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Static helpers that build documents with a single root element and read the text of one unique
 * element. This class is never instantiated.
 */
public final class DocumentHelper {

    /**
     * Create a document with the element as first child. <br>
     * The local part of the qname define the element name, the namespace URI define the namespace.
     * 
     * @param name
     *            the QName of the first child node to create.
     * @return the new document with the first node as child
     */
    public static Document create(final QName name) {
        // No prefix is added, so the root is an unprefixed element in the QName's namespace URI.
        return create(name.getLocalPart(), name.getNamespaceURI());
    }

    /**
     * Create a document with the element as first child.<br>
     * The local part and the prefix of the qname define the element name, the namespace URI define
     * the namespace.
     * 
     * @param name
     *            the QName of the first child node to create.
     * @param prefix
     *            the prefix to use for the first child
     * @return the new document with the first node as child
     */
    public static Document create(final QName name, final String prefix) {
        // The prefix is joined to the local part. For example, prefix "ns" and local part "fault"
        // give the qualified name "ns:fault".
        return create(prefix + ":" + name.getLocalPart(), name.getNamespaceURI());
    }

    /**
     * Create a document with the element as first child.
     * 
     * @param qualifiedName
     *            the qualified name of the first node in the XML document with the nameSpaceURI
     *            define the namespace.
     * @return The new document with the first node specify as child
     */
    public static Document create(final String qualifiedName, final String nameSpaceURI) {
        // A namespace-aware builder is used so that createElementNS keeps the namespace URI on the
        // root.
        final Document document = DocumentBuilders.getNamespaceDocumentBuilder().newDocument();
        // The new element becomes the document element. DOM allows only one, so the document holds
        // exactly this root.
        document.appendChild(document.createElementNS(nameSpaceURI, qualifiedName));

        return document;
    }

    /**
     * Get the text content of the singe element with the name passed in parameter. The text content
     * of this element must be non empty and non null
     * 
     * @param document
     *            The document where to search
     * @param elementName
     *            the name of the element.
     * @return the text content of the element
     * @throws DocumentHelperException
     *             if the document doesn't contain one single, non null and non empty element or if
     *             the content of the element is empty or null.
     */
    public static String getNodeTextContent(Document document, String elementName)
            throws DocumentHelperException {
        String text = null;

        // This matches the tag name as written, prefix included, and searches the whole tree,
        // including the root.
        final NodeList nodes = document.getElementsByTagName(elementName);

        // check the unicity of the element
        if (nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
            // getTextContent joins the text of all descendants. Text inside child elements
            // therefore counts, and whitespace-only text is not empty, so it passes.
            text = nodes.item(0).getTextContent();
            if (text == null || text.isEmpty()) {
                throw new DocumentHelperException("Unable to read the element " + elementName);
            }
        } else {
            // This branch is reached both for zero matches and for two or more. Duplicates are
            // rejected just like a missing element.
            throw new DocumentHelperException("Unable to found the single, non empty and non null element "
                    + elementName);
        }
        return text;
    }

    /**
     * Get the text content of the singe element with the name passed in parameter. The text content
     * of this element must be non empty and non null
     * 
     * @param document
     *            The document where to search
     * @param elementName
     *            the name of the element.
     * @param namespace
     *            the namespace of the element
     * @return the text content of the element
     * @throws DocumentHelperException
     *             if the document doesn't contain one single, non null and non empty element or if
     *             the content of the element is empty or null.
     */
    public static String getNodeTextContent(Document document, String namespace, String elementName)
            throws DocumentHelperException {
        String text = null;

        // This matches by namespace URI and local name, so the prefix used in the document does
        // not matter.
        final NodeList nodes = document.getElementsByTagNameNS(namespace, elementName);

        // check the unicity of the element
        if (nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
            // Same rule as above: descendant text counts, and whitespace-only text passes.
            text = nodes.item(0).getTextContent();
            if (text == null || text.isEmpty()) {
                throw new DocumentHelperException("Unable to read the element " + elementName
                        + " for the namespace " + namespace);
            }
        } else {
            throw new DocumentHelperException(
                    "Unable to found the single, non empty and non null element " + elementName
                            + " for the namespace " + namespace);
        }
        return text;
    }

    private DocumentHelper() {
        // private constructor for helper
        throw new UnsupportedOperationException();
    }

}
