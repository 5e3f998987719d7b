package com.norvatro.shopmanagement;

//item that goes into array. Has all info
//to be used in a single listitem row
public class OrderItem {
	public String Description = "";
	public String Category = "";
	public String Technician = "";
	public String Type = "";
	public String LineItemID = "";
	public String part_labor = "";
	public int ImageCount = 0;
	public boolean IsComplete = false;
	public boolean IsDeclined = false;
	public String ItemID = "";
	public int indentLevel = 1;
}
