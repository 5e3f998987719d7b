/*
 * Looks up a vehicle VIN from a license plate and state by posting an XML request to a remote
 * lookup service through XMLUpload and reading the vin element from the reply. Any failure along
 * the way yields an empty string instead of an exception.
 */
package com.norvatro.shopmanagement;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CarfaxHelper
{
	public String DecodeLicense(String licensePlate, String state)
	{
		String vin = "";
		try
		{
			XMLUpload xmlUpload = new XMLUpload();
			URL url = new URL("https://quickvin.carfax.com/1");
			String requestXml = "<carfax-request><license-plate>%1$s</license-plate><state>%2$s</state><product-data-id>YOUR_PRODUCT_DATA_ID</product-data-id><location-id>1</location-id></carfax-request>";
			// Positional specifiers put the plate first and the state second, so plate ABC123 and
			// state OH give <license-plate>ABC123</license-plate><state>OH</state>.
			requestXml = String.format(requestXml,licensePlate,state);
			String response = xmlUpload.PerformUpload(url,requestXml);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			//refuse DTDs so the response cannot pull in external entities
			try
			{
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document XMLDoc = dBuilder.parse(new InputSource(new StringReader(response)));
			Element rootElement = XMLDoc.getDocumentElement();
			Element quickvinplus;
			NodeList subElements = rootElement.getChildNodes();
			if(subElements != null && subElements.getLength() > 0)
				for(int i=0; i < subElements.getLength(); i++)
				{
					Node node = subElements.item(i);
					// Only element children of the root are checked; text and other nodes between
					// elements are skipped.
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element elem = (Element) subElements.item(i);
						if(elem.getNodeName().equals("quickvinplus"))
						{
							quickvinplus = elem;
							// Takes the first vin element anywhere below quickvinplus; if there is
							// none, item(0) is null, the call throws, and the catch leaves vin
							// empty.
							vin = quickvinplus.getElementsByTagName("vin").item(0).getTextContent();
							return vin;
						}
					}
				}
		}
		catch(Exception ex)
		{
		
		}
		return vin;
	}
}
