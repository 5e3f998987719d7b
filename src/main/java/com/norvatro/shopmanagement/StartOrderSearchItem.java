/*
 * Holds one search result row: customer and vehicle ids and display text, all strings defaulting
 * to empty.
 */
package com.norvatro.shopmanagement;

public class StartOrderSearchItem {


        public String CustID = "";
        public String VehicleID = "";
        public String CustomerName = "";
        public String Address = "";
        public String YMM = "";
        public String License = "";
        public String Vin = "";
        public String Unit = "";
}
