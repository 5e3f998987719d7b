/*
 * Holds one appointment row from the schedule query; every string field starts empty and
 * ScheduleDate starts null.
 */
package com.norvatro.shopmanagement;

import java.util.Date;

public class ScheduleItem {
    String AppointmentID = "";
    String RepairOrderID = "";
    String CustID = "";
    String VehicleID = "";
    String CustomerName = "";
    String ScheduleTime = "";
    String ScheduledHours = "";
    String Category = "";
    String Note = "";
    Date ScheduleDate;
    String YMM = "";
    String Phase = "";
}
