/*
 * Creates a new estimate and opens it in WorkOrderActivity. startEstimate first asks for the next
 * estimate id, then inserts the estimate with that id, the vehicle, the escaped note and a fresh
 * GUID. It opens the activity only after the insert completes. When an appointment is given, a
 * separate statement links it to the estimate.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.casper.data.model.CDataRowSet;

public class WorkOrderHelper {
    private Context context;

    public WorkOrderHelper(Context context) {
        this.context = context;
    }

    /**
     * If the id query returns null or no row, or building the insert throws, no estimate is
     * created and nothing is shown.
     */
    public void startEstimate(final String custID, final String vehicleID, final String customer, final String vehicle, String note, final String appointmentID) {
        SQLHelper getEST = new SQLHelper(context);
        getEST.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet rowSet) {
                try {
                    if (rowSet != null) {
                        if (rowSet.next()) {
                            final String estimateID = rowSet.getString("id");
                            // The note goes through quoteLiteral before formatting; the vehicle id
                            // and the generated GUID are inserted as given.
                            String insertSQL = String.format(context.getString(R.string.sql_insert_estimate), estimateID, vehicleID, quoteLiteral(note), Utilities.generateGUID());

                            // Create the new Active Estimate
                            SQLHelper newRO = new SQLHelper(context);
                            newRO.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                @Override
                                public void onQueryComplete(CDataRowSet rowSet) {
                                    Bundle data = new Bundle();
                                    // The same estimate id is passed as both RepairOrderID and
                                    // WorkOrder.
                                    data.putString("RepairOrderID", estimateID);
                                    data.putString("CustID", custID);
                                    data.putString("VehicleID", vehicleID);
                                    data.putString("Customer", customer);
                                    data.putString("Vehicle", vehicle);
                                    data.putString("WorkOrder", estimateID);
                                    data.putString("Type", "EST");

                                    Intent newWorkOrderIntent = new Intent(context, WorkOrderActivity.class);
                                    newWorkOrderIntent.putExtras(data);
                                    context.startActivity(newWorkOrderIntent);
                                }
                            });
                            newRO.execute(insertSQL, false);

                            // The appointment update is not chained to the insert's callback, so
                            // it is sent right after the insert starts.
                            if (appointmentID != null && !appointmentID.equals("")) {
                                new SQLHelper(context).execute(String.format(context.getString(R.string.sql_update_appointment_to_estimate), appointmentID, estimateID), true);
                            }
                        }
                    }
                } catch (Exception ignored) { }
            }
        });
        getEST.fill(context.getString(R.string.sql_select_next_estimate_id));
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; for example, Bob's
     * becomes Bob''s. Null is returned as null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
