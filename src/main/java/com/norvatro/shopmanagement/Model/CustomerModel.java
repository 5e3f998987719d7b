/*
 * Groups a customer's name, addresses, emails, phones and notes; the object and list fields start
 * null, so callers must create them before use.
 */
package com.norvatro.shopmanagement.Model;

import java.util.ArrayList;

public class CustomerModel {
    public String AaaId, CompanyName, Street1, Street2, City, State, ZipCode, BillingAddressDesc, EmailTitle, EmailAddress, Notes;
    public Boolean IsPrimaryEmail, IsOkToEmail;
    public CustomerNameModel IndividualCustomerName;
    public ArrayList<EmailModel> Emails;
    public ArrayList<PhoneModel> Phones;
    public AddressModel BillingAddress, HomeAddress;
    /**
     * ShopId is a primitive int, so it reads as 0 rather than null when unset.
     */
    public int ShopId;
}
