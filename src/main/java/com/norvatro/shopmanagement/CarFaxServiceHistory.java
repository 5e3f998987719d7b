/*
 * Mutable record of one service-history line item; every field except the image count holds text.
 */
package com.norvatro.shopmanagement;

public class CarFaxServiceHistory {
    /**
     * Only initialized field; the String fields start as null.
     */
    public int ImageCount = 0;
    public String LineItemID;
    public String Category;
    public String Description;
    public String DatePerformed;
    public String Technician;
    public String Invoice;
    public String part_labor;
    public String Odometer;
    public String Type;
}
