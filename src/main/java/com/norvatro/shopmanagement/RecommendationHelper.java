/*
 * Adds a vehicle recommendation on a background thread. Each addRecommendation call stores its
 * arguments in the helper's fields and starts an InsertRecTask, which copies them when it is
 * created. The task looks up the checklist for the saved location. It then writes either to a
 * checklist item mapped from the given detail ID or to the first checklist item the vehicle has
 * not used yet. Nothing is reported back.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;

public class RecommendationHelper
{
    private Context context;

    /**
     * Arguments of the latest addRecommendation call, read by the next InsertRecTask when it is
     * constructed.
     */
    private IdLocationPair vehicle;
    private String checkListID = null, recommendText = "";
    private int addDays = 0;
    private String mpiDetailID = "";

    public RecommendationHelper(Context context)
    {
        this.context = context;
    }

    /**
     * An empty mpiDetailID makes the task skip the mapping lookup and go straight to the first
     * unused checklist item.
     */
    public void addRecommendation(IdLocationPair vehicle, String recommendText, int addDays)
    {
        this.vehicle = vehicle; this.recommendText = recommendText; this.addDays = addDays; this.mpiDetailID = "";

        InsertRecTask task = new InsertRecTask();
        // The thread-pool executor lets several tasks run in parallel instead of one after
        // another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-empty mpiDetailID makes the task look up a mapped checklist item at this location; if
     * that returns null or empty, it falls back as the other overload does.
     */
    public void addRecommendation(IdLocationPair vehicle, String recommendText, int addDays, String mpiDetailID)
    {
        this.vehicle = vehicle; this.recommendText = recommendText; this.addDays = addDays; this.mpiDetailID = mpiDetailID;

        InsertRecTask task = new InsertRecTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class InsertRecTask extends AsyncTask<String, Void, Void>
    {
        // this call's values, kept from a later call on the helper while the task runs
        private final IdLocationPair vehicle = RecommendationHelper.this.vehicle;
        private final String recommendText = RecommendationHelper.this.recommendText, mpiDetailID = RecommendationHelper.this.mpiDetailID;
        private final int addDays = RecommendationHelper.this.addDays;

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                String locationID = Settings.getLocationID(context);

                TcpSqlConnection sql = new TcpSqlConnection(context);

                // get the rec checklist for the current location...
                JSONArray data = sql.fillSql(String.format(context.getString(R.string.sql_select_rec_bolt_on), locationID));

                // Only the first row's id is used; with no rows nothing is written.
                if (data.length() > 0)
                {
                    try
                    {
                        checkListID = data.getJSONObject(0).getString("id");
                    } catch (Exception e) {}

                    if (checkListID != null)
                    {
                        String mappedChecklistID = null;

                        if (!mpiDetailID.equals(""))
                        {
                            mappedChecklistID =
                                    sql.scalar(String.format(context.getString(R.string.sql_select_checklist_mapping), locationID, mpiDetailID));
                        }

                        // get all the items from the rec checklist
                        List<String> recList = sql.fillList(String.format(context.getString(R.string.sql_select_rec_bolt_on_items), checkListID));

                        // get the items that have already been used for this vehicle
                        List<String> vehicleRecList = sql.fillList(String.format(context.getString(R.string.sql_select_rec_vehicle_items), vehicle.id, vehicle.location));

                        String sqlText;

                        // A mapped item takes priority over free items: it is updated if the
                        // vehicle already has it and inserted otherwise.
                        if ((mappedChecklistID != null) && (!mappedChecklistID.equals("")))
                        {
                            if (vehicleRecList.contains(mappedChecklistID))
                                sqlText = context.getString(R.string.sql_update_rec);
                            else
                                sqlText = context.getString(R.string.sql_insert_rec);

                            // Both statements get the same six arguments in this order; quotes in
                            // the text are doubled so it stays one SQL string literal.
                            sqlText = String.format(sqlText, mappedChecklistID, locationID, vehicle.id, vehicle.location, recommendText.replace("'", "''"), String.valueOf(addDays));

                            SQLHelper qry = new SQLHelper(context);

                            qry.executeWithAuthentication(sqlText);
                        }
                        else
                        {
                            // select first item that is not in the vehicle list...
                            for (String vr: vehicleRecList)
                                recList.remove(vr);

                            // remove(Object) drops one matching entry per used ID, so checklist
                            // order is kept; items [A,B,C] with used [A,C] insert under B, and
                            // nothing is written once every item is used.
                            if (recList.size() > 0)
                            {
                                String recommendationID = recList.get(0);

                                sqlText = context.getString(R.string.sql_insert_rec);
                                sqlText = String.format(sqlText, recommendationID, locationID, vehicle.id, vehicle.location, recommendText.replace("'", "''"), String.valueOf(addDays));

                                SQLHelper qry = new SQLHelper(context);

                                qry.executeWithAuthentication(sqlText);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        }
    }
}
