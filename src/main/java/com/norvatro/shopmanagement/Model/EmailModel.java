/*
 * Email entry whose primitive IsPrimary reads false when never set.
 */
package com.norvatro.shopmanagement.Model;

public class EmailModel {
    public String Description, EmailAddress;
    public boolean IsPrimary;
}
