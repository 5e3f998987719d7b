/*
 * Estimate data with nullable ids, date and notes as strings, and an ItemIds list that starts
 * null, unlike the one in RecommendationModel.
 */
package com.norvatro.shopmanagement.Model;

import java.util.ArrayList;

public class EstimateModel {
    public Integer CustomerId, VehicleId, ServiceWriter, TechId, ShopId, AppointmentId;
    public String PromisedDate, Notes;
    public ArrayList<Integer> ItemIds;
}
