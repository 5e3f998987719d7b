/*
 * Same five address strings as AddressModel in a different order, each initially null.
 */
package com.norvatro.shopmanagement.Model;

public class BillingAddress {
    public String Street, Street2, City, ZipCode, State;
}
