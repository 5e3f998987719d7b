/*
 * Holds the same five address strings as BillingAddress, each initially null.
 */
package com.norvatro.shopmanagement.Model;

public class HomeAddress {
    public String Street, Street2, City, ZipCode, State;
}
