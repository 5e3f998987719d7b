/*
 * Same data as YearMakeModel, but Year is a primitive that defaults to 0.
 */
package com.norvatro.shopmanagement.Model;

public class YearMakeModelModel {
    public int Year;
    public String Make, Model;
}
