package com.norvatro.shopmanagement;

/**
 * Field holder for one phone entry; strings default to empty and flags to false.
 */
public class PhoneItem {

    String PhoneID = "";
    String PhoneDescription = "";
    String PhoneNumber = "";
    boolean IsPrimaryPhone = false;
    boolean IsExists = false;
}
