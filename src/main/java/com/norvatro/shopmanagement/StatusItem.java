/*
 * Holds a status description and its sequence number.
 */
package com.norvatro.shopmanagement;

public class StatusItem {

    public String StatusDescription = "";
    public int SequenceNumber;
}
