/*
 * Five nullable integer ids, so callers can tell an unset value from zero.
 */
package com.norvatro.shopmanagement.Model;

public class EstimateBody {
    public Integer  CustomerId, ShopId, VehicleId, AppointmentId, WoNumber;
}
