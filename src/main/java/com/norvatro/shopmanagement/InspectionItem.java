/*
 * Holds one inspection's summary for the history list: ids, date, technician, title, status and
 * per-color counts. The constructor starts every string empty and every count at zero, so fields
 * that no reader sets are never null.
 */
package com.norvatro.shopmanagement;

public class InspectionItem
{
    public String MPIID;
    public String InspectionDate;
    public int GreenTotal;
    public int YellowTotal;
    public int RedTotal;
    public int NoneTotal;
    public int TechnicianID;
    public String Technician;
    public String ReportTitle;
    public String InspectionStatus;
    public String VehicleID;
    public String Customer;
    public String Vehicle;
    public String RepairOrderID;

    public InspectionItem()
    {
        super();

        MPIID = "";
        InspectionDate = "";
        GreenTotal = 0;
        YellowTotal = 0;
        RedTotal = 0;
        NoneTotal = 0;
        TechnicianID = 0;
        Technician = "";
        ReportTitle = "";
        InspectionStatus = "";
        VehicleID = "";
        Customer = "";
        Vehicle = "";
        RepairOrderID = "";
    }
}
