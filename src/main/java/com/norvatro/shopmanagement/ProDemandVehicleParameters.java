/*
 * Holds vehicle identification fields as package-visible strings. Every field starts empty except
 * OdometerUnit, which defaults to "mi". isHeavyTruck tests VehicleClassID against one class code.
 */
package com.norvatro.shopmanagement;

public class ProDemandVehicleParameters {

    String Uri;
    String Year;
    String Make;
    String Model;
    String SubModel;
    String OdometerUnit;
    String Vin;
    String AcesID;
    String AcesEngineID;
    String VehicleClassID;
    
    public ProDemandVehicleParameters()
    {
    	Uri = "";
    	Year = "";
    	Make = "";
    	Model = "";
    	SubModel = "";
    	OdometerUnit = "mi";
    	Vin = "";
    	AcesID = "";
    	AcesEngineID = "";
    	VehicleClassID = "";
    }
    
    boolean isHeavyTruck()
    {
    	if (VehicleClassID.equals("2")) //  '2' is class code for Heavy Truck
    		return true;
    	else
    		return false;
    }
}
