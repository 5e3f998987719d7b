/*
 * Holds the header, labor and parts text of one table row, each empty by default.
 */
package com.norvatro.shopmanagement;

public class TableItem {
    public String TableHeader = "";
    public String TableLabor = "";
    public String TableParts = "";
}
