/*
 * Wraps a remote repair-information web service for two brand variants, turning its JSON replies
 * into the small data classes nested at the end. URL templates carry [%BRAND%] and [%SUBDOMAIN%]
 * placeholders, which are filled from the helper's brand and subdomain fields. A login step posts
 * the credentials, exchanges the returned token for a session, and keeps the session cookies.
 * Every later Get* call sends those cookies, so one of the Login methods has to run first on the
 * same instance. Errors are printed and swallowed, so callers get empty or partly filled results
 * instead of exceptions.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-session state: the credentials, the host segment for the chosen brand, the subdomain,
 * and the cookie string captured at login. Instance methods read that state, so one instance
 * should be logged in once and then reused for its queries.
 */
public class ProDemandHelper {
    /**
     * Positional format with seven arguments, filled in the order given by the %n$s indexes.
     */
    public static final String PRODEMAND_FLUID_NOTE_TEMPLATE = "Fluid Capacity:\n%1$s - Volume: %2$s %3$s (%4$s%5$s) - %6$s; %7$s";
    /**
     * Brand codes accepted by the constructor; each one is mapped to the lowercase host segment
     * substituted for [%BRAND%].
     */
    public static final int BRAND_PRODEMAND = 0;
    public static final int BRAND_SHOPKEYPRO = 1;
    /**
     * Outcome codes written into LoginResponse.responseCode by Login(Context, String).
     */
    public static final int RESPONSE_CODE_SUCCESS = 0, RESPONSE_CODE_INVALID_LOGIN = 1, RESPONSE_CODE_INVALID_VEHICLE = 2, RESPONSE_CODE_UNKNOWN = -1;
    /**
     * Vehicle query string with seven positional values; the unused parameters are sent empty. It
     * begins with "?", and the endpoints that append further "&..." parameters after the vehicle
     * string depend on that. Callers must escape the values first, as Login(Context, String) does.
     */
    public static final String PRODEMAND_VEHICLE_PARAMETERS = "?year=%1$s&make=%2$s&model=%3$s&engine=&subModel=%4$s&fuelType=&engineCode=&bodyStyle=&driveType=&transferCaseType=&transmissionControlType=&transmissionCode=&odometer=&odometerUnit=mi&vin=%5$s&acesId=%6$s&acesEngineId=%7$s";
    /**
     * acesId and acesEngineId are placed without quotes, so the values passed there must be valid
     * JSON literals such as plain digits.
     */
    public static final String PRODEMAND_REPAIR_ARTICLE_URI = "{\"referenceNumber\":\"%1$s\",\"vehicle\":{\"year\":\"%2$s\",\"make\":\"%3$s\",\"model\":\"%4$s\",\"subModel\":\"%5$s\",\"acesId\":%6$s,\"acesEngineId\":%7$s,\"vin\":\"%8$s\"}}";
    /**
     * Placeholders are replaced with String.replace before any String.format call. "[%BRAND%]"
     * contains "%B", which format would read as a conversion, so formatting before the replacement
     * would break the template.
     */
    private static final String URL_IMAGE_PREVIEW = "https://www1.[%BRAND%].com/img/";
    private static final String URL_LOGIN = "https://www.[%BRAND%].com/Authenticate/Login";
    private static final String URL_FLUID_DETAILS = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/fluids/";
    private static final String URL_ESTIMATOR_HEADER_PARTS = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/parts/";
    private static final String URL_ESTIMATOR_HEADER_LABOR = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/labor/";
    private static final String URL_ESTIMATOR_DETAILS_PARTS = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/parts/%1$s/%2$s/";
    private static final String URL_ESTIMATOR_DETAILS_LABOR = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/labor/%1$s/%2$s/";
    private static final String URL_ESTIMATOR_DETAILS_PART_ITEM = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/parts/%1$s/%2$s/%3$s";
    private static final String URL_ESTIMATOR_DETAILS_LABOR_ITEM = "https://[%SUBDOMAIN%]2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/labor/%1$s/%2$s/%3$s/%4$s/";
    private static final String URL_WIRING_DIAGRAM_HEADERS = "https://www1.[%BRAND%].com/Api/Content/ArticleHeadings/";
    private static final String URL_WIRING_DIAGRAM_DETAILS = "https://www1.[%BRAND%].com/Api/Content?infoObjectId=%1$s&includeSubobjects=true&svgViewerType=Native";
    private static final String URL_TIRE_FITMENT_PREVIEW = "https://www2.[%BRAND%].com/Api/HtmlContent/TireFitmentData%1$s&articleGuid=tirefitment";
    private static final String URL_RESET = "https://www1.[%BRAND%].com/Api/Content%1$s&infoTypeGroup=Reset";
    private static final String URL_TSB_PREVIEW = "https://www1.[%BRAND%].com/Bulletin/Article/";
    private static final String URL_TSB_DETAILS = "https://www2.[%BRAND%].com/bulletin/categorizedList%1$s&bulletinTypes=campaign&bulletinTypes=s-recall&bulletinTypes=e-recall&bulletinTypes=tech-tip";
    /**
     * Fixed authentication host with no placeholders; the same endpoint serves both brands, and
     * the brand is told apart only by the application code in the payload.
     */
    private static final String URL_AUTH = "https://aui.mitchell1.com/api/v1/authenticate/transfer";
    /**
     * The ticket returned by the authentication call is URL-encoded and appended directly after
     * the trailing "=".
     */
    private static final String URL_AUTH_WITH_TOKEN = "https://[%SUBDOMAIN%]1.[%BRAND%].com/Main/Authorize?transferTicket=";
    private static final String URL_SERVICE_MANUAL = "https://www1.[%BRAND%].com/Api/Servicemanual/ArticleCategories";
    private static final String URL_SURE_TRACK_COMMON_COMPONENTS = "https://www1.[%BRAND%].com/Api/VehicleProfile/TopReplaced";
    private static final String URL_SURE_TRACK_COMMON_DTCS = "https://www1.[%BRAND%].com/Api/VehicleProfile/TopDtcs";
    private static final String URL_SURE_TRACK_COMMON_SYMPTOMS = "https://www1.[%BRAND%].com/Api/VehicleProfile/TopSymptoms";
    private static final String URL_SURE_TRACK_COMMON_SEARCHES = "https://www1.[%BRAND%].com/Api/VehicleProfile/TopSearches";
    private static final String URL_SURE_TRACK_SEARCH = "https://www.askatech.com/swc/data/articles/list";
    private static final String URL_SURE_TRACK_ARTICLE = "https://www.askatech.com/swc/data/articles?articleId=";
    /**
     * subdomain starts as "www" and is switched to "truck" for heavy-truck vehicles. cookies stays
     * empty until Login() completes its second request.
     */
    private String username = "", password = "", brand = "", subdomain = "www", cookies = "";
    /**
     * Used by Login() to choose the application code when the vehicle is not a heavy truck.
     */
    private int brandCode = 0;
    /**
     * Set only by Login(Context, String), before it calls Login(), because Login() reads it.
     */
    private boolean isHeavyTruck = false;

    /**
     * A code other than the two brand constants leaves brand empty, so every URL built afterwards
     * has an empty host segment.
     */
    public ProDemandHelper(String username, String password, int brandCode) {
        this.username = username;
        this.password = password;
        this.brandCode = brandCode;
        switch (brandCode) {
            case BRAND_PRODEMAND:
                brand = "prodemand";
                break;
            case BRAND_SHOPKEYPRO:
                brand = "shopkeypro";
                break;
        }
    }

    /**
     * Runs a login-related mobile action through URLExecute first, then opens the details screen.
     * The repair order and vehicle ids go along as string extras under the keys "RepairOrderID"
     * and "VehicleID".
     */
    public static void launchProDemandActivity(Activity activity, String roId, String vehicleId) {
        new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRODEMAND_LOGIN);

        Bundle extras = new Bundle();
        extras.putString("RepairOrderID", roId);
        extras.putString("VehicleID", vehicleId);

        Intent intent = new Intent(activity, ProDemandDetailsActivity.class);
        intent.putExtras(extras);

        activity.startActivity(intent);
    }

    /**
     * Sorts the list in place by PublicationDate ascending and then reverses it, so the newest
     * date comes first, and returns the same list object. For example, "2020-01-05" and
     * "2021-03-02" end up in the order 2021 then 2020. A date that fails to parse compares as
     * equal to everything, so where such entries land depends on the sort's stable order before
     * the reverse.
     */
    public static List<TSBDetail> TSBSortByDate(List<TSBDetail> data) {
        Collections.sort(data, new Comparator<TSBDetail>() {
            // One formatter per comparator instance; each call creates a new comparator, so the
            // formatter is never shared between sorts.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

            public int compare(TSBDetail o1, TSBDetail o2) {
                try {
                    return f.parse(o1.PublicationDate).compareTo(f.parse(o2.PublicationDate));
                } catch (Exception ignored) {
                }
                return 0;
            }
        });

        Collections.reverse(data);
        return data;
    }

    /**
     * Escapes a category or item name so it can sit in a single URL path segment. For example,
     * "A/C & Heat" becomes "A!2F!C & Heat" after the slash step, then "A!2F!C%20&%20Heat", then
     * "A!2F!C%20!26!%20Heat". A raw slash would otherwise split the value into two path segments.
     * Other characters are left unchanged.
     */
    private static String EncodeEstimator(String item) {
        return item.replace("/", "!2F!").replace(" ", "%20").replace("&", "!26!");
    }

    /**
     * Flattens an article reply into plain text: the Text of every content item in section order,
     * each followed by a blank line, plus one extra newline after each section that has items. If
     * parsing fails partway, the text built so far is returned, which is "" when the root itself
     * is invalid.
     */
    public static String ParseSureTrackArticleJsonString(String jsonString) {
        String result = "";
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONObject content = root.getJSONObject("Content");
            JSONArray orderedSections = content.getJSONArray("OrderedSections");
            if (orderedSections.length() > 0) {
                for (int i = 0; i < orderedSections.length(); i++) {
                    JSONObject section = orderedSections.getJSONObject(i);
                    JSONArray items = section.getJSONArray("OrderedContentItems");
                    if (items.length() > 0) {
                        for (int y = 0; y < items.length(); y++) {
                            result += items.getJSONObject(y).getString("Text") + "\n\n";
                        }
                        result += "\n";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Logs in in two steps. First it posts a JSON credential body to the authentication endpoint
     * and reads AuthenticateTransferResponse.token. It then posts an empty body to the brand's
     * authorize URL with that token and keeps the cookies from that response. It returns the
     * second response, or null when the token is empty, is the text "null", or any step throws.
     */
    public HttpHelper.HttpResponse Login() {
        // The client address field of the payload is always this constant, not the device's own
        // address.
        final String domain = "192.168.1.1";

        HttpHelper.HttpResponse authResponse = null;
        JSONObject json = new JSONObject();
        // Chooses the application code. A heavy truck gets "pdt1" for either brand. Otherwise
        // BRAND_PRODEMAND keeps "tusc1" and any other brand code gets "skpro1".
        String application = "tusc1";
        if (isHeavyTruck) {
            application = "pdt1";
        } else {
            if (brandCode != BRAND_PRODEMAND)
                application = "skpro1";
        }
        // JSONObject.put only throws for invalid keys or numbers, which cannot happen with these
        // string values, so the catch is empty.
        try {
            json.put("ApplicationCode", application);
            json.put("Username", username);
            json.put("Password", password);
            json.put("IpV4Address", domain);
            json.put("RememberUsername", "true");
            json.put("RememberPassword", "true");
        } catch (Exception ignored) {
        }

        HttpHelper.HttpResponse resp = HttpHelper.HttpPost(URL_AUTH, json.toString(), "application/json; charset=utf-8");
        try {
            // A JSON null token comes back from getString as the four-letter text "null", which is
            // why that text is checked next to the empty string.
            JSONObject prodemand = new JSONObject(resp.Response);
            JSONObject response = (JSONObject) prodemand.get("AuthenticateTransferResponse");
            String ticket = response.getString("token");
            if (!ticket.equals("") && !ticket.equals("null")) {
                // The subdomain here is already "truck" for heavy vehicles, because Login(Context,
                // String) sets it before calling this method.
                String url = URL_AUTH_WITH_TOKEN.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain);
                String destination = url + HttpHelper.UrlEncode(ticket);
                authResponse = HttpHelper.HttpPost(destination, "", "text/html; charset=utf-8");
                // Every later Get* request sends this cookie string; if the second step never
                // runs, cookies keeps its previous value.
                cookies = authResponse.Cookie;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authResponse;
    }

    /**
     * Loads the vehicle row for uvID from the local database and builds its query string and
     * heavy-truck flag. It then logs in with them. The result starts as SUCCESS and becomes
     * INVALID_LOGIN when the login fails, or INVALID_VEHICLE when there is no row or anything in
     * this block throws. vehicle is set before the login attempt, so it is present even when the
     * login fails.
     */
    public LoginResponse Login(Context context, String uvID) {
        LoginResponse result = new LoginResponse();
        result.responseCode = RESPONSE_CODE_SUCCESS;
        ProDemandVehicleParameters vp = new ProDemandVehicleParameters();
        try {
            SQLConnection connection = new SQLConnection(context);
            // The vehicle id is inserted into the query text of a SQL string resource with
            // String.format.
            String qry = String.format(context.getResources().getString(R.string.sql_select_vehicle_details_for_prodemand), uvID);
            ResultSet rs = connection.Fill(qry);
            if (rs.next()) {
                vp.Year = rs.getString("Year");
                vp.Make = rs.getString("Make");
                vp.Model = rs.getString("Model");
                vp.SubModel = rs.getString("SubModel");
                // An empty submodel is sent as the text _NA_ instead of an empty parameter. A null
                // submodel throws here, and the catch turns that into INVALID_VEHICLE.
                if (vp.SubModel.equals(""))
                    vp.SubModel = "_NA_";
                vp.Vin = rs.getString("Vin");
                vp.AcesID = rs.getString("AcesID");
                vp.AcesEngineID = rs.getString("AcesEngineID");

                // Spaces become "+" in every value. Only model and submodel also have "&" turned
                // into "%26", because a raw "&" would start a new query parameter. For example, a
                // model of "F-150 & Co" becomes "F-150+&+Co" and then "F-150+%26+Co".
                vp.Uri = String.format(PRODEMAND_VEHICLE_PARAMETERS, vp.Year.replace(" ", "+"), vp.Make.replace(" ", "+"),
                        vp.Model.replace(" ", "+").replace("&", "%26"), vp.SubModel.replace(" ", "+").replace("&", "%26"),
                        vp.Vin.replace(" ", "+"), vp.AcesID.replace(" ", "+"), vp.AcesEngineID.replace(" ", "+"));
                vp.VehicleClassID = rs.getString("VehicleClass");

                result.vehicle = vp;

                // The flag and subdomain must be set before Login() below, because Login() picks
                // the application code and the authorize host from them.
                isHeavyTruck = vp.isHeavyTruck();
                if (isHeavyTruck) {
                    subdomain = "truck";
                }

                HttpHelper.HttpResponse resp = Login();
                // Failure is detected either by a null response, meaning no usable token, or by
                // the failure text in the returned page body.
                if (resp == null || resp.Response.contains("Login was unsuccessful")) {
                    result.responseCode = RESPONSE_CODE_INVALID_LOGIN;
                }
            } else {
                result.responseCode = RESPONSE_CODE_INVALID_VEHICLE;
            }
        } catch (Exception e) {
            result.responseCode = RESPONSE_CODE_INVALID_VEHICLE;
        }
        return result;
    }

    /**
     * Converts "%20" back to "+" before the helper's URL encoding runs, then appends the reference
     * number to the preview URL after the vehicle query string.
     */
    public String GetTSBPreviewURL(String vehicleParams, String refNum) {
        refNum = HttpHelper.UrlEncode(refNum.replace("%20", "+"));
        return URL_TSB_PREVIEW.replace("[%BRAND%]", brand) + vehicleParams + "&referenceNumber=" + refNum;
    }

    /**
     * Only "%20" is rewritten, to "+"; the rest of imageData is appended to the image base as is.
     */
    public String GetImagePreviewURL(String imageData) {
        return URL_IMAGE_PREVIEW.replace("[%BRAND%]", brand) + imageData.replace("%20", "+");
    }

    /**
     * Fetches the bulletin categories for a vehicle. Each category carries its name, the count
     * reported by the service, and its bulletins. A category is added only after all of its
     * bulletins have parsed, so a missing field drops that category and every later one.
     * Categories already added are still returned.
     */
    public List<TSBHeader> GetTSBs(String vp) {
        List<TSBHeader> result = new ArrayList<TSBHeader>();
        try {
            // vp is placed right after the path, before "&bulletinTypes=...", so it must be the
            // "?"-prefixed vehicle query string built by Login(Context, String).
            String json = HttpHelper.HttpGet(String.format(URL_TSB_DETAILS.replace("[%BRAND%]", brand), vp), cookies);

            JSONArray root = new JSONArray(json);
            if (root.length() > 0) {
                for (int i = 0; i < root.length(); i++) {
                    TSBHeader header = new TSBHeader();

                    JSONObject section = root.getJSONObject(i);
                    header.Name = section.getString("name");
                    header.Count = section.getInt("count");

                    JSONArray bulletins = section.getJSONArray("bulletins");
                    if (bulletins.length() > 0) {
                        for (int y = 0; y < bulletins.length(); y++) {
                            TSBDetail detail = new TSBDetail();

                            JSONObject item = bulletins.getJSONObject(y);
                            detail.PublicationDate = item.getString("publicationDate");
                            detail.ReferenceNumber = item.getString("referenceNumber");
                            detail.Title = item.getString("title");

                            header.Bulletins.add(detail);
                        }
                    }

                    result.add(header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the same reply as GetTSBs but returns one flat list of every bulletin, in reply
     * order. Bulletins are added to the result as soon as each one parses, so a failure partway
     * keeps the ones already read.
     */
    public List<TSBDetail> GetTSBAllDetails(String vp) {
        List<TSBHeader> headers = new ArrayList<TSBHeader>();
        List<TSBDetail> results = new ArrayList<TSBDetail>();
        try {
            String json = HttpHelper.HttpGet(String.format(URL_TSB_DETAILS.replace("[%BRAND%]", brand), vp), cookies);
            JSONArray root = new JSONArray(json);
            if (root.length() > 0) {
                for (int i = 0; i < root.length(); i++) {
                    TSBHeader header = new TSBHeader();

                    JSONObject section = root.getJSONObject(i);
                    header.Name = section.getString("name");
                    header.Count = section.getInt("count");

                    JSONArray bulletins = section.getJSONArray("bulletins");
                    if (bulletins.length() > 0) {
                        for (int y = 0; y < bulletins.length(); y++) {
                            TSBDetail item = new TSBDetail();

                            JSONObject data = bulletins.getJSONObject(y);
                            item.PublicationDate = data.getString("publicationDate");
                            item.ReferenceNumber = data.getString("referenceNumber");
                            item.Title = data.getString("title");

                            header.Bulletins.add(item);
                            results.add(item);
                        }
                    }

                    headers.add(header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Fetches fluid specifications grouped by component. vp is appended to the end of the path.
     * Each item needs all ten string fields; a missing one throws and stops parsing, so the
     * components added before it are returned.
     */
    public List<FluidHeader> GetFluids(String vp) {
        List<FluidHeader> result = new ArrayList<FluidHeader>();
        try {
            String json = HttpHelper.HttpGet(URL_FLUID_DETAILS.replace("[%BRAND%]", brand) + vp, cookies);

            JSONObject root = new JSONObject(json);
            JSONArray components = root.getJSONArray("components");
            if (components.length() > 0) {
                for (int i = 0; i < components.length(); i++) {
                    FluidHeader header = new FluidHeader();

                    JSONObject component = components.getJSONObject(i);
                    header.Name = component.getString("name");

                    JSONArray array = component.getJSONArray("items");
                    if (array.length() > 0) {
                        for (int y = 0; y < array.length(); y++) {
                            FluidDetail detail = new FluidDetail();

                            JSONObject item = array.getJSONObject(y);
                            detail.Application = item.getString("application");
                            detail.FluidSpec = item.getString("fluidSpec");
                            detail.HashId = item.getString("hashId");
                            detail.MetricUnit = item.getString("metricUnit");
                            detail.MetricVolume = item.getString("metricVolume");
                            detail.NMvcq = item.getString("nMvcq");
                            detail.Note = item.getString("note");
                            detail.StandardUnit = item.getString("standardUnit");
                            detail.StandardVolume = item.getString("standardVolume");
                            detail.StdHeavy = item.getString("stdHeavy");

                            header.Items.add(detail);
                        }
                    }

                    result.add(header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parts categories for the vehicle; the header and item names it returns are the values later
     * passed back as headerName and itemName.
     */
    public List<EstimatorHeader> GetEstimatorParts(String vp) {
        return GetEstimators(vp, URL_ESTIMATOR_HEADER_PARTS.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain));
    }

    /**
     * Labor categories for the vehicle, parsed by the same shared method as the parts categories.
     */
    public List<EstimatorHeader> GetEstimatorLabor(String vp) {
        return GetEstimators(vp, URL_ESTIMATOR_HEADER_LABOR.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain));
    }

    /**
     * Shared parser for the parts and labor category lists. It reads catList.items, and for each
     * entry its name plus the names of its nested items. The url argument must already have its
     * placeholders replaced, and vp is appended to it.
     */
    private List<EstimatorHeader> GetEstimators(String vp, String url) {
        List<EstimatorHeader> result = new ArrayList<EstimatorHeader>();
        try {
            String json = HttpHelper.HttpGet(url + vp, cookies);

            JSONObject root = new JSONObject(json);
            JSONObject catList = root.getJSONObject("catList");
            JSONArray items = catList.getJSONArray("items");
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    EstimatorHeader header = new EstimatorHeader();

                    JSONObject item = items.getJSONObject(i);
                    header.Name = item.getString("name");

                    JSONArray array = item.getJSONArray("items");
                    if (array.length() > 0) {
                        for (int y = 0; y < array.length(); y++) {
                            String subItem = array.getJSONObject(y).getString("name");
                            header.Items.add(subItem);
                        }
                    }

                    result.add(header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the labor operations for one category item. headerName and itemName are escaped with
     * EncodeEstimator into the two path segments. The Name and Operation of each result are the
     * values GetEstimatorLaborItems later needs. A JSON null note arrives as "null" and is stored
     * as "".
     */
    public List<EstimatorLaborDetail> GetEstimatorLaborDetails(String vp, String headerName, String itemName) {
        List<EstimatorLaborDetail> result = new ArrayList<EstimatorLaborDetail>();
        try {
            String url = String.format(URL_ESTIMATOR_DETAILS_LABOR.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain), EncodeEstimator(headerName), EncodeEstimator(itemName));
            String json = HttpHelper.HttpGet(url + vp, cookies);
            JSONObject root = new JSONObject(json);
            JSONArray components = root.getJSONArray("components");
            if (components.length() > 0) {
                for (int i = 0; i < components.length(); i++) {
                    EstimatorLaborDetail item = new EstimatorLaborDetail();

                    JSONObject component = components.getJSONObject(i);
                    item.Name = component.getString("name");
                    item.Operation = component.getString("operation");
                    item.Note = component.getString("note");
                    if (item.Note.equals("null"))
                        item.Note = "";

                    result.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches labor times for one operation. It builds the path from four escaped segments:
     * header, item, the detail's Name and the detail's Operation. The reply nests three levels
     * deep (separators, laborsItems, laborItems), and every innermost entry is added to one flat
     * list in reply order.
     */
    public List<EstimatorLaborItem> GetEstimatorLaborItems(String vp, String headerName, String itemName, EstimatorLaborDetail detail) {
        List<EstimatorLaborItem> result = new ArrayList<EstimatorLaborItem>();
        try {
            String url = String.format(URL_ESTIMATOR_DETAILS_LABOR_ITEM.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain), EncodeEstimator(headerName),
                    EncodeEstimator(itemName), EncodeEstimator(detail.Name), EncodeEstimator(detail.Operation));
            String json = HttpHelper.HttpGet(url + vp, cookies);
            JSONObject root = new JSONObject(json);
            JSONArray separators = root.getJSONArray("separators");
            if (separators.length() > 0) {
                for (int i = 0; i < separators.length(); i++) {
                    JSONObject separator = separators.getJSONObject(i);

                    JSONArray laborItems = separator.getJSONArray("laborsItems");
                    if (laborItems.length() > 0) {
                        for (int y = 0; y < laborItems.length(); y++) {
                            JSONObject laborItem = laborItems.getJSONObject(y);

                            JSONArray items = laborItem.getJSONArray("laborItems");
                            if (items.length() > 0) {
                                for (int x = 0; x < items.length(); x++) {
                                    EstimatorLaborItem item = new EstimatorLaborItem();

                                    JSONObject current = items.getJSONObject(x);
                                    item.Application = current.getString("application");
                                    item.HashId = current.getString("hashId");
                                    item.LaborTime = current.getString("laborTime");
                                    item.Note = current.getString("note");
                                    item.Skill = current.getString("skill");
                                    item.WarrTime = current.getString("warrTime");

                                    result.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the part components for one category item, like the labor version but without an
     * operation value. A note that is the text "null" is stored as "".
     */
    public List<EstimatorPartDetail> GetEstimatorPartDetails(String vp, String headerName, String itemName) {
        List<EstimatorPartDetail> result = new ArrayList<EstimatorPartDetail>();
        try {
            String url = String.format(URL_ESTIMATOR_DETAILS_PARTS.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain), EncodeEstimator(headerName), EncodeEstimator(itemName));
            String json = HttpHelper.HttpGet(url + vp, cookies);
            JSONObject root = new JSONObject(json);
            JSONArray components = root.getJSONArray("components");
            if (components.length() > 0) {
                for (int i = 0; i < components.length(); i++) {
                    EstimatorPartDetail item = new EstimatorPartDetail();

                    JSONObject component = components.getJSONObject(i);
                    item.Name = component.getString("name");
                    item.Note = component.getString("note");
                    if (item.Note.equals("null"))
                        item.Note = "";

                    result.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the part numbers and prices for one component. The path uses three escaped segments:
     * header, item and the detail's Name. Entries from all separators are flattened into one list
     * in reply order.
     */
    public List<EstimatorPartItem> GetEstimatorPartItems(String vp, String headerName, String itemName, EstimatorPartDetail detail) {
        List<EstimatorPartItem> result = new ArrayList<EstimatorPartItem>();
        try {
            String url = String.format(URL_ESTIMATOR_DETAILS_PART_ITEM.replace("[%BRAND%]", brand).replace("[%SUBDOMAIN%]", subdomain), EncodeEstimator(headerName),
                    EncodeEstimator(itemName), EncodeEstimator(detail.Name));
            String json = HttpHelper.HttpGet(url + vp, cookies);
            JSONObject root = new JSONObject(json);
            JSONArray separators = root.getJSONArray("separators");
            if (separators.length() > 0) {
                for (int i = 0; i < separators.length(); i++) {
                    JSONObject separator = separators.getJSONObject(i);

                    JSONArray items = separator.getJSONArray("partItems");
                    if (items.length() > 0) {
                        for (int y = 0; y < items.length(); y++) {
                            EstimatorPartItem item = new EstimatorPartItem();

                            JSONObject current = items.getJSONObject(y);
                            item.Application = current.getString("application");
                            item.CallOut = current.getString("callOut");
                            item.GraphicId = current.getString("graphicId");
                            item.HashId = current.getString("hashId");
                            item.Note = current.getString("note");
                            item.PartNo = current.getString("partNo");
                            item.Price = current.getString("price");
                            item.PriceCdn = current.getString("priceCdn");

                            result.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the wiring diagram entries for the vehicle. It first looks up the headings URL through
     * the service manual tree; if that gives "", no second request is made and the list is empty.
     * A heading with sub-items becomes one entry per sub-item, titled "parent - child" and
     * carrying the child's id. For example, "ENGINE" with "Starting" gives "ENGINE - Starting". A
     * heading without sub-items is added as itself, unless its title equals the single excluded
     * text.
     */
    public List<WiringDiagramHeader> GetWiringDiagramHeaders(String vp) {
        List<WiringDiagramHeader> result = new ArrayList<WiringDiagramHeader>();
        try {
            String url = GetWiringDiagramURL(vp);
            if (!url.equals("")) {
                String json = HttpHelper.HttpGet(url, cookies);
                JSONArray root = new JSONArray(json);
                if (root.length() > 0) {
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject display = root.getJSONObject(i);

                        WiringDiagramHeader header = new WiringDiagramHeader();
                        header.Id = display.getString("id");
                        header.Title = display.getString("title");

                        JSONArray details = display.getJSONArray("items");
                        if (details.length() > 0) {
                            for (int y = 0; y < details.length(); y++) {
                                WiringDiagramHeader item = new WiringDiagramHeader();
                                item.Id = details.getJSONObject(y).getString("id");
                                item.Title = header.Title + " - " + details.getJSONObject(y).getString("title");
                                result.add(item);
                            }
                        } else {
                            if (!header.Title.equals("USING MITCHELL1'S WIRING DIAGRAMS"))
                                result.add(header);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the "html" field of the tire fitment reply, or "" when the reply object has no
     * fields or anything fails. vp is followed by "&articleGuid=...", so it must start with "?".
     */
    public String GetTireFitment(String vp) {
        String result = "";
        try {
            String url = String.format(URL_TIRE_FITMENT_PREVIEW.replace("[%BRAND%]", brand), vp);
            String json = HttpHelper.HttpGet(url, cookies);
            JSONObject root = new JSONObject(json);
            if (root.length() > 0) {
                result = root.getString("html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same request shape as GetTireFitment, returning the "html" field of the reset procedures
     * reply, or "".
     */
    public String GetResets(String vp) {
        String result = "";
        try {
            String url = String.format(URL_RESET.replace("[%BRAND%]", brand), vp);
            String json = HttpHelper.HttpGet(url, cookies);
            JSONObject root = new JSONObject(json);
            if (root.length() > 0) {
                result = root.getString("html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches one diagram article by heading id and scans only the first element's html as plain
     * text. Each caption span is paired with the image path that follows it. A caption with no
     * image marker after it ends the scan without adding that caption.
     */
    public List<WiringDiagramDetail> GetWiringDiagramDetails(String headerId) {
        List<WiringDiagramDetail> result = new ArrayList<WiringDiagramDetail>();
        try {
            String url = String.format(URL_WIRING_DIAGRAM_DETAILS.replace("[%BRAND%]", brand), headerId);
            String json = HttpHelper.HttpGet(url, cookies);
            JSONArray root = new JSONArray(json);
            if (root.length() > 0) {
                JSONObject subsection = root.getJSONObject(0);
                String html = subsection.getString("html");
                if (!html.equals("")) {
                    // Image markers for the newer page layout. The text after split1, up to
                    // split2, is the image path.
                    String split1 = "data=\"/img/";
                    String split2 = "\" id=\"";

                    int start = 0;
                    do {
                        // Example: for `imageCaption">Fig 1</span> ... data="/img/a.svg" id="d1"`,
                        // start moves 14 characters past the marker, which is exactly the marker's
                        // length. The caption is "Fig 1", and the text after `data="/img/` up to
                        // `" id="` gives the path "a.svg".
                        start = html.indexOf("imageCaption\">", start);
                        if (start > -1) {
                            WiringDiagramDetail detail = new WiringDiagramDetail();
                            start += 14;
                            // If there is no "</span>" after the caption, indexOf returns -1 and
                            // substring throws. The catch then returns the details found so far.
                            detail.Caption = html.substring(start, html.indexOf("</span>", start));
                            // older pages embed images with src/name instead of data/id
                            if (!html.contains(split1)) {
                                split1 = "src=\"/img/";
                                split2 = "\" name=\"";
                            }
                            // Searching from the caption's position ties each image to the nearest
                            // marker after its own caption.
                            start = html.indexOf(split1, start);
                            if (start > -1) {
                                start += split1.length();
                                detail.Data = html.substring(start, html.indexOf(split2, start));
                                result.add(detail);
                            }
                        }
                    } while (start > -1 && html.indexOf("imageCaption\">", start) > -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Walks the service manual category tree: the "Quick Lookups" entry, then its "Wiring
     * Diagrams" child, then the first entry whose name contains "SYSTEM WIRING DIAGRAMS", does not
     * contain the excluded text, and has a non-empty id. That id is appended to the headings URL.
     * It returns "" when nothing matches or the request fails.
     */
    private String GetWiringDiagramURL(String vp) {
        String url = "";
        try {
            String json = HttpHelper.HttpGet(URL_SERVICE_MANUAL.replace("[%BRAND%]", brand) + vp, cookies);
            JSONObject root = new JSONObject(json);
            JSONObject articles = root.getJSONObject("articleCategories");
            JSONArray items = articles.getJSONArray("items");
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getString("name").equals("Quick Lookups")) {
                        JSONArray children = items.getJSONObject(i).getJSONArray("items");
                        if (children.length() > 0) {
                            for (int y = 0; y < children.length(); y++) {
                                if (children.getJSONObject(y).getString("name").equals("Wiring Diagrams")) {
                                    JSONArray numbers = children.getJSONObject(y).getJSONArray("items");
                                    if (numbers.length() > 0) {
                                        for (int x = 0; x < numbers.length(); x++) {
                                            if (numbers.getJSONObject(x).getString("name").contains("SYSTEM WIRING DIAGRAMS")) {
                                                if (!numbers.getJSONObject(x).getString("name").contains("USING MITCHELL")) {
                                                    String contentIndex = numbers.getJSONObject(x).getString("id");
                                                    if (!contentIndex.equals(""))
                                                        return URL_WIRING_DIAGRAM_HEADERS.replace("[%BRAND%]", brand) + contentIndex;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Makes four separate requests in sequence. Each list is filled on its own, so one failing
     * request leaves only that list empty.
     */
    public SureTrackCommonHeader GetSureTrackCommonHeader(String vp) {
        SureTrackCommonHeader result = new SureTrackCommonHeader();
        result.Components = GetSureTrackCommonComponents(vp);
        result.DTCs = GetSureTrackCommonDTC(vp);
        result.Symptoms = GetSureTrackCommonSymptoms(vp);
        result.Searches = GetSureTrackCommonSearches(vp);
        return result;
    }

    public ArrayList<SureTrackCommonItem> GetSureTrackCommonComponents(String vp) {
        return GetSureTrackCommonItems(URL_SURE_TRACK_COMMON_COMPONENTS.replace("[%BRAND%]", brand), vp);
    }

    public ArrayList<SureTrackCommonItem> GetSureTrackCommonDTC(String vp) {
        return GetSureTrackCommonItems(URL_SURE_TRACK_COMMON_DTCS.replace("[%BRAND%]", brand), vp);
    }

    public ArrayList<SureTrackCommonItem> GetSureTrackCommonSymptoms(String vp) {
        return GetSureTrackCommonItems(URL_SURE_TRACK_COMMON_SYMPTOMS.replace("[%BRAND%]", brand), vp);
    }

    public ArrayList<SureTrackCommonItem> GetSureTrackCommonSearches(String vp) {
        return GetSureTrackCommonItems(URL_SURE_TRACK_COMMON_SEARCHES.replace("[%BRAND%]", brand), vp);
    }

    /**
     * Parses an array of entries that must each have a name and may have count and description. A
     * description equal to the text "null" is skipped, leaving "". A missing name throws, and the
     * entries read before it are returned. url must already have its placeholders replaced.
     */
    public ArrayList<SureTrackCommonItem> GetSureTrackCommonItems(String url, String vp) {
        ArrayList<SureTrackCommonItem> result = new ArrayList<SureTrackCommonItem>();
        try {
            String destination = url + vp;
            String json = HttpHelper.HttpGet(destination, cookies);
            JSONArray root = new JSONArray(json);
            if (root.length() > 0) {
                for (int i = 0; i < root.length(); i++) {
                    SureTrackCommonItem item = new SureTrackCommonItem();
                    JSONObject current = root.getJSONObject(i);
                    item.Name = current.getString("name");
                    if (current.has("count"))
                        item.Count = current.getInt("count");
                    if (current.has("description"))
                        if (!current.getString("description").equals("null"))
                            item.Description = current.getString("description");
                    result.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs a text search that always asks for page 0 with 10 results. vp goes between the path and
     * "&searchTerms=", so it must start with "?". The search text goes through the helper's URL
     * encoding before it is inserted.
     */
    public SureTrackSearchResults GetSureTrackSearch(String vp, String searchTerms) {
        SureTrackSearchResults result = new SureTrackSearchResults();
        try {
            String search = HttpHelper.UrlEncode(searchTerms);
            String destination = URL_SURE_TRACK_SEARCH + vp + String.format("&searchTerms=%s&pageSize=10&pageNumber=0", search);
            String json = HttpHelper.HttpGet(destination, cookies);
            JSONArray root = new JSONArray(json);
            if (root.length() > 0) {
                for (int i = 0; i < root.length(); i++) {
                    SureTrackSearchResultItem item = new SureTrackSearchResultItem();
                    JSONObject search_item = root.getJSONObject(i);
                    item.FixedItCount = search_item.getInt("FixedItCount");
                    item.Id = search_item.getString("Id");
                    item.Summary = search_item.getString("Summary");
                    item.Title = search_item.getString("Title");
                    item.Type = search_item.getString("Type");
                    result.Results.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the raw article JSON, sending the same cookie string as the other requests; it is
     * meant for ParseSureTrackArticleJsonString and is "" on failure.
     */
    public String GetSureTrackArticleJsonString(String articleId) {
        String result = "";
        try {
            String destination = URL_SURE_TRACK_ARTICLE + articleId;
            result = HttpHelper.HttpGet(destination, cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * One diagram heading; Id is the value GetWiringDiagramDetails takes as headerId.
     */
    public static class WiringDiagramHeader {
        String Title = "";
        String Id = "";
        List<WiringDiagramDetail> Items;

        public WiringDiagramHeader() {
            Items = new ArrayList<WiringDiagramDetail>();
        }
    }

    /**
     * Data holds the path text that followed the "/img/" marker in the page, the same form
     * GetImagePreviewURL appends to its image base.
     */
    public static class WiringDiagramDetail {
        String Caption = "";
        String Data = "";
    }

    /**
     * A category name with the names of its items, both used as path segments in the detail
     * requests.
     */
    public static class EstimatorHeader {
        String Name = "";
        List<String> Items;

        public EstimatorHeader() {
            Items = new ArrayList<String>();
        }
    }

    /**
     * Labor time values are kept as the service's strings, with no parsing.
     */
    public static class EstimatorLaborItem {
        String Type = "";
        String Application = "";
        String HashId = "";
        String LaborTime = "";
        String Note = "";
        String Skill = "";
        String WarrTime = "";
    }

    /**
     * Name and Operation are both encoded into the path of the labor item request.
     */
    public static class EstimatorLaborDetail {
        String Name = "";
        String Note = "";
        String Operation = "";
        List<EstimatorLaborItem> LaborItems;

        public EstimatorLaborDetail() {
            LaborItems = new ArrayList<EstimatorLaborItem>();
        }
    }

    /**
     * Price fields are kept as the service's strings, with no parsing or currency conversion.
     */
    public static class EstimatorPartItem {
        String Application = "";
        String CallOut = "";
        String GraphicId = "";
        String HashId = "";
        String Note = "";
        String PartNo = "";
        String Price = "";
        String PriceCdn = "";
    }

    /**
     * Name is encoded into the path of the part item request.
     */
    public static class EstimatorPartDetail {
        String Name = "";
        String Note = "";
        List<EstimatorPartItem> PartItems;

        public EstimatorPartDetail() {
            PartItems = new ArrayList<EstimatorPartItem>();
        }
    }

    /**
     * One fluid component with its specification rows.
     */
    public static class FluidHeader {
        String Name = "";
        List<FluidDetail> Items;

        public FluidHeader() {
            Items = new ArrayList<FluidDetail>();
        }
    }

    /**
     * Volumes and units are kept as the service's strings, in metric and standard forms.
     */
    public static class FluidDetail {
        String Application = "";
        String FluidSpec = "";
        String HashId = "";
        String MetricUnit = "";
        String MetricVolume = "";
        String NMvcq = "";
        String Note = "";
        String StandardUnit = "";
        String StandardVolume = "";
        String StdHeavy = "";
    }

    /**
     * Count is the value the service reports, not computed from the size of Bulletins.
     */
    public static class TSBHeader {
        String Name = "";
        int Count = 0;
        List<TSBDetail> Bulletins;

        public TSBHeader() {
            Bulletins = new ArrayList<TSBDetail>();
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing helper instance.
     * PublicationDate must be in yyyy-MM-dd form for TSBSortByDate to order it.
     */
    public class TSBDetail {
        String PublicationDate = "";
        String ReferenceNumber = "";
        String Title = "";
    }

    /**
     * Groups the four common-item lists fetched by GetSureTrackCommonHeader.
     */
    public static class SureTrackCommonHeader {
        ArrayList<SureTrackCommonItem> Components = new ArrayList<SureTrackCommonItem>();
        ArrayList<SureTrackCommonItem> DTCs = new ArrayList<SureTrackCommonItem>();
        ArrayList<SureTrackCommonItem> Symptoms = new ArrayList<SureTrackCommonItem>();
        ArrayList<SureTrackCommonItem> Searches = new ArrayList<SureTrackCommonItem>();

        /**
         * Renders one list as text: a header line, then one line per item with ": description"
         * when the description is non-empty and " (count)" when the count is above zero. For
         * example, a component named "Battery" with no description and a count of 12 gives
         * "Commonly Replaced Components\nBattery (12)\n". An empty list gives "", with no header.
         */
        public String toString(CommonType type) {
            String result = "";
            ArrayList<SureTrackCommonItem> items = null;
            String header = "";

            switch (type) {
                case COMPONENTS:
                    items = Components;
                    header = "Commonly Replaced Components\n";
                    break;
                case DTC:
                    items = DTCs;
                    header = "Common DTCs\n";
                    break;
                case SYMPTOMS:
                    items = Symptoms;
                    header = "Common Symptoms\n";
                    break;
                case SEARCHES:
                    items = Searches;
                    header = "Top Searches\n";
                    break;
            }

            if (items != null && items.size() > 0) {
                result += header;
                for (SureTrackCommonItem item : items) {
                    result += item.Name;
                    if (!item.Description.equals(""))
                        result += ": " + item.Description;
                    if (item.Count > 0)
                        result += " (" + String.valueOf(item.Count) + ")";
                    result += "\n";
                }
            }

            return result;
        }

        public enum CommonType {
            COMPONENTS, DTC, SYMPTOMS, SEARCHES
        }
    }

    /**
     * Count stays 0 and Description stays "" when the reply omits them, and toString then leaves
     * both out.
     */
    public static class SureTrackCommonItem {
        String Name = "";
        String Description = "";
        int Count = 0;
    }

    /**
     * Results holds at most one page of search results, in reply order.
     */
    public static class SureTrackSearchResults {
        ArrayList<SureTrackSearchResultItem> Results = new ArrayList<SureTrackSearchResultItem>();
    }

    public static class SureTrackSearchResultItem {
        int FixedItCount = 0;
        String Id = "";
        String Summary = "";
        String Title = "";
        String Type = "";
    }

    /**
     * vehicle is set only when the vehicle row was found; responseCode holds one of the
     * RESPONSE_CODE_* values.
     */
    public static class LoginResponse {
        int responseCode;
        ProDemandVehicleParameters vehicle;
    }
}
