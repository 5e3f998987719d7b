/*
 * Year is a boxed Integer here, so it can be null when unset.
 */
package com.norvatro.shopmanagement.Model;

public class YearMakeModel {
    public String Make, Model;
    public Integer Year;
}
