/*
 * Holds app-wide constants: colour codes, service endpoint templates, numeric and string codes for
 * line items, drawer entries and inspections, and the names of saved settings. Every field is a
 * public static final value shared by the rest of the program, and the class holds no logic or
 * mutable state.
 */
package com.norvatro.shopmanagement;

@SuppressWarnings({"unchecked", "AccessStaticViaInstance", "WeakerAccess", "unused"})
public class Constants {

    // Colours are six-digit hex RGB strings with a leading hash and no alpha channel.
    public final static String COLOR_RED = "#FF8E93";
    public final static String COLOR_ORANGE = "#FFB337";
    public final static String COLOR_GREEN = "#8CFF93";
    public final static String COLOR_BLUE = "#81D2FF";
    public final static String COLOR_PURPLE = "#D2A5E1";

    // The two update addresses contain no placeholders and need no formatting.
    public final static String URL_UPDATE_VERSION_CHECK = "https://download.shop-api.example/updates/mobilemanager-napa-enterprise.txt";
    public final static String URL_UPDATE_DOWNLOAD = "https://download.shop-api.example/updates/mobilemanager-napa-enterprise.apk";
    // Templates with %1$s style markers are positional format strings, so String.format must get
    // the arguments in marker order, here shop phone, id and version; leaving one out makes
    // String.format throw.
    public final static String URL_LICENSE_CHECK = "https://www.license-check.example/bot/web/app/mobilecheck.asp?shopphone=%1$s&id=%2$s&version=%3$s";
    public final static String URL_SERVICE_HISTORY = "https://shop-api.example/api/history.aspx";
    // Addresses ending in an equals sign have no placeholder, so the value is added by
    // concatenation, for example the report card address followed by a code to complete its p
    // parameter.
    public final static String URL_REPORT_CARD = "https://customer-portal.example/reportcard.aspx?p=";
    // A single unnumbered %s takes one argument, the image id.
    public final static String URL_IMAGE_GET = "https://customer-portal.example/imageget.aspx?id=%s";
    public final static String URL_IMAGE_UPLOAD = "https://customer-portal.example/api/api.aspx?request=imageupload";
    public final static String URL_IMAGE_DELETE  = "https://customer-portal.example/api/api.aspx?request=imagedelete&guid=";
    public final static String URL_REVERSE_PHONE = "https://shop-api.example/api/api.aspx?request=reversephone&phone=%1$s&input=%2$s";
    // The media addresses fix the file extension in the template, so the argument is the bare file
    // name; passing a name that already ends in .pdf, .png or .mp4 would repeat the extension.
    public final static String URL_GET_PDF = "https://media-storage.example/pdf/%1$s.pdf";
    public final static String URL_GET_IMAGE_UPLOAD = "https://media-storage.example/images/%1$s.png";
    public final static String URL_GET_VIDEO_UPLOAD = "https://media-storage.example/videos/%1$s.mp4";
    public final static String URL_MPI_UPLOAD = "https://shop-api.example/api/api.aspx?request=inspectionupload&productkey=%1$s";
    // Four arguments in this order: phone, plate, state and account.
    public final static String URL_LICENSE_DECODE = "https://shop-api.example/api/licensedecode.aspx?phone=%1$s&plate=%2$s&state=%3$s&account=%4$s";
    public final static String URL_MPI_VIEW = "https://customer-portal.example/inspection.aspx?inspectionid=";
    // The product id is written into the template, so only the shop phone and the action id are
    // filled in.
    public final static String URL_LOG = "https://www.shop-api.example/api/api.aspx?shopphone=%1$s&request=unifiedproductlog&UnifiedProductId=8&UnifiedActionId=%2$s";
    public final static String URL_MOBILE_ACTION = "https://www.license-check.example/bot/web/app/mobileaction.asp?ShopPhone=%1$s&ActionTypeID=%2$s";
    public final static String URL_GET_DIAGNOSTIC = "https://customer-portal.example/diagnostic.aspx?id=";
    public final static String URL_GET_ORDER = "https://customer-portal.example/order.aspx?id=";

    public final static String URL_KPI_SEND = "https://shop-api.example/api/api.aspx?request=kpihistory&phone=%1$s";
    public final static String URL_GET_KPI_SQL = "https://shop-api.example/api/api.aspx?request=kpiquery&phone=%1$s";

    public final static String URL_ISMULTILOCATION = "https://shop-api.example/api/api.aspx?request=shopismultilocation&phone=%1$s";
    // Both multi-location history templates take the phone and then the VIN, and always ask for
    // formatted output through a fixed flag.
    public final static String URL_GETMULTILOCATION_HISTORY = "https://shop-api.example/api/api.aspx?request=workordergetotherlocationhistory&phone=%1$s&vin=%2$s&isformatted=true";
    public final static String URL_GETMULTILOCATION_RECS = "https://shop-api.example/api/api.aspx?request=recommendationgetotherlocationhistory&phone=%1$s&vin=%2$s&isformatted=true";
    // String.format inserts the value without any URL encoding, so characters that mean something
    // in a query string must be encoded before the call.
    public final static String URL_CARFAX_SET = "https://shop-api.example/api/api.aspx?request=carfaxset&phone=%1$s&value=%2$s";
    public final static String URL_CARFAX_GET = "https://shop-api.example/api/api.aspx?request=carfaxget&phone=%1$s";

    // Line item types are decimal strings, not ints, and the codes are not consecutive, so compare
    // them as strings and never derive one code from another.
    public final static String LINE_ITEM_TYPE_PART = "0";
    public final static String LINE_ITEM_TYPE_LABOR = "1";
    public final static String LINE_ITEM_TYPE_SUBLET = "4";
    public final static String LINE_ITEM_TYPE_TSB = "13";
    public final static String LINE_ITEM_TYPE_NOTE = "5";

    // Drawer entries are consecutive ints from 0 to 5.
    public static final int DRAWER_MAIN_USER = 0;
    public static final int DRAWER_MAIN_WIP = 1;
    public static final int DRAWER_MAIN_INSPECTIONS = 2;
    public static final int DRAWER_MAIN_SCHEDULE = 3;
    public static final int DRAWER_MAIN_TEAMCHAT = 4;
    public static final int DRAWER_MAIN_SETTINGS = 5;

    // The listed order of the inspection modes differs from their numeric order: always is 1 and
    // prompt is 2.
    public static final String INSPECTION_NEVER = "0";
    public static final String INSPECTION_PROMPT = "2";
    public static final String INSPECTION_ALWAYS = "1";

    // Statuses are readable text, so any match on them depends on exact spelling, capital letters
    // and the space in In Progress.
    public static final String INSPECTION_STATUS_WAITING = "Waiting";
    public static final String INSPECTION_STATUS_IN_PROGRESS = "In Progress";
    public static final String INSPECTION_STATUS_COMPLETE = "Complete";

    // Decisions run from 0 for none through green and yellow to 3 for red.
    public static final int INSPECTION_DECISION_NONE = 0;
    public static final int INSPECTION_DECISION_GREEN = 1;
    public static final int INSPECTION_DECISION_YELLOW = 2;
    public static final int INSPECTION_DECISION_RED = 3;

    // Setting names act as keys: the string, not the field name, identifies a stored value, so
    // editing a string means anything saved under the old string is no longer found through this
    // key.
    public static final String SETTING_ALLDATA_PASSWORD = "AllDataPassword";
    public static final String SETTING_ALLDATA_USER = "AllDataUser";

    // Fixed GUID-format strings named for adding a new image or video; they are literals, not
    // generated, so every run sees the same values.
    public static final String GUID_ADD_NEW_IMAGE = "AD72435D-ECBF-4B4B-A9AC-F85E5EFF58AF";
    public static final String GUID_ADD_NEW_VIDEO = "F6C630B4-6AF7-43C4-A2F7-9DAA03059CD1";

    // The app's own version as an int; SETTING_CURRENTVERSION below is only the key name under
    // which a version is stored, not a version itself.
    public static final int CURRENT_VERSION = 19;

    public static final String SETTING_CURRENTVERSION = "CurrentVersion";
    public static final String SETTING_SCANWHITESPACES = "ScanWhiteSpaces";
    public static final String SETTING_WIPVIEWMODE = "WIPViewMode";
    public static final String SETTING_REPAIRSHOPKEYPRO = "RepairShopkeyPro";
    public static final String SETTING_REPAIRPRODEMAND = "RepairProDemand";
    public static final String SETTING_REPAIRALLDATA = "RepairAllData";
    public static final String SETTING_PRODEMAND_USER = "ProDemandUser";
    public static final String SETTING_PRODEMAND_PASSWORD = "ProDemandPassword";
    public static final String SETTING_PRODEMAND_BRAND = "ProDemandBrand";
    public static final String SETTING_PRODEMAND_AUTO_TSB = "ProDemandAutoTSB";
    public static final String SETTING_MOBILEUSEREMPLOYEEID = "MobileUserEmployeeID";
    public static final String SETTING_MOBILEUSEREMPLOYEENAME = "MobileUserEmployeeName";
    public static final String SETTING_MOBILEUSEREMPLOYEEIMAGE = "MobileUserEmployeeImage";
    public static final String SETTING_LOCATIONID = "LocationID";
    public static final String SETTING_LOCATIONNAME = "LocationName";

    public static final String SETTING_SHOW_ALERTS_PRIVATECHAT = "ShowAlertsPrivateChat";
    public static final String SETTING_SHOW_ALERTS_TEAMCHAT = "ShowAlertsTeamChat";
    public static final String SETTING_SHOW_ALERTS_CUSTOMER_VEHICLE_NOTES = "ShowAlertsCustomerVehicleNotes";

    public static final String SETTING_LASTTEAMCHATID = "LastTeamChatID";

    public static final String SETTING_STATUSESTIMATE = "StatusEstimate";
    public static final String SETTING_STATUSESTIMATECOMPLETED = "StatusEstimateCompleted";
    public static final String SETTING_STATUSMULTIPOINT = "StatusMultiPoint";
    public static final String SETTING_STATUSMULTIPOINTCOMPLETED = "StatusMultiPointCompleted";

    public static final String SETTING_EULA = "EULA";

    public static final String SETTING_WIPDISPLAYESTIMATES = "WIPDisplayEstimates";
    public static final String SETTING_WIPDISPLAYINVOICES = "WIPDisplayInvoices";
    public static final String SETTING_WIPDISPLAYREPAIRORDERS = "WIPDisplayRepairOrders";
    public static final String SETTING_WIPDISPLAYSHOWPROGRESS = "WIPDisplayShowProgress";
    public static final String SETTING_WIPDISPLAYTECHNICIAN = "WIPDisplayTechnician";
    public static final String SETTING_WIPDISPLAYSORTBY = "WIPDisplaySortBy";

    // The stored key is SearchSelection, which is shorter than the field name suggests.
    public static final String SETTING_STARTORDERSEARCHSELECTION = "SearchSelection";

    public static final String SETTING_INSPECTIONDISPLAYWAITING = "InspectionDisplayWaiting";
    public static final String SETTING_INSPECTIONDISPLAYINPROGRESS = "InspectionDisplayInProgress";
    public static final String SETTING_INSPECTIONDISPLAYCOMPLETE = "InspectionDisplayComplete";
    public static final String SETTING_INSPECTIONDISPLAYTECHNICIAN = "InspectionDisplayTechnician";

    public static final String SETTING_SCANCAMERALIGHT = "ScanCameraLight";

    public static final String SETTING_IPADDRESS = "IpAddress";
    public static final String SETTING_PORT = "Port";

    // These printer keys are stored under names ending in Computer, so the field name and the key
    // differ; always look them up through the constant.
    public static final String SETTING_KEYTAGPRINTER = "KeyTagComputer";
    public static final String SETTING_REPORTPROCOMPUTER = "ReportProComputer";
    public static final String SETTING_LUBEPRINTER = "LubeComputer";

    public static final String SETTING_LPM_USER = "LPMUser";
    public static final String SETTING_LPM_PASSWORD = "LPMPassword";
    public static final String SETTING_LPM_CLIENT = "LPMClient";
    public static final String SETTING_LPM_ENABLE = "LPMEnable";

    // Each of the three SureTrack options has its own key and is stored on its own.
    public static final String SETTING_SURETRACK_DTC = "SureTrackDTC";
    public static final String SETTING_SURETRACK_SYMPTOMS = "SureTrackSymptoms";
    public static final String SETTING_SURETRACK_COMPONENTS = "SureTrackComponents";
}
