/*
 * Stand-in for Petals ESB and the remote web services: the XML reading and writing they share.
 */
package org.ow2.petals.host;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Xml {

	private Xml() {
	}

	private static DocumentBuilderFactory factory() {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	public static Document newDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(final File file) throws Exception {
		return factory().newDocumentBuilder().parse(file);
	}

	/**
	 * A copy of the source as a document; a source read by several threads is read by one at a time.
	 */
	public static Document toDocument(final Source source) throws Exception {
		synchronized (source) {
			final DOMResult result = new DOMResult();
			TransformerFactory.newInstance().newTransformer().transform(source, result);
			return (Document) result.getNode();
		}
	}

	public static String toString(final Source source) throws Exception {
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		final StringWriter writer = new StringWriter();
		transformer.transform(source, new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Text of the first element of that local name, in any namespace, or null.
	 */
	public static String text(final Document document, final String localName) {
		final NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Appends <name>text</name>, in no namespace, to the parent.
	 */
	public static Element add(final Element parent, final String name, final String text) {
		final Element element = parent.getOwnerDocument().createElementNS(null, name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
