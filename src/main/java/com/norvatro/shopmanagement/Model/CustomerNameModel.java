/*
 * Holds three public name strings, each null until a caller assigns it.
 */
package com.norvatro.shopmanagement.Model;

public class CustomerNameModel {
    public String FirstName, Lastname, Title;

}
