/*
 * Wraps a private SharedPreferences file to store the server address, port and logo, and to read a
 * location id. Each getter falls back to a fixed default, and the setters commit synchronously, so
 * the value is on disk when they return.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper {
	SharedPreferences settings;
	SharedPreferences.Editor prefEditor;	
	Context context;
	
	private static String DEFAULT_IP = "192.168.1.0";
	
	public SettingsHelper(Context cntxt){
		this.context = cntxt;
		settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
	}

	public String getIPAddress(){
		String ipAddress = settings.getString("IpAddress", DEFAULT_IP);
		return ipAddress;
	}
	
	/**
	 * Returns true both when no address was ever stored and when the stored address equals
	 * DEFAULT_IP.
	 */
	public boolean isIPAddressDefault() {
		String ipAddress = settings.getString("IpAddress", DEFAULT_IP);
		if (ipAddress.equals(DEFAULT_IP)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setIPAddress(String ipAddress){
		prefEditor = settings.edit();
		prefEditor.putString("IpAddress", ipAddress);
		prefEditor.commit();
	}
	
	public String getPort(){
		String port = settings.getString("Port", "1433");
		return port;
	}
	
	public void setPort(String port){
		prefEditor = settings.edit();
		prefEditor.putString("Port", port);
		prefEditor.commit();
	}
	
	public String getLogo(){
		String logo = settings.getString("Logo", "");
		return logo;
	}

	public void setLogo(String logo){
		prefEditor = settings.edit();
		prefEditor.putString("Logo", logo);
		prefEditor.commit();
	}

	public String getLocationId(){
		String locationId = settings.getString("LocationID", "");
		return locationId;
	}

	public int getLocationIdInt(){
		// An empty stored id maps to 0 and "42" maps to 42. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int id = getLocationId().equals("") ? 0 : Integer.valueOf(getLocationId());
		return id;
	}
}
