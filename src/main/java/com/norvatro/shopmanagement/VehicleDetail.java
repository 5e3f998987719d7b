/*
 * Holds one vehicle's descriptive fields as public, mutable strings that start as "" rather than
 * null; InspDate is the only non-string field.
 */
package com.norvatro.shopmanagement;

import java.util.Date;

public class VehicleDetail
{
	public String VehicleName = "";
	public String VIN = "";
	public String License = "";
	public String LicenseState = "";
	public String Year = "";
	public String Make = "";
	public String Model = "";
	public String ModelSubModel = "";
	public String SubModel = "";
	public String Body = "";
	public String Engine = "";
	public String Displacement = "";
	public String Transmission = "";
	public String DriveType = "";
	public String Brake = "";
	public String GVW = "";
	public String UnitNo = "";
	public String Memo = "";
	public String MfgDate = "";
	/**
	 * Defaults to the moment the object is created.
	 */
	public Date InspDate = new Date();
	public String ImageUnique = "";
	public String Color = "";
	public String ProDemandEngine = "";
}
