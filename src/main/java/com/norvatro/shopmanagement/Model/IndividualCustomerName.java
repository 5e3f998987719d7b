/*
 * Same three name strings as CustomerNameModel, each null until assigned.
 */
package com.norvatro.shopmanagement.Model;

public class IndividualCustomerName {
    public String FirstName, Lastname, Title;
}
