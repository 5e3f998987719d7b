/*
 * Holds one technician's assignment on a line item, with actual and pay hours.
 */
package com.norvatro.shopmanagement;

public class LineItemTech {

    String LineItemTechsID = "";
    String LineItemID = "";
    String EmployeeID = "";
    String TechName = "";
    float HoursActual = 0;
    float HoursPay = 0;
}
