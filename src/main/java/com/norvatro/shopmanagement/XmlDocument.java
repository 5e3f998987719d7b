package com.norvatro.shopmanagement;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Parses an XML document into XmlNodes. */
public class XmlDocument {

	/** The document's root element. */
	public XmlNode parse(InputStream in) throws Exception {
		return new XmlNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}
}
