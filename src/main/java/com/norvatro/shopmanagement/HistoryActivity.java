/*
 * Shows the parts and labor lines of one repair order from the history tables, read-only. onCreate
 * takes the order ID from the launching intent and calls fillOrder, which registers a query
 * listener and then runs the query. The listener turns each row into an OrderItem, hides the
 * progress bar and binds the list. A tapped row is routed to PartActivity or LaborActivity with
 * editing turned off.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class HistoryActivity extends Activity
{
	/**
	 * Holds this activity so the nested listeners can build adapters and intents.
	 */
	Context context;
	String RepairOrderID;
	private ListView HistoryListView;
	private ProgressBar HistoryProgressBar;

	//region Initialization
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		context = this;
		//get the RepairOrderID
		Bundle extras = getIntent().getExtras();
		// The activity must be started with a RepairOrderID extra; getExtras returns null when no
		// extras were given, and this call would then throw.
		RepairOrderID = extras.getString("RepairOrderID");
		setTitle("#" + RepairOrderID);

		HistoryListView = (ListView)findViewById(R.id.HistoryListView);
		HistoryProgressBar = (ProgressBar)findViewById(R.id.HistoryProgressBar);

		//fill listview
		fillOrder();
	}
	//endregion

	private void fillOrder()
	{
		SQLHelper sqlHelper = new SQLHelper(context);
		sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
		{
			@Override
			public void onQueryComplete(CDataRowSet results)
			{
				ArrayList<OrderItem> orderItemList = new ArrayList<>();
				try
				{
					while(results.next())
					{
						OrderItem orderItem = new OrderItem();
						orderItem.Description = results.getString("description");
						orderItem.Category = results.getString("category");
						orderItem.Technician = results.getString("technician");
						orderItem.LineItemID = results.getString("lineitemid");
						orderItem.part_labor = results.getString("part_labor");
						orderItem.ImageCount = results.getInt("imagecount");
						// Case-insensitive "true" or exactly "1" counts as set: "TRUE" and "1"
						// give true, while "0" or "no" give false. A null column throws and ends
						// the loop, but rows already added are kept.
						orderItem.IsComplete = results.getString("iscomplete").toLowerCase().equals("true") || results.getString("iscomplete").equals("1");
						orderItem.IsDeclined = results.getString("declined").toLowerCase().equals("true") || results.getString("declined").equals("1");

						// Starts empty so part_labor codes other than 0 and 1 show no type.
						orderItem.Type = "";
						//set part_labor to type string
						if(orderItem.part_labor.equals("0"))
							orderItem.Type = "PART";
						else if(orderItem.part_labor.equals("1"))
							orderItem.Type = "LABOR";
						orderItemList.add(orderItem);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				//final because the click listener uses it
				final ArrayList<OrderItem> orderItemListFinal = orderItemList;

				if(context != null)
				{
					HistoryProgressBar.setVisibility(View.GONE);

					//convert the arraylist to an array
					OrderItem[] data = orderItemList.toArray(new OrderItem[orderItemList.size()]);
					// Shows whatever rows were read, so an empty or partly failed result gives a
					// short or empty list.
					OrderItemAdapter adapter = new OrderItemAdapter(context, R.layout.listview_item_order, data);

					//add adapter to our listView
					if(HistoryListView != null)
					{
						HistoryListView.setAdapter(adapter);
						HistoryListView.setItemsCanFocus(false);
						HistoryListView.setClickable(true);
						//when the user clicks on an item
						HistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							// Out-of-range positions are ignored. A part_labor code of 0 opens the
							// part screen on HPARTS, 1 opens the labor screen on HLABOR, and any
							// other code does nothing on tap.
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								//verify array is big enough
								if((orderItemListFinal.size() - 1) < position)
									return;

								//create a new bundle
								Bundle extras = new Bundle();
								//add values to bundle
								//add lineItemID
								extras.putString("LineItemID", orderItemListFinal.get(position).LineItemID);
								//add IsEditable
								extras.putBoolean("IsEditable", false);
								//add tables
								String part_labor = orderItemListFinal.get(position).part_labor;
								//if item is part
								if(part_labor.equals("0"))
								{
									Intent intent = new Intent(context, PartActivity.class);
									extras.putString("TableParts", "HPARTS");
									intent.putExtras(extras);
									startActivity(intent);
								}
								//if item is labor
								else if(part_labor.equals("1"))
								{
									Intent intent = new Intent(context, LaborActivity.class);
									extras.putString("TableLabor", "HLABOR");
									intent.putExtras(extras);
									startActivity(intent);
								}
							}
						});
					}
				}
			}
		});//end  sqlHelper.setQueryCompleteListener

		//run query
		String query = String.format(getResources().getString(R.string.sql_select_order), RepairOrderID, "HPARTS", "HLABOR");
		// The listener is set before fill runs the query; sql_select_order takes the order ID and
		// the parts and labor history table names as its first three arguments.
		sqlHelper.fill(query);
	}
}
