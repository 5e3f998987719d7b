/*
 * Plain holder for one history row, filled by HistoryFragment's query and displayed by
 * HistoryItemAdapter. Its fields default to empty strings and zero.
 */
package com.norvatro.shopmanagement;

public class HistoryItem
{
    public String DatePerformed = "";
    public String Invoice = "";
    public String Description = "";
    public String Category = "";
    public String Technician = "";
    public String Odometer = "";
    public String LineItemID = "";
    public String part_labor = "";
    public String Type = "";
    public int ImageCount = 0;

    public HistoryItem ()
    {
    }
}
