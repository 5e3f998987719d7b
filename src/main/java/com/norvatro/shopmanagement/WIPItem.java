package com.norvatro.shopmanagement;

import java.math.BigDecimal;
import java.util.Date;

/** A work order in a list (work in progress, time clock), or a header row that shows only its Status. */
public class WIPItem {
	public String Customer = "";
	public String Vehicle = "";
	public String WorkOrder = "";
	public String CustID = "";
	public String VehicleID = "";
	public String RepairOrderID = "";
	public String License = "";
	public String UnitNo = "";
	public String Status = "";
	public String Promised = "";
	public String Scheduled = "";
	public String Type = "";
	public String ImageUnique = "";
	public int CompletedLineItems = 0;
	public int TotalLineItems = 0;
	public boolean isWorkOrder = true;
	public int icon = R.drawable.vehicle_coupe;
	public String Technician = "";
	public Date ClockInDate;
	public String Description = "";
	public BigDecimal TotalHours;
}
