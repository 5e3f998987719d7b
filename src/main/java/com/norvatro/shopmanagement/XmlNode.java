/*
 * Exposes a DOM element's name, attributes and element children; getChildNodes builds a new list
 * on every call, skipping text, comment and other non-element nodes.
 */
package com.norvatro.shopmanagement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** An element of an XmlDocument: its name, attributes and child elements. */
public class XmlNode {
	private final Element element;

	XmlNode(Element element) {
		this.element = element;
	}

	public String getNodeName() {
		return element.getNodeName();
	}

	public String getAttributeValue(String name) {
		// the DOM answers "" rather than null for an absent attribute
		return element.getAttribute(name);
	}

	public List<XmlNode> getChildNodes() {
		List<XmlNode> children = new ArrayList<XmlNode>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) children.add(new XmlNode((Element) nodes.item(i)));
		}
		return children;
	}
}
