/*
 * Phone entry whose boxed IsPrimary, unlike the one in PhoneModel, may be null.
 */
package com.norvatro.shopmanagement.Model;

public class Phone {
    public Boolean IsPrimary;
    public String Type, Number;
}
