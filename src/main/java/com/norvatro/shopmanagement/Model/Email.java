/*
 * Email entry whose boxed IsPrimary can be null, unlike the primitive flag in EmailModel.
 */
package com.norvatro.shopmanagement.Model;

public class Email {
    public Boolean IsPrimary;
    public String EmailAddress, Description;

}
