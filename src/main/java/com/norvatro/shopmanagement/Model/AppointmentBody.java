/*
 * Holds two boxed integers, either of which stays null when never set.
 */
package com.norvatro.shopmanagement.Model;

public class AppointmentBody {
    public Integer WoId;
    public Integer WoNumber;
}
