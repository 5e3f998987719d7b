/*
 * Groups item ids with a shop and a vehicle, whose int ids default to 0.
 */
package com.norvatro.shopmanagement.Model;

import java.util.ArrayList;

public class RecommendationModel {
    public int ShopId, VehicleId;
    public ArrayList<Integer> ItemIds;

    /**
     * Creates an empty ItemIds list, so callers can add ids without a null check.
     */
    public RecommendationModel(){
        this.ItemIds = new ArrayList<Integer>();
    }
}
