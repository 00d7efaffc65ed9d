/*
 * Wraps a DOM element of a parsed wizard definition together with the bundle it came from, so that
 * WizardUI and WizardUtils can walk the tree and read attributes. read parses a stream into the
 * root wrapper. getChildren gives each element child the same bundle, so one bundle reaches every
 * element of the tree. checkTag and getRequiredAttribute throw a WizardException, with a text from
 * Messages, when a tag or a required attribute does not match.
 */
package com.lorridor.core.ide.wizard.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One element of a wizard definition, with the bundle the definition came from.
 */
public class WizardXMLElement {
	private final Element element;
	private final Bundle bundle;

	private WizardXMLElement(Element element, Bundle bundle) {
		this.element = element;
		this.bundle = bundle;
	}

	/**
	 * Parses a whole document and returns its root element. bundle may be null.
	 */
	public static WizardXMLElement read(InputStream in, Bundle bundle) throws WizardException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Reports errors only through the exception, not on standard error as well.
			builder.setErrorHandler(new DefaultHandler());
			return new WizardXMLElement(builder.parse(in).getDocumentElement(), bundle);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Parser setup, parse and stream errors all become one WizardException that keeps the
			// original as its cause, so callers catch a single type.
			throw new WizardException(e.getMessage(), e);
		}
	}

	public String getName() {
		return element.getTagName();
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * The element children, in document order.
	 */
	public WizardXMLElement[] getChildren() {
		ArrayList<WizardXMLElement> children = new ArrayList<WizardXMLElement>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text, comment and processing-instruction nodes are skipped, so whitespace between
			// tags never becomes a child.
			if (child instanceof Element)
				children.add(new WizardXMLElement((Element) child, bundle));
		}
		return children.toArray(new WizardXMLElement[children.size()]);
	}

	public void checkTag(String tag) throws WizardException {
		if (!getName().equals(tag))
			throw new WizardException(Messages.getString("WizardXMLElement_wrongTag", new Object[] { tag, getName() })); //$NON-NLS-1$
	}

	public String getRequiredAttribute(String name) throws WizardException {
		// hasAttribute is checked first because getAttribute alone cannot tell a missing attribute
		// from one that is present but empty; an empty attribute passes.
		if (!element.hasAttribute(name))
			throw new WizardException(Messages.getString("WizardXMLElement_missingAttribute", new Object[] { getName(), name })); //$NON-NLS-1$
		return element.getAttribute(name);
	}

	public String getOptionalAttribute(String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	public void throwIllegalElementException() throws WizardException {
		// For the root element the parent is the Document node, so the message names the document
		// node instead of a parent tag.
		throw new WizardException(Messages.getString("WizardXMLElement_illegalElement", new Object[] { getName(), element.getParentNode().getNodeName() })); //$NON-NLS-1$
	}
}
