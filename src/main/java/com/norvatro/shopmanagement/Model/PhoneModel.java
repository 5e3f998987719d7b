/*
 * Phone entry whose primitive IsPrimary reads false when never set.
 */
package com.norvatro.shopmanagement.Model;

public class PhoneModel {
    public boolean IsPrimary;
    public String Type, Number;
}
