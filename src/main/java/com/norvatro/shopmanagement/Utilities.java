/*
 * Static helpers for an Android app: reading Wi-Fi and device details, parsing and cleaning
 * strings, XML escaping, reading or encoding files, drawing a view into a bitmap, setting fonts
 * across a view tree, showing dialogs, hiding the keyboard, probing a TCP port and restarting the
 * app. The class has no fields, so its methods share no state and can be called in any order. The
 * only data two of them share is the "MySettings" SharedPreferences file, which portIsOpen and
 * insertLocationID read. Several methods catch every exception and return an empty string, false
 * or null instead of throwing, so callers must check for those values.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

	// validateVIN
	// -----
	// Validate the passed VIN
	public static String ValidateVIN(String VIN) {
		// The input is returned only when it ends up exactly 17 characters long; anything else,
		// including null, gives an empty string. The 18-character case runs first, so an input it
		// trims is already 17 characters and skips the longer case.
		String validVIN = "";

		// Validate!
		if (VIN != null) {
			// An 18-character input loses its first character: one character followed by 17 more
			// becomes those 17.
			if (VIN.length() == 18) {
				VIN = VIN.substring(1, 18); // Drop the leading character.
			}

			if (VIN.length() > 18) { // VIN is too long, stuff must be in the
										// front.
				if (VIN.substring(0, 2).equals("%0")) {
					VIN = VIN.substring(2, 19);
					VIN = VIN.toUpperCase();
				}
			}

			if (VIN.length() == 17) {
				validVIN = VIN;
			}
		}

		return validVIN;
	}

	// getMacAddress
	// -----
	// Get the android device mac address
	public static String GetMacAddress(Context context, boolean URLEncode) {
		// Any exception is swallowed and the value assigned so far is returned, so a missing Wi-Fi
		// service gives an empty string. With URLEncode set the address is UTF-8 URL-encoded, so
		// "aa:bb" becomes "aa%3Abb".
		String macAddress = "";
		try {
			android.net.wifi.WifiManager manager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo info = manager.getConnectionInfo();
			macAddress = info.getMacAddress();
			if (URLEncode == true) {
				macAddress = URLEncoder.encode(macAddress, "UTF-8");
			}
		} catch (Exception e) {
		}
		return macAddress;
	}

	// -----------------
	// getDeviceID
	// -----
	// Get the current devices unique ID
	public static String getDeviceID(Context context, boolean URLEncode) {
		String variableAndroidID = "";

		// Reads Settings.Secure.ANDROID_ID, URL-encoding it when asked; a failure leaves the empty
		// string.
		try {
			variableAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (URLEncode == true) {
				variableAndroidID = URLEncoder.encode(variableAndroidID, "UTF-8");
			}

		} catch (Exception e) {
		}
		return variableAndroidID;
	}

	// -----------------
	// GetIPAddress
	// -----
	// Return the local IP address
	public static String GetIPAddress(Context context, boolean GetSubnet) {
		String ipAddress = "";

		try {

			// ----- Get the Wifi Service
			android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// WifiInfo.getIpAddress packs the IPv4 address with its first octet in the lowest
			// byte, which is why the helpers below read the low byte first.
			int ip = wifiInfo.getIpAddress();

			// GetSubnet selects only the first three octets, ending in a dot.
			if (GetSubnet == true) {
				ipAddress = intToIpSubnet(ip);
			} else {
				ipAddress = intToIp(ip);
			}

		} catch (Exception e) {
		}
		return ipAddress;
	}
	
	// -----------------
	// GetSSID
	// -----
	// Return the current SSID of the connected network
	public static String GetSSID(Context context) {
		String ssid = "";
		
		try {

			// ----- Get the Wifi Service
			android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The SSID is returned as Android reports it; any failure keeps the empty string.
			ssid = wifiManager.getConnectionInfo().getSSID();

		} catch (Exception e) {
		}
		return ssid;
	}

	private static String intToIp(int i) {
		return (i & 0x000000FF) + "." + ((i >> 8) & 0x000000FF) + "." + ((i >> 16) & 0x000000FF) + "." + ((i >> 24) & 0x000000FF);
	}

	private static String intToIpSubnet(int i) {
		// Same unpacking as intToIp without the last octet: 0x0101A8C0 gives "192.168.1." with the
		// dot kept.
		return (i & 0x000000FF) + "." + ((i >> 8) & 0x000000FF) + "." + ((i >> 16) & 0x000000FF) + ".";
	}

	// -----------------
	// LoadBitmapFromView
	// -----
	// Convert a view to a bitmap for printing
	public static Bitmap LoadBitmapFromView(View v) {
		// The bitmap takes the view's current laid-out size, so the view needs a nonzero width and
		// height; Bitmap.createBitmap rejects zero dimensions.
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(returnedBitmap);
		// The view is laid out again from its LayoutParams before drawing, so it is drawn at the
		// size those params hold.
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(c);
		return returnedBitmap;
	}

	public static void SaveBitmap(Bitmap bitmap) {
		try {
			// Writes into a MobileManager folder on external storage, creating it when absent;
			// each call overwrites the same file, and any failure, such as missing storage
			// permission, is dropped without notice.
			File sdCard = Environment.getExternalStorageDirectory();
			String dir = sdCard.getAbsolutePath() + "/MobileManager";
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			File file = new File(fileDir, "test.png");
			FileOutputStream fOut = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
		}

	}

	// -----------------
	// GetHrefLink
	// -----
	// Parse the URL from the href tag
	public static String GetHrefLink(String Html) {
		String HrefLink = "";
		// Spaces are removed before the search, and the text between "href=" and the next ">" is
		// taken with its quotes stripped: <a href="x.html"> gives x.html.
		if (Html.toLowerCase().contains("href")) {
			HrefLink = ParseHelper.GetStringBetween(Html.replace(" ", ""), "href=", ">");
			HrefLink = HrefLink.replace("\"", "");
			HrefLink = HrefLink.replace("'", "");
			HrefLink = HrefLink.trim();
		}
		return HrefLink;
	}

	// -----------------
	// isNumeric
	// -----
	public static boolean isNumeric(String str) {
		// "-3.5" and "42" match, while "3.", ".5" and "+1" do not; a null string throws.
		return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional
												// '-' and decimal.
	}

	// -----------------
	// FormatXML
	// -----
	// Format string for xml
	public static String FormatXML(String InputString) {
		// "&" must be replaced first, or the "&" inside the entities added later would be escaped
		// again. "a<b" gives "a&lt;b".
		String OutputXML = InputString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");	
		return OutputXML;
	}
	
	// -----------------
		// GetShopPhone
		// -----
		// Getting shop phone from database
	public static String GetShopPhone(Context context) {
		String ShopPhone = "";
		try {
			// Only the first row's Phone column is used; when the query returns no rows the result
			// stays empty.
			SQLConnection sqlConnection = new SQLConnection(context);
			String SQL = context.getResources().getString(R.string.sql_select_shop_phone);
			ResultSet rs = sqlConnection.Fill(SQL);
			 
			if(rs.next()) {
				// Every run of non-digits is dropped, so "(555) 123-4567" becomes "5551234567".
				ShopPhone = rs.getString("Phone");
				//Removing any dashes, spaces, etc
			    ShopPhone=ShopPhone.replaceAll("\\D+","");
			}
			sqlConnection.CloseConnection();
			
			
		} catch (Exception e) {
			
		}
		return ShopPhone;
	}
	
	// -----------------
		// FormatDate
		// -----
		// Format currentDate as MM/dd/yyyy
	public static String FormatDate(Date currentDate) {
		

		// Locale.US keeps Western digits whatever the device locale is; month and day are always
		// zero-padded to two digits.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		String strDate = formatter.format(currentDate);
		 
		return strDate;
	}
	
	// DpToPx
	// -----
	// Convert Dp to Px
	public static int DpToPx(Context ctx, int Dp) {
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
	    // The scale is densityDpi divided by 160, and adding 0.5 before the cast rounds to the
	    // nearest pixel: 10 dp at 240 dpi gives 15.5, stored as 15.
	    int pixels = (int) (Dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) + 0.5f);
	    return pixels;
	}
	
	// -----------------
	// BooleanToString
	// -----
	// Take a nullable boolean and convert it to either 1 for true or 0 for null and false
	public static String BooleanToString(Boolean inputBoolean){
		String returnValue = "0";
		if(inputBoolean == null){
			returnValue = "0";
		} else if(inputBoolean.booleanValue() == true){
			returnValue = "1";
		}
		
		return returnValue;
	}


	public static void applyFonts(final Context context, final View v) {
		// Passing null makes the three-argument overload load the fonts/roboto-light.ttf asset.
		applyFonts(context, v, null);
	}

	public static void applyFonts(final Context context, final View v, Typeface font){
		// The font is loaded only when none is given; recursive calls pass the loaded one down, so
		// the asset is read once per top-level call. This load sits outside the try, so a missing
		// asset throws to the caller.
		if(font == null){
			font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
		}
	    try {
	        // Walks the tree depth-first: groups recurse into each child, TextViews (including
	        // subclasses such as Button and EditText) get the font, and other views are skipped. A
	        // failure is printed and ends only the current call.
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i = 0; i < vg.getChildCount(); i++) {
	                View child = vg.getChildAt(i);
	                applyFonts(context, child, font);
	            }
	        } else if (v instanceof TextView ) {
	            ((TextView) v).setTypeface(font);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	   
	}
	
	public static void applyFonts(final View v, final Typeface font){
	    try {
	        // Same walk as the three-argument overload, but the caller supplies the font and no
	        // asset is read.
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i = 0; i < vg.getChildCount(); i++) {
	                View child = vg.getChildAt(i);
	                applyFonts(child, font);
	            }
	        } else if (v instanceof TextView ) {
	            ((TextView) v).setTypeface(font);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
}
	
	/**
     * Are we running the team chat service?
     * This does not work; it always returns false.
     */
    public static boolean IsTeamChatServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        }
        return false;
    }
    
    /**
    *
    * Searches for a URL inside a body of text and returns the last one found.
    */
   public static String parseURL(String content) {
       String urlString = "";
       try {
           Pattern pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                   + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                   + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                   Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

           Matcher matcher = pattern.matcher(content);
           while (matcher.find()) {
               urlString = content.substring(matcher.start(1), matcher.end());
           }
       } catch (Exception ex) {
       }
       return urlString;
   }


    // ----------------
    // toTitleCase
    // -----
    // Change text to title case
    public static String toTitleCase(String str) {

        StringBuilder builder = new StringBuilder();
        // Starts true so the first character is capitalised. Only Character.isSpaceChar counts as
        // a break, so a tab or newline does not start a word, and later letters keep their case:
        // "hELLO world" gives "HELLO World".
        boolean previousWasWhiteSpace = true;
        for (char c : str.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                previousWasWhiteSpace = true;
            } else if (previousWasWhiteSpace) {
                c = Character.toTitleCase(c);
                previousWasWhiteSpace = false;
            }
            builder.append(c);
        }
        return builder.toString();
    }

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String formatFloat(float input) {
		// Two decimals in the default locale, so 2.5f gives "2.50", and some locales use a comma
		// as the separator.
		return String.format("%.02f", input);
	}

	public static String generateGUID() {
		// randomUUID gives a random version 4 UUID, printed as 36 characters: lowercase hex in
		// 8-4-4-4-12 groups with hyphens.
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString();
		return randomUUIDString;
	}

	public static String stripNonNumeric(String str) {
		// The minus sign and decimal point go too: "-1.5" becomes "15".
		return str.replaceAll("\\D+", "");
	}

	public static String stripNonAscii(String str) {
		// Each char above 0x7F is removed, so "café" becomes "caf".
		return str.replaceAll("[^\\x00-\\x7F]", "");
	}

	public static void showDialog(Context context, String title, String message) {
		// A null context returns without showing anything. The OK listener is empty because the
		// button already dismisses the dialog, and the context must be able to host a window, such
		// as an Activity.
		if (context == null) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(R.drawable.ic_launcher)
				.show();
	}

	public static String readFile(Context context, Uri uri) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Lines are joined again with '\n', so "\r\n" endings become "\n" and a final newline
			// is added even when the source had none. An IOException is printed and the text read
			// before it is returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri)));
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	public static String readFile(File file) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Same line handling as the Uri overload, reading with the platform default charset.
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	public static String fileToBase64(File file) {
		String base64 = "";
		try {
			InputStream inputStream = new FileInputStream(file.getAbsolutePath());
			// The file is streamed in 8 KB chunks, so it is never held whole before encoding.
			byte[] buffer = new byte[8192];
			int bytesRead;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Base64.DEFAULT breaks the output into lines of 76 characters with '\n' and pads with
			// '='.
			Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
			try {
				// A read error partway through is caught here, so the bytes read before it are
				// still encoded and returned.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					output64.write(buffer, 0, bytesRead);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream.close();
			// output64 must be closed before output is read, because closing writes the last
			// partial group and its padding.
			output64.close();
			base64 = output.toString();
		} catch (Exception ignore) {
		}
		return base64;
	}

	public static String getStringBetween(String input, String firstDelimiter, String secondDelimiter, int startIndex) {
		// The search for the second delimiter starts after the first one ends: "a[b]c" with "["
		// and "]" gives firstIndex 2 and secondIndex 3, so "b". A missing delimiter gives "", the
		// same as two adjacent delimiters.
		int firstIndex = input.indexOf(firstDelimiter, startIndex);
		if (firstIndex >= 0) {
			firstIndex += firstDelimiter.length();
			int secondIndex = input.indexOf(secondDelimiter, firstIndex);
			if (secondIndex >= 0) {
				return input.substring(firstIndex, secondIndex);
			}
		}
		return "";
	}

	public static String getStringBetween(String input, String firstDelimiter, String secondDelimiter) {
		return getStringBetween(input, firstDelimiter, secondDelimiter, 0);
	}

	public static boolean portIsOpen(Context context, int timeoutMS) {
		try {
			// Host and port come from MySettings, with fallbacks when unset; the port is stored as
			// text, so a non-numeric value throws and is reported as false.
			SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
			String ipAddressNew = settings.getString("IpAddress", "192.168.1.0");
			int portNew = Integer.valueOf(settings.getString("Port", "1433"));
			return portIsOpen(ipAddressNew, portNew, timeoutMS);
		} catch (Exception ignore) {
			return false;
		}
	}

	public static boolean portIsOpen(String ip, int port, int timeoutMS) {
		try {
			// The connection is opened and closed at once, and any failure (refused, timed out,
			// unknown host, port out of range) gives false. It blocks for up to timeoutMS, and on
			// Android's main thread the call throws NetworkOnMainThreadException, which is caught
			// and also gives false.
			Socket mSocket = new Socket();
			mSocket.connect(new InetSocketAddress(ip, port), timeoutMS);
			mSocket.close();
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}

	public static void restart(Context context) {
		Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// makeRestartActivityTask builds an intent that clears the task and starts the launcher
		// activity as its root; System.exit then ends this process right after the start request.
		context.startActivity(IntentCompat.makeRestartActivityTask(mStartActivity.getComponent()));
		System.exit(0);
	}

	public static void restartApp(Context context) {
		try {
			// Each null check that fails only logs, and the process keeps running.
			if (context != null) {
				PackageManager pm = context.getPackageManager();
				if (pm != null) {
					Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
					if (mStartActivity != null) {
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						int mPendingIntentId = 223344;
						// FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request
						// code before this one is made.
						PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						// AlarmManager holds the intent outside this process, so it still fires
						// about 100 ms after System.exit and starts the launcher activity in a new
						// process.
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						System.exit(0);
					} else {
						Log.e("", "Was not able to restart application, mStartActivity null");
					}
				} else {
					Log.e("", "Was not able to restart application, PM null");
				}
			} else {
				Log.e("", "Was not able to restart application, Context null");
			}
		} catch (Exception e) {
			Log.e("", "Was not able to restart application");
		}
	}

	public static byte[] convertFileToByteArray(File f)
	{
		byte[] byteArray = null;
		InputStream inputStream = null;
		BufferedInputStream buffIn = null;
		ByteArrayOutputStream baos = null;
		try
		{
			// Reads in 1 KB blocks until read returns -1; on any failure byteArray stays null, so
			// callers must handle a null result, and the finally block closes each stream that was
			// opened.
			byte[] b = new byte[1024];
			baos = new ByteArrayOutputStream();
			int bytesRead =0;
			inputStream = new FileInputStream(f);
			buffIn = new BufferedInputStream(inputStream);

			while ((bytesRead = buffIn.read(b)) > -1)
			{
				baos.write(b, 0, bytesRead);
			}

			byteArray = baos.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null) {
					inputStream.close();
				}
				if (buffIn != null) {
					buffIn.close();
				}
				if (baos != null) {
					baos.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return byteArray;
	}
	
	public static String insertLocationID(Context context, String input) {
		String result = input;
		// Preferences are read only when the placeholder is present; every "{LocationID}" is
		// replaced by the stored value, or by "" when none is saved: "id={LocationID}" with "7"
		// stored gives "id=7".
		if (result.contains("{LocationID}")) {
			SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
			String locationID = settings.getString("LocationID", "");
			result = result.replace("{LocationID}", locationID);
		}
		return result;
	}
	
	

    // -----------------
    // XMLEncode
    // -----
    // Encode string to be XML compatible.
     public static String XMLEncode(String requestParameter) {
         // Same replacements in the same order as FormatXML, so both return the same string for
         // any input.
         requestParameter = requestParameter.replace("&", "&amp;");
         requestParameter = requestParameter.replace("<", "&lt;");
         requestParameter = requestParameter.replace(">", "&gt;");
         requestParameter = requestParameter.replace("\"", "&quot;");
         requestParameter = requestParameter.replace("'", "&apos;");
         return requestParameter;
     }

     // -----------------
     // XMLDecode
     // -----
     // Decode XML entities back to plain text and drop encoded carriage returns.
      public static String XMLDecode(String requestParameter) {
          // "&amp;" is decoded first, so "&amp;lt;" turns into "&lt;" and then into "<". Encoded
          // carriage returns are handled last and removed rather than turned back into characters.
          requestParameter = requestParameter.replace("&amp;","&");
          requestParameter = requestParameter.replace("&lt;","<");
          requestParameter = requestParameter.replace("&gt;",">");
          requestParameter = requestParameter.replace("&quot;","\"");
          requestParameter = requestParameter.replace("&apos;","'");
          requestParameter = requestParameter.replace("&#xD;","");     
          return requestParameter;
      }
}
