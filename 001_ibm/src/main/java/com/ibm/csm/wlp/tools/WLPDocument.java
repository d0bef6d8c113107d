/*
 * Loads an XML file into a DOM document, lets callers look up elements and attributes by name and
 * change the tree, then writes it back to the same file with save. Both constructors and
 * getDocument strip whitespace-only text nodes after parsing, so the transformer's indentation in
 * saveDocumentToFile is the only layout in the output. The subclass works on the tree through the
 * protected document field, and the file is kept for save. A missing file can start as a bare
 * server element, which save later writes, creating the file's folder as needed.
 */
package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML configuration file of the app server (a server element holding registries, key stores
 * and SSL settings), read into a DOM document that can be changed and saved back to the file.
 */
public class WLPDocument {

	/** The root element of the app server's configuration files. */
	protected static final String SERVER_TAG = "server";

	/**
	 * The file read at construction and overwritten by save.
	 */
	private final File file;
	protected final Document document;

	/**
	 * Reads the file.
	 */
	public WLPDocument(String filename) throws ParserConfigurationException, SAXException, IOException {
		// createIfMissing is false here, so parse throws an IOException when the file is not
		// there.
		this(new File(filename), false);
	}

	/**
	 * Reads the file; a file that is not there gives an empty server element when createIfMissing
	 * is set, and it is written on save.
	 */
	protected WLPDocument(File file, boolean createIfMissing) throws ParserConfigurationException, SAXException, IOException {
		this.file = file;
		// The new document exists only in memory; nothing is written until save.
		if (createIfMissing && !file.exists()) {
			document = newBuilder().newDocument();
			document.appendChild(document.createElement(SERVER_TAG));
		} else {
			document = newBuilder().parse(file);
			// Whitespace is removed right after parsing so the file's own indentation is not
			// doubled when the transformer indents again on save.
			removeWhitespace(document.getDocumentElement());
		}
	}

	/**
	 * @return the elements of the name, in document order
	 */
	public NodeList getNodeListByName(String name) {
		// The search covers every depth of the document, and the returned list is live: elements
		// added or removed later show up in it.
		return document.getElementsByTagName(name);
	}

	/**
	 * @return the first element of the name, or null
	 */
	public Node getNodeByName(String name) {
		NodeList nodes = document.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	/**
	 * @return the value of the node's attribute, or null when the node has no such attribute
	 */
	public String getAttributeByName(Node node, String name) {
		// Nodes other than elements return null from getAttributes, so they give null here instead
		// of throwing.
		if (node == null || node.getAttributes() == null) {
			return null;
		}
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * Writes the document back to its file.
	 */
	public void save() throws IOException, TransformerException {
		saveDocumentToFile(document, file);
	}

	/**
	 * Parses XML text.
	 */
	public static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
		removeWhitespace(doc.getDocumentElement());
		return doc;
	}

	/**
	 * Writes the document to the file, indented, creating the file's folder when it is not there.
	 */
	public static void saveDocumentToFile(Document doc, File file) throws IOException, TransformerException {
		File parent = file.getAbsoluteFile().getParentFile();
		// getParentFile on a relative path can be null, so the absolute file is taken first; a
		// parent that already is a directory is left alone.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Can't create the folder " + parent);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets four spaces per nesting level for transformers that read this key; INDENT alone
		// does not fix the width.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		// StreamResult on the File replaces the whole file content.
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		// Uses a fresh factory with default settings on each call, so parsing is not
		// namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Drops the text nodes that only indent, so that a saved document is indented once.
	 */
	private static void removeWhitespace(Node node) {
		if (node == null) {
			return;
		}
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is read before any removal, because a removed child no longer links
			// to its siblings.
			Node next = child.getNextSibling();
			// Text with any visible character is kept whole, including its spaces; comments and
			// CDATA sections are not TEXT_NODE and stay.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				removeWhitespace(child);
			}
			child = next;
		}
	}
}
