/*
 * Wraps a remote repair-information web service for the app: it signs in with stored or supplied
 * credentials, turns a repair order's VIN into candidate vehicles, and fetches JSON pages for the
 * chosen vehicle. Every request goes through one shared WebRequestHelper, and MakeRequest also
 * flags 403 replies. Gson parses page JSON into the private mirror classes. Referenced images are
 * downloaded to the cache and the HTML is repointed at them, and SearchResult.toAllDataResults
 * turns the page into an AllDataResult tree for the UI. A vehicle must be set (SetVehicle(Vehicle)
 * or setAllDataVehicle) before pages load, because its carid fills the {carid} placeholder in the
 * URL templates. GetData records URLs in a navigation stack that GoBack pops, and optional
 * listeners hear when a load starts and finishes.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.norvatro.shopmanagement.WebRequestHelper.RequestContentType;
import com.norvatro.shopmanagement.WebRequestHelper.RequestMethod;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class AllDataHelper
{	
	private static final String LoginURL = "https://my.alldata.com/ADAG/sso/login";
	private static final String ProfileURL = "https://my.alldata.com/ADAG/sso/profile";
	private static final String LogoutURL = "https://my.alldata.com/ADAG/sso/logout";
	private static final String ReleaseAccessPointURL = "https://my.alldata.com/ADAG/sso/authenticatedUser/product/access/relinquish";
	/**
	 * BaseURL also replaces the leading /ADAG of site-relative links found in page HTML, notes and
	 * image sources, so those references become absolute.
	 */
	private static final String BaseURL = "https://my.alldata.com/ADAG";
	/**
	 * The {carid} in these templates is filled with the current vehicle's carid by GetStandardData
	 * or GetSearchSuggestions through String.replace, and {search} is filled by DoAllDataSearch
	 * with the URL-encoded term.
	 */
	private static final String VehicleHomePageUrl = BaseURL + "/repair/ADConnect/v5/carids/{carid}/components/1";
	private static final String VINDecodeURL = BaseURL + "/car-lookup/v3/vins/";
	private static final String SERVICEOILCHANGEREMINDERLAMP = "Oil Change Reminder Lamp";
	private static final String OilChangeReminderLampURL = BaseURL + "/repair/ADConnect/v5/carids/{carid}/components/2593/itypes/10?locale=en_US&region=Region_1";
	private static final String FLUIDSPECIFICATIONS = "Fluid Types and Capacities";
	private static final String SpecificationsURL = BaseURL + "/repair/ADConnect/v5/carids/{carid}/search/*/show_itypes/9";
	private static final String FLUIDSENGINEOIL = "Engine Oil";
	private static final String MAINTENANCEREQUIREDLAMPINDICATOR = "Maintenance Required Lamp/Indicator";
	private static final String ServiceReminderIndicatorURL = BaseURL + "/repair/ADConnect/v5/carids/{carid}/components/3396";
	private static final String SearchURL = BaseURL + "/repair/ADConnect/v5/carids/{carid}/federated_search/?page_size=100&search_terms={search}&spellcheck=true&grouped=true";
	/**
	 * Unlike the other templates, this one takes the search term through String.format's %1$s, and
	 * {carid} is replaced afterwards.
	 */
	private static final String SearchSuggestionsUrl = BaseURL + "/repair/ADConnect/v5/carids/{carid}/suggest/%1$s/";
	private static final String Referrer = "https://my.alldata.com/repair/";
	private static final String Accept = "application/json, text/plain, */*";
	/**
	 * Used for the preferences read by Login, the SQL lookup and string resources in SetVehicle,
	 * the cache directory in DownloadImages and the post-sign-in URLExecute call.
	 */
	private Context _context;
	/**
	 * One WebRequestHelper carries all requests of this helper, including image downloads. Its
	 * ErrorMessage describes the latest call, which is why MakeRequest reads it straight after
	 * each request.
	 */
	private WebRequestHelper _WebRequestHelper = new WebRequestHelper();
	private OnGetDataCompleteListener getDataCompleteListener;
	private OnGetDataStartedListener getDataStartedListener;
	/**
	 * Set by a successful Login and cleared by Logout; GetSearchSuggestions returns null while it
	 * is false.
	 */
	private boolean _IsLoggedIn = false;
	/**
	 * Recomputed on each MakeRequest call: true when that request's error text mentioned 403 or
	 * Forbidden.
	 */
	private boolean _IsAccessPointNeeded = false;
	private AllDataProfile _AllDataProfile;
	/**
	 * Source of the carid put into page URLs; GetStandardData returns null while it is null, and
	 * it must be set before GetSearchSuggestions runs.
	 */
	private Vehicle _Vehicle;
	private ArrayList<AllDataResult> _Specifications;
	private ArrayList<AllDataResult> _ServiceReminderIndicators;
	/**
	 * Holds URLs exactly as passed to GetData, with placeholders still unreplaced; the last entry
	 * is the most recently loaded GetData page.
	 */
	private ArrayList<String> _NavigationHistory = new ArrayList<String>();
	
	public final Vehicle getAllDataVehicle(){return _Vehicle;}
	public final void setAllDataVehicle(Vehicle value){_Vehicle = value;}
	
	public AllDataHelper(Context context)
	{
		_context = context;
	}
	
	/**
	 * Pulls the href out of a note's HTML and makes it absolute. For example,
	 * /ADAG/repair/x?a=1&amp;b=2 becomes BaseURL + /repair/x?a=1&b=2. A null or empty link is
	 * returned as it came.
	 */
	private String GetURLFromNote(String value)
	{
		String url = Utilities.GetHrefLink(value);
		if (url != null && !url.equals(""))
		{
			url = url.replace("/ADAG", BaseURL);
			url = url.replace("&amp;", "&");
		}
		return url;
	}

	/**
	 * Renders a maintenance-schedule XML fragment as a list and wraps the result in a complete
	 * HTML page. If parsing throws, the parsed result has no child nodes, or no node produced
	 * markup, the original text becomes the page body instead.
	 */
	public static String StyleHtml(String html)
	{
		String content = "";
		XmlDocument doc;
		
		try
		{
			doc = new XmlDocument();
			List<XmlNode> children = doc.parse(new ByteArrayInputStream(html.getBytes())).getChildNodes();
			
		    if (children.size() > 0)
			{
				// The mileage_header layout takes priority: if any child is a mileage_header,
				// operation nodes are ignored entirely.
				boolean foundMileageHeader = false;
				
				for(XmlNode child : children)
				{
					if (child.getNodeName().equals("mileage_header"))
					{
						foundMileageHeader = true;
						break;
					}
				}

				if (foundMileageHeader)
				{
					for(XmlNode child : children)
					{
						if (child.getNodeName().equals("mileage_header"))
						{
							// Example: a mileage_header named 30,000 Miles holding a component Oil
							// whose first parts kit is Kit A yields <br/><strong>30,000
							// Miles</strong><br/><ul><li>Oil (Kit A)</li><br/></ul>.
							content += String.format("<br/><strong>%1$s</strong><br/><ul>", child.getAttributeValue("name"));
							
							
							for(XmlNode component_Headerchild : child.getChildNodes())
							{
								if (component_Headerchild.getNodeName().equals("component"))
								{
									content += "<li>" + component_Headerchild.getAttributeValue("name");
									
									// Only the first parts kit is shown
									for(XmlNode parts_kitchild : component_Headerchild.getChildNodes())
									{
										content += String.format(" (%1$s)", parts_kitchild.getAttributeValue("name"));
										break;
									}
								}
								
								content += "</li><br/>";
							}
							
							content += "</ul>";
						}
					}
				}
				else
				{
					for(XmlNode child : children)
					{
						if (child.getNodeName().equals("operation"))
						{
							// Without mileage headers, each operation becomes a bold heading over
							// the names of its component children.
							content += String.format("<br/><strong>%1$s</strong><br/><ul>", child.getAttributeValue("name"));
							
							
							for(XmlNode mileage_headerchild : child.getChildNodes())
							{
								if (mileage_headerchild.getNodeName().equals("component"))
								{
									content += "<li>" + mileage_headerchild.getAttributeValue("name");
								}
								
								content += "</li><br/>";
							}
							
							content += "</ul>";
						}
					}
				}
		    	
		    	// Input whose nodes are neither kind produces no markup, so the raw text is shown
		    	// instead.
		    	if (content.equals(""))
		    		content = html;
			}
			else
			{
				content = html;
			}
		}
		catch(Exception ex)
		{
			// Text that is not well-formed XML ends up here and is shown unprocessed.
			content = html;
			ex.printStackTrace();
		}
		
		String d = "";
		d +=  "  <!DOCTYPE html>";
		d +=  " <html>";
		d +=  " <head>";
		d +=  "   <link rel=\"stylesheet\" href=\"https://www.shop-portal.example/Portal/style.css\">";
		d +=  " </head>";
		d +=  " <body>";
		// Every quoted /ADAG attribute value in the body is made absolute, and &amp; entities
		// become &, for both the generated and the raw content.
		d += 	content.replace("\"/ADAG", "\"" + BaseURL).replace("&amp;", "&");
		d +=  " </body>";
		d +=  " </html> ";
		
		return d;
	}
	
	public final boolean IsLoggedIn()
	{
		return this._IsLoggedIn;
	}

	/**
	 * Sends the sign-out request and clears the login flag whatever the reply was, because
	 * MakeRequest's result is ignored here.
	 */
	public final void Logout()
	{
		RequestParameters parms = new RequestParameters();
		parms.ContentType = RequestContentType.TextHtml;
		parms.Url = LogoutURL;
		parms.Method = RequestMethod.HttpGet;
		parms.AllowRedirect = true;
		parms.AllowUnsafeHeaderParsing = true;
		this.MakeRequest(parms);
		
		_IsLoggedIn = false;
	}

	/**
	 * Signs in with the credentials saved in the MySettings preferences; the key names are the
	 * ones getLoginIntent hands to LoginActivity. Missing values are sent as empty strings.
	 */
	public final boolean Login()
	{
		SharedPreferences prefs = _context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);

		String user = prefs.getString("AllDataUser", "");
		String password = prefs.getString("AllDataPassword", "");

		return Login(user, password);
	}
	
	/**
	 * Posts a JSON body holding a fresh device id (web- plus a random UUID), the user name and the
	 * password, then reads authenticationResult from the reply. Returns false on an empty reply,
	 * unparseable JSON or a refused sign-in.
	 */
	public final boolean Login(String user, String password)
	{
		JSONObject o = new JSONObject();
		
		try
		{
			o.put("devId", "web-" + UUID.randomUUID());
			o.put("username", user);
			o.put("password", password);
		}
		catch (Exception ex){}
		
		RequestParameters parms = new RequestParameters();
		parms.ContentType = RequestContentType.Json;
		parms.Url = LoginURL;
		parms.Data = o.toString();
		parms.Method = RequestMethod.HttpPost;
        parms.AllowRedirect = true;
 
        String result = MakeRequest(parms);
        
        boolean success = false;
        if (result != null && !result.equals("")){
        	try{
        		LoginResult loginResult = new LoginResult();
            	loginResult = new Gson().fromJson(result, LoginResult.class);
            	
            	if (loginResult.authenticationResult){
            		// Authentication succeeded even if loading the profile fails
            		success = true;
            		try{
	            		// The flag is set before the profile request, so a failed profile load or
	            		// post-sign-in action still leaves the helper signed in.
	            		_IsLoggedIn = true;
	            		
	            		RequestParameters loginParms = new RequestParameters();
	            		loginParms.Url = ProfileURL;
	            		loginParms.Method = RequestMethod.HttpGet;
	            		loginParms.AllowRedirect = true;
	            		
	            		result = MakeRequest(loginParms);
	            		
	            		_AllDataProfile = new AllDataProfile();
	            		_AllDataProfile = new Gson().fromJson(result, AllDataProfile.class);
	            		
						// Reports the new sign-in through URLExecute; a runtime exception from it
						// is swallowed together with the profile errors.
						new URLExecute(_context).MobileAction(URLExecute.MOBILE_ACTION_NEW_ALLDATA_LOGIN);
            		} catch (RuntimeException e) { }
            	}
            } catch (RuntimeException e) { }
        }
        
        return success;		
	}

	/**
	 * Central request path for page, sign-in and lookup calls: forwards the parameters to
	 * WebRequestHelper and records whether the reply was a 403. DownloadImages calls
	 * WebRequestHelper directly and does not change the flag.
	 */
	private String MakeRequest(RequestParameters requestParms)
	{
		String response = _WebRequestHelper.MakeRequest(requestParms);
		// Reset before the check, so a 403 from an earlier call does not carry over to this one.
		_IsAccessPointNeeded = false;
		
		if (!_WebRequestHelper.ErrorMessage().equals(""))
		{
			if (_WebRequestHelper.ErrorMessage().contains("(403)") || _WebRequestHelper.ErrorMessage().contains("Forbidden"))
				_IsAccessPointNeeded = true;
		}
		
		return response;
	}
		
	/**
	 * Looks up the repair order's VIN in the local database and decodes it. Despite its name, it
	 * returns candidate vehicles and does not assign _Vehicle.
	 */
	public final ArrayList<Vehicle> SetVehicle(String repairOrderID)
	{
		String vin = "";
			
		try
		{
			// Only the first row's VIN is read. If there is no row or the query throws, vin stays
			// empty and VINDecode returns an empty list.
			ResultSet result = new SQLConnection(_context).Fill(String.format(_context.getResources().getString(R.string.sql_select_vehicle_details), repairOrderID));
			while (result.next())
			{
				vin = result.getString("VIN");
				break;
			}
		}catch(Exception e){}
		
		// The caller picks one Vehicle from the returned list and passes it to SetVehicle(Vehicle)
		// or setAllDataVehicle.
		return VINDecode(vin);
	}
	
	/**
	 * Asks the lookup service which vehicles match the VIN. The result is an empty list for a null
	 * or empty VIN, an empty reply or a parse error.
	 */
	public final ArrayList<Vehicle> VINDecode(String vin)
	{
		ArrayList<Vehicle> arrayList = new ArrayList<Vehicle>();
		
		if (vin != null && !vin.equals(""))
		{
			String url = VINDecodeURL + vin + "?has-repair-data=true";
			
			RequestParameters parms = new RequestParameters();
			parms.ContentType = RequestContentType.Json;
			parms.Url = url;
			parms.Method = RequestMethod.HttpGet;
	        parms.AllowRedirect = true;
	        parms.Referer = Referrer;
	        parms.Accept = Accept;
	        
	        String result = MakeRequest(parms);
	        VINDecodeResult vinDecodeResult = new VINDecodeResult();
	        if (result != null && !result.equals(""))
	        {
	        	try
		        {
		        	vinDecodeResult = new VINDecodeResult();
		        	vinDecodeResult = new Gson().fromJson(result, VINDecodeResult.class);
		        	
		        	// A reply without a results array makes Arrays.asList throw
		        	// NullPointerException, which the catch below turns into an empty list.
		        	arrayList = new ArrayList<Vehicle>(Arrays.asList(vinDecodeResult.results));
		        }
		        catch (RuntimeException e) { e.toString(); }
	        }
		}
				
		return arrayList;
	}
	
	/**
	 * Fetches completions for a partial search term. Returns null when signed out, on an empty
	 * reply or on unparseable JSON.
	 */
	public final SearchSuggestions GetSearchSuggestions(String term)
	{
		if (this._IsLoggedIn)
		{
			RequestParameters parms = new RequestParameters();
			parms.ContentType = RequestContentType.Json;
			// The term is URL-encoded before formatting, and carid is substituted afterwards.
			parms.Url = String.format(SearchSuggestionsUrl, HttpHelper.UrlEncode(term)).replace("{carid}", this._Vehicle.carid);
			parms.Method = RequestMethod.HttpGet;
	        parms.AllowRedirect = true;
	        parms.Referer = Referrer;
	        parms.Accept = Accept;

	        String result = MakeRequest(parms);
	        if (result != null && !result.equals(""))
	        {
	        	try
	        	{
					return new Gson().fromJson(result, SearchSuggestions.class);
	        	} catch (RuntimeException e) { }
	        }
		}
        
		return null;
	}

	/**
	 * Fetches one page for the current vehicle and parses it into a SearchResult. Returns null
	 * when no vehicle is set, the reply is empty, or Gson throws.
	 */
	private SearchResult GetStandardData(String url)
	{
		if (this._Vehicle == null)
			return null;
		
		// The started event fires just before the network call and is skipped entirely when no
		// vehicle is set.
		if (getDataStartedListener != null)
			getDataStartedListener.onGetDataStarted();
		
		String urlTrim = url.toString().replace("{carid}", this._Vehicle.carid);
		// Links that arrive in the form about:/ADAG... are turned into absolute addresses under
		// BaseURL.
		String newUrl = urlTrim.toString().replace("about:/ADAG", BaseURL);
		
		RequestParameters parms = new RequestParameters();
		parms.ContentType = RequestContentType.Json;
		parms.Url = newUrl;
		parms.Method = RequestMethod.HttpGet;
        parms.AllowRedirect = true;
        parms.Referer = Referrer;
        parms.Accept = Accept;
        
        SearchResult searchResult = null;
        String result = MakeRequest(parms);
        if (result != null && !result.equals(""))
        {
        	try
	        {
        		searchResult = new Gson().fromJson(result, SearchResult.class);
        		searchResult.url = newUrl;
        		
        		if (searchResult != null && searchResult._embedded != null)
        		{
        			if (searchResult._embedded.data.article != null)
        				searchResult._embedded.data.article.content = DownloadImages(searchResult._embedded.data.article.content);
        			
        			if (searchResult._embedded.data.content != null)
        				searchResult._embedded.data.content = DownloadImages(searchResult._embedded.data.content);
        		}
	        }
	        catch (RuntimeException e) { e.toString(); }
        }
        
        return searchResult;
	}
	
	// Downloads images referenced from the service into the cache and points the HTML at the local copies
	private String DownloadImages(String html)
	{
		if ((!html.contains("src=\"") || !html.contains("src=\"")))
			return html;
		
		boolean bDownloadImageError = false;
		
		// iStart is where the next search for src=" begins. nImg numbers the images and names the
		// cache files: the first image becomes 1.png, or 1.svg for a path containing /svgs/.
		// Numbering restarts on each call, so a later page reuses and overwrites earlier files.
		int iPos = 0;
		int iStart = 0;
		int nImg = 0;
		
		// The loop runs at least once. It ends when no src=" remains past iStart, when a src value
		// is empty, or after 200 images.
		do
		{
			nImg++;
			iPos = html.indexOf("src=\"", iStart);
			iStart = iPos + 1;	// the next pass looks past this image, downloaded or not
			
			String imgUrl = ParseHelper.GetStringBetween(html, "src=\"", "\"", iPos);
			
			String newUrl;
			String newPath;
			if (imgUrl != null && !imgUrl.equals(""))
			{
				// Only site-relative /ADAG sources are fetched. Other sources are left as they
				// are, and the loop moves on.
				if (imgUrl.startsWith("/ADAG"))
				{
					// BaseURL minus /ADAG is the site root, and the /ADAG path of the source is
					// appended to it.
					newUrl = BaseURL.replace("/ADAG", "") + imgUrl;
					newPath = _context.getCacheDir().getAbsolutePath() + "/";
					
					if (imgUrl.contains("/svgs/"))
					{
						newPath += String.valueOf(nImg) + ".svg";
					}
					else
					{
						newPath += String.valueOf(nImg) + ".png";
					}
					
					RequestParameters r = new RequestParameters();
					r.Url = newUrl.toString();
					r.Method = RequestMethod.HttpGet;
					r.AllowRedirect = true;
			        r.Referer = Referrer;
			        r.Accept = Accept;
					r.IsDownload = true;
					r.DownloadPathAndFileName = newPath;
			        String result = _WebRequestHelper.MakeRequest(r);
					
					boolean bDownloadImage = false;
					// The download reply is read as a number, and only a value above zero counts
					// as a saved image; otherwise the tag keeps its remote source.
					if (Utilities.isNumeric(result))
						if (Integer.parseInt(result) > 0)
							bDownloadImage = true;
					
					if (bDownloadImage)
					{
						//Replace the image in the HTML
						html = html.replace(imgUrl, "file://" + newPath);
						
						iStart = newPath.length() + iPos;
					}
				}
			}
			else
			{
				// An empty or missing src value stops the whole loop, leaving any later images
				// remote.
				bDownloadImageError = true;
			}

		}while (html.indexOf("src=\"", iStart) != -1 && !bDownloadImageError && nImg < 200);

		return html;
	}
	
	public final AllDataResult GetData(String url)
	{
		return GetData(url, true);
	}
	
	/**
	 * The URL is recorded before the load, so a failed fetch still adds a history entry. The
	 * result is never null: a missing vehicle or a failed request gives an empty AllDataResult,
	 * which the complete listener also receives.
	 */
	public final AllDataResult GetData(String url, boolean addToHistory)
	{
		if (addToHistory)
			_NavigationHistory.add(url);
		
		AllDataResult allDataResult = new AllDataResult();
		SearchResult searchResult = GetStandardData(url);
		if (searchResult != null)
			allDataResult = searchResult.toAllDataResults();
		
		if (getDataCompleteListener != null)
			getDataCompleteListener.onGetDataComplete(allDataResult);
		
		return allDataResult;
	}
	
	/**
	 * Loads the vehicle's top component page without touching the history. On success, it puts a
	 * Popular Information section first, holding fixed shortcut links. Their {carid} placeholders
	 * stay in the URL until the node is opened through GetData, which fills them in.
	 */
	public final AllDataResult GetVehicleHomePage()
	{
		AllDataResult allDataResults = new AllDataResult();
		SearchResult searchResult = GetStandardData(VehicleHomePageUrl);
		
		if (searchResult != null)
		{
			allDataResults = searchResult.toAllDataResults();
			
			if (allDataResults != null)
			{
				AllDataResult popularInformationNode = new AllDataResult();
				popularInformationNode.Name = "Popular Information";
				
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Diagnostic Trouble Codes", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/3926/itypes/6/?flatten=true"));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Service Tables", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/3074/itypes/334/?flatten=true"));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("TSBs", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/1/itypes/100/?flatten=true"));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Diagrams", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/1/itypes/7/?flatten=true"));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Specifications", SpecificationsURL));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Parts and Labor", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/search/*/show_itypes/189"));
				popularInformationNode.ChildAllDataResultList.add(new AllDataResult("Maintenance", "https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/3074/?flatten=true"));
				
				allDataResults.ChildAllDataResultList.add(0, popularInformationNode);
			}
		}
		
		if (getDataCompleteListener != null)
			getDataCompleteListener.onGetDataComplete(allDataResults);
		
		return allDataResults;
	}
	
	/**
	 * Drops the newest entry but keeps the first one, so a history with one entry is left alone.
	 */
	public void RemoveLastHistory()
	{
		if (_NavigationHistory.size() > 1)
			_NavigationHistory.remove(_NavigationHistory.size() - 1);
	}

	/**
	 * Example: history [A, B, C] drops C, reloads B without re-recording it, and leaves [A, B].
	 * With one entry or none, the history is emptied and the home page is shown; the home page is
	 * not recorded either.
	 */
	public final AllDataResult GoBack()
	{
		if (_NavigationHistory.size() > 1)
		{
			String url = _NavigationHistory.get(_NavigationHistory.size() - 2);
			_NavigationHistory.remove(_NavigationHistory.size() - 1);
			return GetData(url, false);
		}
		else
		{
			_NavigationHistory.clear();
			return GetVehicleHomePage();
		}
	}
	
	public int getHistoryCount()
	{
		return _NavigationHistory.size();
	}
	
	/**
	 * The search URL goes through GetData, which records it in the history and fills in the carid.
	 */
	public AllDataResult DoAllDataSearch(String term)
	{
		String url = SearchURL.replace("{search}", HttpHelper.UrlEncode(term));
		return GetData(url);
	}
	
	/**
	 * Same effect as setAllDataVehicle; the navigation history is kept, including URLs loaded for
	 * the previous vehicle.
	 */
	public void SetVehicle(Vehicle value)
	{
		_Vehicle = value;
	}
	
	/**
	 * Node of the tree the UI shows. Name is the label, URL the page it opens (null for grouping
	 * nodes), SubNames extra text columns, ChildAllDataResultList the children, BreadCrumbList
	 * (URL, title) pairs and Content the styled page HTML. As an inner class, each instance needs
	 * an enclosing AllDataHelper.
	 */
	public class AllDataResult
	{
		public String Name;
		public String URL;
		public ArrayList<String> SubNames = new ArrayList<String>();
		public ArrayList<AllDataResult> ChildAllDataResultList = new ArrayList<AllDataResult>();
		public ArrayList<KeyValue> BreadCrumbList = new ArrayList<KeyValue>();
		public String Content;
		
	    public AllDataResult() {}
	      
	    public AllDataResult(String name, String url)
	    {
	        this.Name = name;
	        this.URL = url;
	    }
	      
	    public String toString(){return this.Name;}

	    /**
	     * Orders by Name using String.compareTo, so uppercase letters sort before lowercase ones;
	     * a null Name throws.
	     */
	    private class AllDataResultNameComparator implements Comparator<AllDataResult>
	    {
	        public int compare(AllDataResult left, AllDataResult right)
	        {
	            return left.Name.compareTo(right.Name);
	        }
	    }
	      
	    /**
	     * Find-or-create by name among sibling nodes: returns the first sibling whose Name equals
	     * the trimmed name, or appends a new node and returns that. The receiver instance plays no
	     * part; only the list passed in changes.
	     */
	    public AllDataResult AddAllDataResultNode(ArrayList<AllDataResult> parentNodes, String nodeToFind, String nodeUrl)
	    {
	        // With a null list, the new node goes into a fresh local list that the caller never
	        // sees.
	        if (parentNodes == null)
	            parentNodes = new ArrayList<AllDataResult>();
	          
	        // Trimming lets a segment such as "Thermostat " (left over after bracket text is
	        // removed) match an existing Thermostat node.
	        nodeToFind = nodeToFind.trim();
        
	        AllDataResult allDataResult = new AllDataResult();
	        
	        List<AllDataResult> allDataResultList = new ArrayList<AllDataResult>();
	        
	        for(AllDataResult a : parentNodes)
	        {
	        	if (a.Name.equals(nodeToFind))
	        		allDataResultList.add(a);
	        }
	        
	        if (allDataResultList.isEmpty())
	        {
	            allDataResult = new AllDataResult();
	            allDataResult.Name = nodeToFind;
	            if (nodeUrl != null)
	                allDataResult.URL = nodeUrl;
	            parentNodes.add(allDataResult);
	            // Sorting after each insert keeps siblings alphabetical. It reorders the caller's
	            // list in place, so index positions taken earlier no longer hold.
	            Collections.sort(parentNodes, new AllDataResultNameComparator());
	        }
	        else
	        {
	            allDataResult = allDataResultList.get(0);
	        }
	        
	        return allDataResult;
	    }
	      
	    /**
	     * Exact match on the untrimmed name, unlike AddAllDataResultNode. Returns the first match,
	     * or null when nothing matches.
	     */
	    public AllDataResult FindAllDataNode(ArrayList<AllDataResult> parentNodes, String nodeToFind)
	    {
	        List<AllDataResult> allDataResultList = new ArrayList<AllDataResult>();
	        
	        for(AllDataResult a : parentNodes)
	        {
	        	if (a.Name.equals(nodeToFind))
	        		allDataResultList.add(a);
	        }
	        
	        if (!allDataResultList.isEmpty())
	            return allDataResultList.get(0);
	        else
	            return null;
	    }
	}
	
	/**
	 * Gson fills these private mirror classes by matching JSON keys to field names; fields the
	 * reply lacks stay null, zero or false.
	 */
	private class Article
	{
	    public String id;
	    public String title;
	    public String content;
	    public Links _links;
	}
	
	private class GEN3NA
	{
	    public Embedded _embedded;
	    public Links _links;
	    public String app;
	    public String type;
	    public String version;
	}
	
	private class COMMUNITY
	{
	    public Object id;
	    public String app;
	    public String type;
	    public String version;
	    public Links _links;
	}
	
	private class Pagination
	{
	    public int totalCount;
	    public int pageSize;
	    public int pageCount;
	    public int page;
	    public Links[] _links;
	}
	
	private class GroupCategory
	{
	    public String id;
	    public String name;
	    public Double relevance;
	}
	
	private class DataSource
	{
	    public String id;
	    public String name;
	    public String display;
	}
	
	private class ItypeCategory
	{
	    public int id;
	    public String name;
	}
	
	/**
	 * Reply of the VIN lookup; VINDecode keeps only the results array.
	 */
	public class VINDecodeResult
	{
	    public String vin;
	    public int count;
	    public Vehicle[] results;
	}
	
	/**
	 * A candidate vehicle from VIN decoding; its carid is what page and suggestion URLs are built
	 * from.
	 */
	public class Vehicle
	{
	    public String carid;
	    public String description;
	    public String year;
	    public String make;
	    public String model;
	    public String engine;
	    public String[] acesEngineConfigNames;
	    public String[] acesVehicleNames;
	}
	
	private class Profile
	{
	    public int personProfileId;
	    public String firstName;
	    public Object middleInitial;
	    public String lastName;
	    public Object jobTitle;
	    public String emailAddress;
	    public Object alternativePhoneNumber;
	    public Object alternativePhoneNumberType;
	    public Object phoneNumber;
	    public Object phoneNumberType;
	    public boolean recieveSms;
	    public Links _links;
	}
	
	public class SearchSuggestions
	{
	    public String inputTerms;
	    public String[] suggestions;
	}
	
	private class Data
	{
	    public String content;
	    public FluidsAndCapacities fluidsAndCapacities;
	    public Tsb[] tsbs;
	    public InformationType[] informationTypes;
	    public NonStandard[] nonStandards;
	    public Component[] components;
	    public Article article;
	    public PartsAndLabor partsAndLabor;
	    public int total;
	    public Result[] results;
	    public GroupCategory groupCategory;
	    public Data[] data;
	    public DataSource dataSource;
	    public COMMUNITY COMMUNITY;
	    public GEN3NA GEN3NA;
	    public Pagination[] pagination;
	}
	
	private class Component
	{
	    public Embedded _embedded;
	    public boolean hasComponents;
	    public String id;
	    public String title;
	    public Links _links;
	    public String[] dataTypes;
	}
	
	private class Car
	{
	    public String id;
	    public String description;
	    public String url;
	    public String year;
	    public String make;
	    public String makeId;
	    public String model;
	    public String modelId;
	    public String engine;
	    public String engineId;
	    public Object[] aaiaLegacyIds;
	    public boolean isDiy;
	    public Object[] audiences;
	    public Object[] acesEngineConfigIds;
	    public Object[] acesEngineConfigNames;
	    public Object[] acesVehicleIds;
	    public Object[] acesVehicleNames;
	    public Object[] acesVehicleToEngineConfigIds;
	    public Object[] acesVehicleToEngineConfigNames;
	    public Object[] vins;
	    public boolean mapped;
	    public Object[] newcarid;
	    public Links _links;
	}
	
	public class Labor
	{
	    public String skill;
	    public String warrantytime;
	    public String standardtime;
	    public String note;
	}
	
	public class Part
	{
	    public String name;
	    public String partnumber;
	    public String price;
	    public String pricecode;
	    public String note;
	}
	
	private class Result
	{
	    public String display;
	    public Double relevance;
	    public int id;
	    public String added_at;
	    public int verifies;
	    public int repairs;
	    public GroupCategory groupCategory;
	    public Links _links;
	    public String body;
	    public Result[] results;
	    public ItypeCategory itypeCategory;
	    public int total;
	}
	
	public class Qualifier
	{
	    public String name;
	    public Labor labor;
	    public Part[] part;
	    public Qualifier[] qualifiers;
	}
	
	private class Embedded
	{
	    public Site site;
	    public Profile profile;
	    public Car car;
	    public Data data;
	    public int communityDataTotal;
	    public int probableCauseDataTotal;
	    public Component[] components;
	    public InformationType[] informationTypes;
	    public Ancestor[] ancestors;
	    public int total;
	}
	
	public class Parts
	{
	    public Qualifier[] qualifiers;
	}
	
	private class NonStandard
	{
	    public String id;
	    public String title;
	    public Links _links;
	}
	
	public class Operation
	{
	    public String operation;
	    public String note;
	    public Qualifier[] qualifiers;
	}
	
	private class Ancestor
	{
	    public String id;
	    public String title;
	    public String type;
	    public boolean isPassthrough;
	    public Links _links;
	}
	
	private class Tsb
	{
	    public String number;
	    public String date;
	    public String title;
	    public Links _links;
	}
	
	private class InformationType
	{
	    public String id;
	    public String title;
	    public Links _links;
	}
	
	public class Labors
	{
	    public Operation[] operations;
	}
	
	public class PartsAndLabor
	{
	    public Parts parts;
	    public Labors labors;
	}
	
	private class AccessPoints
	{
	    public String href;
	}
	
	private class Links
	{
	    public AccessPoints accessPoints;
	    public Self self;
	}
	
	private class FluidType
	{
	    public String title;
	    public String content;
	    public String orderingPath;
	}
	
	private class AccessPoint
	{
	    public String token;
	    public String userName;
	    public String userLogin;
	    public String productName;
	    public String productRole;
	    public String idleTime;
	    public String moduleMaxUsers;
	    public String moduleConsumedUsers;
	    public Links _links;
	}
	
	/**
	 * Sign-in reply; Login decides success from authenticationResult alone.
	 */
	private class LoginResult
	{
		public boolean authenticationResult;
		public boolean locked;
		public boolean temporaryPassword;
	}
	
	private class Self
	{
	    public String href;
	}
	
	private class Capacity
	{
	    public String title;
	    public String content;
	    public String orderingPath;
	}
	
	private class FluidsAndCapacities
	{
	    public String articleTitle;
	    public FluidType[] fluidTypes;
	    public Capacity[] capacities;
	    public Object[] fluidsAndCapacities;
	}
	
	/**
	 * Page reply. Apart from url, the fields come from the JSON; GetStandardData overwrites url
	 * with the requested address after parsing.
	 */
	private class SearchResult
	{
	    public String url;
		public String id;
	    public String pageType;
	    public String type;
	    public String title;
	    public Car car;
		public String searchTerm;
	    public Embedded _embedded;
	    public Links _links;
	    
	    /**
	     * Builds the display tree from the parsed page. Sections are appended in a fixed order:
	     * Components, Information, NonStandard, Parts and Labor, TSB, Results, then one node per
	     * GEN3NA group. Each section is added only when its data is present. The styled HTML
	     * content and the breadcrumb trail are set after the sections. Without _embedded.data, the
	     * result is an empty node with no breadcrumbs.
	     */
	    public AllDataResult toAllDataResults()
	    {
	    	AllDataResult allDataResults = new AllDataResult();
	    	
	    	if (_embedded != null && _embedded.data != null)
	    	{
	    	    if (_embedded.data.components != null && _embedded.data.components.length > 0)
	    	    {
		    	    AllDataResult componentsNode = new AllDataResult();
		    	    componentsNode.Name = "Components";
		        
		    	    // Components go two levels deep: each component with its own link, and the
		    	    // sub-components listed in its _embedded.
		    	    for(Component c : _embedded.data.components)
		    	    {
		    	        AllDataResult componentNode = new AllDataResult();
		    	        componentNode.Name = c.title;
	        
		    	        if (c._links != null)
		    	            if (c._links.self != null)
		    	                if (c._links.self.href != null)
		    	                    componentNode.URL = c._links.self.href;
		    	        
		    	        if (c._embedded != null)
		    	            if (c._embedded.components != null)
		    	                for(Component c1 : c._embedded.components)
		    	                {
		    	                    AllDataResult node = new AllDataResult();
		    	                    node.Name = c1.title;
		                        
		    	                    if (c1._links != null && c1._links.self != null && c1._links.self.href != null)
		    	                        node.URL = c1._links.self.href;
		    	                    
		    	                    componentNode.ChildAllDataResultList.add(node);
		    	                }

		    	        componentsNode.ChildAllDataResultList.add(componentNode);
		    	    }
	        
		    	    allDataResults.ChildAllDataResultList.add(componentsNode);
		    	}
	    		
		    	if (_embedded.data.informationTypes != null && _embedded.data.informationTypes.length > 0)
		    	{
		    	    AllDataResult informationNode = new AllDataResult();
		    	    informationNode.Name = "Information";
		        
		    	    for(InformationType i : _embedded.data.informationTypes)
		    	    {
		    	        AllDataResult new_notes = new AllDataResult();
		    	        new_notes.Name = i.title;
		    	        new_notes.URL = i._links.self.href;
	        
		    	        informationNode.ChildAllDataResultList.add(new_notes);
		    	    }
	        
		    	    allDataResults.ChildAllDataResultList.add(informationNode);
		    	}
	    		
		    	if (_embedded.data.nonStandards != null && _embedded.data.nonStandards.length > 0)
		    	{
		    	    AllDataResult nonNode = new AllDataResult();
		    	    nonNode.Name = "NonStandard";
		        
		    	    for(NonStandard n : _embedded.data.nonStandards)
		    	    {
		    	        AllDataResult new_nonstandards = new AllDataResult();
		    	        new_nonstandards.Name = n.title;
		    	        new_nonstandards.URL = n._links.self.href;
	        
		    	        nonNode.ChildAllDataResultList.add(new_nonstandards);
		    	    }
	        
		    	    allDataResults.ChildAllDataResultList.add(nonNode);
		    	}
	    		
		    	if (_embedded.data.partsAndLabor != null)
		    	{
		    	    AllDataResult partsAndLaborNode = new AllDataResult();
		    	    partsAndLaborNode.Name = "Parts and Labor";
		    	    if (_embedded.data.partsAndLabor.parts != null && _embedded.data.partsAndLabor.parts.qualifiers != null)
		    	    {
		    	        AllDataResult node = new AllDataResult();
		    	        node.Name = "Parts";
		            
		    	        node.SubNames.add("");
		    	        node.SubNames.add("");
		    	        node.SubNames.add("");

		    	        // addPart returns the node it was given, so node stays the Parts section
		    	        // while each qualifier subtree is added under it.
		    	        for(Qualifier q : _embedded.data.partsAndLabor.parts.qualifiers)
		    	            node = addPart(node, q);
		            
		    	        partsAndLaborNode.ChildAllDataResultList.add(node);
		    	    }
		            
		    	    if (_embedded.data.partsAndLabor.labors != null && _embedded.data.partsAndLabor.labors.operations != null)
		    	    {
	        
		    	        AllDataResult node = new AllDataResult();
		    	        node.Name = "Labor";
	
		    	        node.SubNames.add("");
		    	        node.SubNames.add("");
		    	        node.SubNames.add("");

		    	        for(Operation o : _embedded.data.partsAndLabor.labors.operations)
		    	        {
		    	            AllDataResult new_operation = new AllDataResult();
		    	            new_operation.Name = o.operation;
	    	                
		    	            // The operation's note, if any, becomes its first child, ahead of the
		    	            // qualifier subtrees.
		    	            new_operation = addNote(new_operation, o.note);
	                    
		    	            if (o.qualifiers != null)
		    	                for(Qualifier q : o.qualifiers)
		    	                    new_operation = addLabor(new_operation, q);
	            
		    	            node.ChildAllDataResultList.add(new_operation);
		    	        }
	        
		    	        partsAndLaborNode.ChildAllDataResultList.add(node);
		    	    }
	        
		    	    allDataResults.ChildAllDataResultList.add(partsAndLaborNode);
		    	}
	    		
		    	// Each bulletin node carries its number and date as SubNames, in that order.
		    	if (_embedded.data.tsbs != null && this._embedded.data.tsbs.length > 0)
		    	{
		    	    AllDataResult tsbNodes = new AllDataResult();
		    	    tsbNodes.Name = "TSB";
		        
		    	    for(Tsb t : this._embedded.data.tsbs)
		    	    {
		    	        AllDataResult node = new AllDataResult();
		    	        node.Name = t.title;
		    	        node.SubNames.add(t.number);
		    	        node.SubNames.add(t.date);
		    	        node.URL = t._links.self.href;
	        
		    	        tsbNodes.ChildAllDataResultList.add(node);
		    	    }
	        
		    	    allDataResults.ChildAllDataResultList.add(tsbNodes);
		    	}

		    	// Search hits arrive as display paths joined by >>, and are merged into a shared
		    	// tree under Results.
		    	if (_embedded.data.results != null && _embedded.data.results.length > 0)
		    	{
		    		AllDataResult resultsNodes = new AllDataResult();
		    	    resultsNodes.Name = "Results";
		        
		    	    for(Result r : _embedded.data.results)
		    	    {
	                    // Bracketed text such as a hit count is cut out of the display text before
	                    // splitting; the space left behind is trimmed later by
	                    // AddAllDataResultNode.
	                    if (r.display.contains("("))
	                    {
	                    	String inBrackets = ParseHelper.GetStringBetween(r.display, "(", ")");
	                    	r.display = r.display.replace("(" + inBrackets + ")", "");
	                    }

	                    String delimiter = " >> ";
		    	        String[] parts = r.display.replace("&gt;", ">").split(delimiter);
	        
		    	        String url;
		    	        
		    	        AllDataResult parentNode = allDataResults;
		    	        AllDataResult node = resultsNodes;
		    	        // Example: "Brakes >> Front >> Pads" gives Results > Front > Brakes >
		    	        // Pads, with the hit's link on Pads only. "A >> B" gives Results > B > A,
		    	        // linked on A, and a single segment A sits directly under Results with the
		    	        // link. The second segment is placed above the first.
		    	        node = parts.length > 1 ? parentNode.AddAllDataResultNode(node.ChildAllDataResultList, parts[1], null) : node;
		    	        node = parentNode.AddAllDataResultNode(node.ChildAllDataResultList, parts[0], parts.length > 2 ? null : r._links.self.href);
	        
		    	        parentNode = node;
	        
		    	        // Each further path segment is nested below the previous one
		    	        for(int counter = 2; counter < parts.length; counter++)
		    	        {
		    	            // Only the last segment receives the hit's link; intermediate nodes
		    	            // stay as groupings with a null URL.
		    	            url = counter == parts.length - 1 ? r._links.self.href : null;
		    	            node = parentNode.AddAllDataResultNode(node.ChildAllDataResultList, parts[counter], url);
		    	        }
		    	    }
	        	        
		    	    allDataResults.ChildAllDataResultList.add(resultsNodes);
		    	}

		    	// Each GEN3NA result group becomes a top-level node after the Results section,
		    	// listing its hits as linked children.
		    	if (_embedded.data.GEN3NA != null && _embedded.data.GEN3NA._embedded != null && _embedded.data.GEN3NA._embedded.data != null && _embedded.data.GEN3NA._embedded.data.results != null)
		    	{
		    	    AllDataResult node, result_component;

		    	    for(Result result_all : _embedded.data.GEN3NA._embedded.data.results)
		    	    {
		    	        result_component = new AllDataResult();
		    	        // A group named Repair with total 12 is labelled Repair (12).
		    	        result_component.Name = result_all.groupCategory.name + " (" + String.valueOf(result_all.total).trim() + ")";
	                    
		    	        for(Result r : result_all.results)
		    	        {
		    	            node = new AllDataResult(r.display, r._links.self.href);
		    	            result_component.ChildAllDataResultList.add(node);							            
		    	        }
		    	        
		    	        allDataResults.ChildAllDataResultList.add(result_component);
		    	    }
		    	}
		    	
		    	// Article content is assigned after page content, so it wins when a reply has
		    	// both, and the article title also names the result.
		    	if (this._embedded.data.content != null)
		    	{
					allDataResults.Content = StyleHtml(this._embedded.data.content);
		    	}
	    		
		    	if (this._embedded.data.article != null)
		    	{
					allDataResults.Content = StyleHtml(this._embedded.data.article.content);
					allDataResults.Name = this._embedded.data.article.title;
		    	}
	    		
	    		// The trail is the ancestors in reply order, then the current page.
	    		if (this._embedded.ancestors != null && this._embedded.ancestors.length > 0)
	    		{
		    	    for(Ancestor a : this._embedded.ancestors)
		    	    	allDataResults.BreadCrumbList.add(new KeyValue(a._links.self.href, a.title));
		    	    
		    	    // With exactly one section, that section is renamed after the nearest
		    	    // ancestor, the last in the array.
		    	    if (allDataResults.ChildAllDataResultList.size() == 1)
		    	    {
		    	    	allDataResults.ChildAllDataResultList.get(0).Name = this._embedded.ancestors[this._embedded.ancestors.length - 1].title;
		    	    }

		    	    // The current page is labelled by its title, or by its type when the title is
		    	    // empty.
		    	    String bcdesc = "";
		    	    if (this.title != null && !this.title.equals(""))
		    	        bcdesc = this.title;
		    	    else
		    	        bcdesc = this.type;
		    	    
		    	    // The crumb links to the reply's self link when present, otherwise to the
		    	    // requested URL.
		    	    String url = this.url;
		    	    if (_links.self.href != null && !_links.self.href.equals(""))
		    	        url = _links.self.href;
	        
		    	    allDataResults.BreadCrumbList.add(new KeyValue(url, bcdesc));
	    		}
	    		else
	    		{
		    	    // Without ancestors, the trail is a single Vehicle crumb to the home-page
		    	    // template, with its {carid} still unfilled.
		    	    allDataResults.BreadCrumbList.add(new KeyValue("https://my.alldata.com/ADAG/repair/ADConnect/v5/carids/{carid}/components/1", "Vehicle"));
	    		}
	    	}
	    	
	    	return allDataResults;
	    }
	    
	    /**
	     * Adds a subtree for one parts qualifier under parentNode and returns parentNode, not the
	     * new node. The new node lists its parts (each with part number and price as SubNames,
	     * then price-code and note children), followed by nested qualifiers built by the same
	     * recursion.
	     */
	    private AllDataResult addPart(AllDataResult parentNode, Qualifier qualifier)
	    {
	        AllDataResult node = new AllDataResult();
	        node.Name = qualifier.name;
	        
	        if (qualifier.part != null)
	            for(Part p : qualifier.part)
	            {
	                AllDataResult sub_node = node;
	                
	                AllDataResult new_part = new AllDataResult();
	                new_part.Name = p.name;
	                new_part.SubNames.add(p.partnumber);
	                new_part.SubNames.add(p.price);
	                new_part = addNote(new_part, p.pricecode);
	                new_part = addNote(new_part, p.note);
	                sub_node.ChildAllDataResultList.add(new_part);
	            }
	        
	        if (qualifier.qualifiers != null)
	            for(Qualifier q : qualifier.qualifiers)
	                node = addPart(node, q);
	          
	        parentNode.ChildAllDataResultList.add(node);
	        
	        return parentNode;
	    }
	    
	    /**
	     * Adds a child labelled with the note text when the note is non-empty. If the note holds
	     * an href, the child's URL is that link, made absolute the same way as in GetURLFromNote.
	     * Returns parentNode so calls can be chained.
	     */
	    private AllDataResult addNote(AllDataResult parentNode, String note)
	    {
	        if (note != null && !note.equals(""))
	        {
	            AllDataResult node = new AllDataResult();
	            node.Name = note;
	            
	            String url = Utilities.GetHrefLink(note);
	            
	            if (url != null && !url.equals(""))		            
	            {
		    		url = url.replace("/ADAG", BaseURL);
		    		url = url.replace("&amp;", "&");
		            node.URL = url;
	            }
		        parentNode.ChildAllDataResultList.add(node);
	        }
	        
	        return parentNode;
	    }
	    
	    /**
	     * Adds a subtree for one labor qualifier under parentNode and returns parentNode. Skill,
	     * warranty time and standard time become labelled SubNames, and the labor note becomes the
	     * first child, before the nested qualifiers built by recursion.
	     */
	    private AllDataResult addLabor(AllDataResult parentNode, Qualifier qualifier)
	    {
	        AllDataResult node = new AllDataResult();
	        node.Name = qualifier.name;
	        
	        if (qualifier.labor != null)
	        {
	            node.SubNames.add("Skill: " + qualifier.labor.skill);
	            node.SubNames.add("Warranty: " + qualifier.labor.warrantytime);
	            node.SubNames.add("Standard: " + qualifier.labor.standardtime);
	            node = addNote(node, qualifier.labor.note);
	        }
	        
	        if (qualifier.qualifiers != null)
	            for(Qualifier q : qualifier.qualifiers)
	                node = addLabor(node, q);
	          
	        parentNode.ChildAllDataResultList.add(node);
	        
	        return parentNode;
	    }
	}
	
	private class Site
	{
	    public String href;
		public int siteId;
		public String siteName;
		public Object alternativePhoneNumber;
		public String alternativePhoneNumberTypeRef;
		public String addressLine1;
		public Object addressLine2;
		public String city;
		public String state;
		public String stateCd;
		public String statusCd;
		public String zipCode;
		public String phoneNumber;
		public String phoneNumberTypeRef;
		public String emailAddress;
		public Object _links;
		public String contactName;
	}

	private class FluidCapacitiesArticle
	{
	    public String id;
	    public String title;
	    public String type;
	    public Car car;
	    public Embedded _embedded;
	    public Links _links;
	}
	
	/**
	 * Profile reply fetched right after sign-in; Login stores it in _AllDataProfile.
	 */
	private class AllDataProfile
	{
	    public Embedded _embedded;
		public Object brandRefName;
	    public Object platformName;
	    public String userName;
	    public int userId;
	    public Links _links;
	}

	/**
	 * Called synchronously on the thread that ran the request, from GetData and
	 * GetVehicleHomePage, including when the result is empty.
	 */
	public interface OnGetDataCompleteListener
	{
		void onGetDataComplete(AllDataResult data);
	}

	/**
	 * Called by GetStandardData just before its request, and only when a vehicle is set.
	 */
	public interface OnGetDataStartedListener
	{
		void onGetDataStarted();
	}

	/**
	 * Holds one listener at a time: a new one replaces the old, and null turns the event off.
	 */
	public void setGetDataCompleteListener(OnGetDataCompleteListener eventListener)
	{
		this.getDataCompleteListener = eventListener;
	}

	public void setGetDataStartedListener(OnGetDataStartedListener eventListener)
	{
		this.getDataStartedListener = eventListener;
	}
	
	/**
	 * Starts AllDataActivity, passing the repair order and vehicle ids as the RepairOrderID and
	 * VehicleID extras.
	 */
	public static void launchAllDataActivity(Activity act, String repairOrderID, String vehicleId){
		Bundle bundle = new Bundle();
		bundle.putString("RepairOrderID", repairOrderID);
		bundle.putString("VehicleID", vehicleId);

		Intent intent = new Intent(act, AllDataActivity.class);
		intent.putExtras(bundle);

		act.startActivity(intent);
	}
		
	/**
	 * Builds the login screen intent. It tells LoginActivity which preference keys to store the
	 * credentials under (the same keys Login() reads) and which logo to show.
	 */
	public static Intent getLoginIntent(Context context){
		Bundle settingsBundle = new Bundle();
		settingsBundle.putString("UserSetting", "AllDataUser");
		settingsBundle.putString("PasswordSetting", "AllDataPassword");
		settingsBundle.putInt("LogoDrawableId", R.drawable.alldata);

		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtras(settingsBundle);

		return intent;
	}
}
