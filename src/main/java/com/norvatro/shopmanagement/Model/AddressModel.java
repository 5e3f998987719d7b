/*
 * Mutable postal address holder whose five string fields each start null until assigned.
 */
package com.norvatro.shopmanagement.Model;

public class AddressModel {
    public String Street, Street2, City, State, ZipCode;
}
