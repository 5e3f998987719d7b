/*
 * Line item that mixes primitive quantity and hours, which default to 0, with nullable boxed
 * integers.
 */
package com.norvatro.shopmanagement.Model;

public class LineItemModel {
    public int ItemId;
    public double Qty, ActualHrs;
    public String Description,Notes, Note;
    public Integer BilledHrs,LineItemId, Tech, TechEmployeeId, UnitPrice;
}
