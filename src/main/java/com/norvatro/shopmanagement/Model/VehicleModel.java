/*
 * Vehicle record with text details, nullable numeric ids and odometer reading, and a nested
 * YearMakeModelModel that stays null until assigned.
 */
package com.norvatro.shopmanagement.Model;

public class VehicleModel {
    public String Vin, LicenseState,LicenseTag, Make, Model,Notes, FleetNumber, Color, Engine;
    public Integer Year, ShopId,CustomerId,MostRecentOdometer;
    public YearMakeModelModel YearMakeModel;

    public String M1Make;
    public String M1Model;
    public String M1SubModel;
}
