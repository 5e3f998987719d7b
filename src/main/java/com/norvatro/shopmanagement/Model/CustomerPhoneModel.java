/*
 * Phone entry tied to a customer by an int id; the primitive fields default to 0 and false.
 */
package com.norvatro.shopmanagement.Model;

public class CustomerPhoneModel {
    public String Description, PhoneNbr;
    public int CustomerId;
    public boolean IsPrimary;
}
