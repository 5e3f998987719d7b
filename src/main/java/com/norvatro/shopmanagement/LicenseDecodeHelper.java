/*
 * Looks up a vehicle from its license plate and state through web requests. decodeLicense sends
 * the shop's digits-only phone with the URL-encoded plate and returns the trimmed reply when it is
 * short enough. DecodeLicenseOld posts an XML request and pulls a vin value out of the XML reply.
 * Both return an empty string on any failure.
 */
package com.norvatro.shopmanagement;

import android.content.Context;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LicenseDecodeHelper {
	
	public String decodeLicense(Context context, String plate, String state) {
		String ret = "";
		try {
			// Look up the shop phone number
	    	SQLConnection sql = new SQLConnection(context);
	    	String sqlstr = context.getResources().getString(R.string.sql_select_shop_phone);
	    	ResultSet rs = sql.Fill(sqlstr);
	    	String ShopPhone = "";
	    	if (rs.next()) {
	    		ShopPhone = rs.getString("Phone");
	    	}
			ShopPhone = ShopPhone.replaceAll("\\D+","");
	    	String params = String.format("https://api.example/licensedecode.aspx?phone=%1$s&plate=%2$s&state=%3$s&account=%4$s", 
					   ShopPhone, URLEncoder.encode(plate, "UTF-8"), state, "");
			String resp = HttpHelper.HttpGet(params, "").trim();
			// Replies of 1 to 19 characters are accepted, so a 17-character VIN passes, while an
			// empty reply or one of 20 or more characters yields an empty string.
			if (resp.length() > 0 && resp.length() < 20) {
				ret = resp;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	public String DecodeLicenseOld(String plate, String state) {
		try {
			XMLUpload x = new XMLUpload();
			URL url = new URL("https://quickvin.carfax.com/1");
			String postdata = String.format("<carfax-request><license-plate>%1$s</license-plate><state>%2$s</state><product-data-id>YOUR_PRODUCT_DATA_ID</product-data-id><location-id>1</location-id></carfax-request>", plate, state);
			String resp = x.PerformUpload(url, postdata);
			NodeList rootNodes = null;
			Element rootEl = null;
			try {
			    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			    	// Entity references are kept as nodes instead of being expanded while the
			    	// reply is parsed.
			    	domFactory.setExpandEntityReferences(false);
			        DocumentBuilder builder = domFactory.newDocumentBuilder();
			        Document doc = builder.parse(new InputSource(new StringReader(resp)));
			        Element el = doc.getDocumentElement();
			        rootNodes = el.getChildNodes();
			        if (rootNodes != null && rootNodes.getLength() > 0) {
				        // Only direct children of the root are scanned. The first element named
				        // quickvinplus wins, and the text of its first vin descendant is returned.
				        // A missing vin throws inside the inner try, and the method then returns
				        // the empty string.
				        for (int i = 0; i < rootNodes.getLength(); i++) {
				        	Node n = rootNodes.item(i);
				        	if (n.getNodeType() == Node.ELEMENT_NODE) {
				        		rootEl = (Element)n;
				        		if (rootEl.getNodeName().equals("quickvinplus"))  {
				        			return rootEl.getElementsByTagName("vin").item(0).getTextContent();
				        		}
				        	}
				        }
			        }
			} catch (Exception ex2) {
				// No need to log.. default to not found
			}
		} catch (Exception ex) {
		}
		return "";
	}
	
	public String decode(Context context, String plate, String state) {
		return "";
	}
}
