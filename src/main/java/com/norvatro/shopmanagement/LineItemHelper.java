/*
 * Maintains the line items of the one order whose id is held in roid, and keeps that order's
 * stored totals in step with them. A new line is inserted through a SQL template from the string
 * resources, filled with String.format. It is then priced by CalculateLineItemTotals, and
 * Recalculate rebuilds the order totals from every line. Every database step opens its own
 * SQLConnection. The Async methods run the same work as AsyncTasks on the shared thread pool and
 * give no result back to the caller.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LineItemHelper 
{
	/**
	 * Used both to read the SQL templates and to construct every SQLConnection; roid is the order
	 * id passed as the first value into most templates.
	 */
	Context context;
	String roid;
	
	public LineItemHelper(Context c, String ROID)
	{
		context = c;
		roid = ROID;
	}
	
	/**
	 * Inserts the item as a parent line, which also prices it, then inserts each of its sub items
	 * as a sub-item line, and recalculates the order once at the end. Returns the parent's line
	 * id, or "" when no row came back or anything threw.
	 */
	public String InsertItem(String ItemID)
	{
		String ROItemID = "";
		
		try
		{
			ROItemID = InsertItemOrSubItem( LineItemType.Parent, ItemID );
			
			//get sub items
			SQLConnection sql = new SQLConnection(context);
			ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_line_item_sub_items), ItemID) );
			// Sub item ids are gathered and the lookup is closed before any sub-item insert runs,
			// so the inserts do not happen while this result set is still being read.
			List<String> itemList = new ArrayList<String>();			
			while(results.next()) //for each sub item
			{
				itemList.add(results.getString("SubItemID"));				
			}
			if(results != null) results.close();
			sql.CloseConnection();
			
			//insert sub items
			for(String subitem : itemList)
			{
				InsertItemOrSubItem(LineItemType.SubItem, subitem);
			}
			
			// Runs only after the parent and all sub items are priced, so the order totals include
			// every new line.
			Recalculate();
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return ROItemID;
	}
	
	/**
	 * Deletes the line by id, then recalculates; any failure, including one in the recalculation,
	 * is ignored without output.
	 */
	public void DeleteItem(String ROItemID)
	{
		try
		{
			SQLConnection sql = new SQLConnection(context);
			sql.Execute(String.format(this.context.getResources().getString(R.string.sql_delete_lineitem), ROItemID));
			
			Recalculate();
			
		}
		catch(Exception ex)
		{
		}
	}
	
    /**
     * Takes description, note and quantity, in that order. The quantity is trimmed and passed
     * through BigDecimal, so "1.50" stays "1.50" and "1E+1" becomes "10". Text that is not a
     * number throws, is printed, and nothing is inserted.
     */
    private class InsertProDemandLaborTask extends AsyncTask<String, Void, Void> 
    {
        @Override
        protected Void doInBackground(String... params) 
        {
        	try
    		{
    			String LineItemID = "";
    			
    			SQLConnection sql = new SQLConnection(context);
    			String insSQL = context.getString(R.string.sql_insert_line_item_prodemand_labor);
    			insSQL = String.format(insSQL, roid, escapeSql(params[0]), escapeSql(params[1]),
    					new BigDecimal(params[2].trim()).toPlainString());
    			ResultSet results = sql.Fill(insSQL);
    			if(results.next())
    			{
    				LineItemID = results.getString("ROITEMID");
    			}
    			if(results != null) results.close();
    			
    			sql.CloseConnection();
    			
    			// The new line is priced, and the order recalculated, only when the insert
    			// returned an id.
    			if(!LineItemID.equals(""))
    			{
    				CalculateLineItemTotals(LineItemID);
	    			Recalculate();
    			}
    			
    		}
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
        	
        	return null;
        }
    }
	
	/**
	 * Returns at once; the insert, pricing and recalculation finish later on a pool thread.
	 */
	public void InsertProDemandLaborAsync(String Description, String Note, String Qty)
	{
		InsertProDemandLaborTask t = new InsertProDemandLaborTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Description, Note, Qty);
	}
	
    /**
     * Takes description and note; unlike the labor task, no pricing or recalculation follows the
     * insert.
     */
    private class InsertProDemandNoteTask extends AsyncTask<String, Void, Void> 
    {
        @Override
        protected Void doInBackground(String... params) 
        {
        	try
    		{
        		SQLConnection sql = new SQLConnection(context);
    			String insSQL = context.getString(R.string.sql_insert_line_item_prodemand_note);
    			insSQL = String.format(insSQL, roid, escapeSql(params[0]), escapeSql(params[1]));
    			ResultSet results = sql.Fill(insSQL);
    			if(results.next())
    			{
    				results.getString("ROITEMID");
    			}
    			if(results != null) results.close();
    			
    			sql.CloseConnection();
        		
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
        	
        	return null;
        }
    }
	
	public void InsertProDemandNoteAsync(String Description, String Note)
	{
		InsertProDemandNoteTask t = new InsertProDemandNoteTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Description, Note);
	}
	
	/**
	 * Looks up an existing item by the part text Item and creates a part item from the description
	 * and list price only when none is found. It then adds that item through InsertItem. Returns
	 * "" if no item id could be obtained.
	 */
	public String InsertProDemandPart(String Item, String Description, String ListPrice)
	{
		String LineItemID = "";
		
		try
		{
			String ItemID = "";
			SQLConnection sql = new SQLConnection(context);
			String selSQL = String.format(context.getString(R.string.sql_select_itemid_from_item), escapeSql(Item)); 
			ResultSet results = sql.Fill(selSQL);
			if(results.next())
			{
				ItemID = results.getString("ITEMID");
			}
			if(results != null) results.close();
			sql.CloseConnection();
			
			// The create query runs on a second connection, opened after the lookup connection has
			// been closed.
			if(ItemID.equals(""))
			{
				selSQL = String.format(context.getString(R.string.sql_insert_item_part), escapeSql(Item), escapeSql(Description), escapeSql(ListPrice));
	    		SQLConnection sql1 = new SQLConnection(context);				
				results = sql1.Fill(selSQL);
				if(results.next())
				{
					ItemID = results.getString("ITEMID");
				}										
				if(results != null) results.close();
				sql1.CloseConnection();
			}
			
			if(!ItemID.equals(""))
			{				
				LineItemID = InsertItem(ItemID);		
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return LineItemID;
	}
		
	/**
	 * Doubles each single quote, so O'Brien becomes O''Brien; null is returned as null.
	 */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Picks the parent or sub-item insert template; both take the order id and the item id. Any
	 * returned ROITEMID is priced straight away. Returns "" when no row comes back.
	 */
	private String InsertItemOrSubItem(LineItemType type, String ItemID )
	{
		String LineItemID = "";
		
		SQLConnection sql = new SQLConnection(context);
		
		try
		{
			String insSQL = "";
			switch(type)
			{
			case Parent:
				insSQL = context.getString(R.string.sql_insert_lineitem);
				break;
			case SubItem:
				insSQL = context.getString(R.string.sql_insert_line_item_subitems);
				break;
			}
			// insSQL stays empty only if type matched neither case, and then nothing is run.
			if(!insSQL.equals(""))
			{
				insSQL = String.format(insSQL, roid, ItemID );
				ResultSet results = sql.Fill(insSQL);
				if(results.next())
				{
					LineItemID = results.getString("ROITEMID");
				}
				if(results != null) results.close();
				
				sql.CloseConnection();
				
				if(!LineItemID.equals(""))
				{
					CalculateLineItemTotals(LineItemID);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return LineItemID;
	}
	
	/**
	 * Reads the line's pricing rule (basis, percentage, fixed price, cost, quantity, list price,
	 * rate id) and picks a unit price by the basis text. It then writes that price and total =
	 * price * qty. A basis not handled below leaves the line unchanged.
	 */
	private void CalculateLineItemTotals(String ROITEMID)
	{
		SQLConnection sql = new SQLConnection(context);
		
		try
		{
			//parse item pricing rules
			String basis = "";
			String ratename = "";							
			String cpmatrixid = "";
			float basispct = 0, fixedprice = 0, cost = 0,qty= 0, price = 0, total = 0, list = 0;
			int rateid = 0;
			boolean canUpdate = false;
			
			String selSQL = String.format(context.getString(R.string.sql_select_line_item_prices_rule), ROITEMID);			
			ResultSet results = sql.Fill(selSQL);
			if(results.next())
			{
				basis = results.getString("basis");
				ratename = results.getString("ratename");							
				cpmatrixid = results.getString("cpmatrixid");
				basispct = results.getFloat("basispct");
				fixedprice = results.getFloat("fixedprice");
				cost = results.getFloat("COST");
				qty = results.getFloat("QTY");
				list = results.getFloat("list");
				rateid = results.getInt("itemrateid");
			}						
			if(results != null) results.close();
			
			// An empty basis also covers the case where no rule row exists. Rate id 0 applies the
			// default list-price update; any other rate id applies the default labor-rate update.
			if(basis.equals(""))
			{
				if(rateid == 0)
				{
					selSQL = String.format(context.getString(R.string.sql_update_line_item_prices_default_list_price), ROITEMID);			
					SQLConnection sql1 = new SQLConnection(context);
					sql1.Execute(selSQL);
				}
				else
				{
					selSQL = String.format(context.getString(R.string.sql_update_line_item_prices_default_labor_rate), ROITEMID);			
					SQLConnection sql1 = new SQLConnection(context);
					sql1.Execute(selSQL);
				}
			}
			else if(basis.equals("Matrix"))
			{
				String selSQL1 = String.format(context.getString(R.string.sql_select_line_item_prices_rule_matrix), cpmatrixid, cost);
				SQLConnection sql1 = new SQLConnection(context);
				ResultSet results1 = sql1.Fill(selSQL1);
				if(results1.next())
				{
					basispct = results1.getFloat("BASISPCT");
					// The matrix percentage is treated as a margin: cost 60 at 40 gives 60 / 0.6 =
					// 100. A percentage of 100 divides by zero, which in float arithmetic gives
					// infinity rather than an exception.
					price = cost /(( 100 - basispct) / 100);
					total = price * qty;																		
					canUpdate = true;
				}
				if(results1 != null) results1.close();
				sql1.CloseConnection();
				
				if(canUpdate)
				{
					String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices), ROITEMID, basis, basispct, price, total);
					SQLConnection sql2 = new SQLConnection(context);
					sql2.Execute(updSQL);
				}
			}				
			else if(basis.equals("Rate"))
			{
				// The rate named in the rule supplies the price directly; its rate id replaces the
				// one read earlier, and both the id and the name go into the rate-aware update.
				String selSQL2 = String.format(context.getString(R.string.sql_select_line_item_prices_rule_rate), ratename);
				SQLConnection sql1 = new SQLConnection(context);
				ResultSet results1 = sql1.Fill(selSQL2);
				if(results1.next())
				{
					float rate = results1.getFloat("rate");
					rateid = results1.getInt("rateid");
					price = rate;
					total = price * qty;																		
					canUpdate = true;
				}
				if(results1 != null) results1.close();
				sql1.CloseConnection();
				
				if(canUpdate)
				{
					String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices_with_rate), ROITEMID, basis, basispct, price, total, rateid, ratename);
					SQLConnection sql2 = new SQLConnection(context);
					sql2.Execute(updSQL);
				}
			}
			else if(basis.equals("Cost"))
			{
				// The percentage is a markup on cost: cost 50 at 20 gives 50 + 0.2 * 50 = 60, and
				// a quantity of 3 gives a total of 180.
				price = cost + (basispct / 100) * cost;
				total = price * qty;	
				
				String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices), ROITEMID, basis, basispct, price, total);
				SQLConnection sql1 = new SQLConnection(context);
				sql1.Execute(updSQL);
			}
			else if(basis.equals("Fixed"))
			{
				// The fixed price is used as-is, whatever the cost.
				price = fixedprice;
				total = price * qty;
				
				String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices), ROITEMID, basis, basispct, price, total);
				SQLConnection sql1 = new SQLConnection(context);
				sql1.Execute(updSQL);
			}
			else if(basis.equals("List"))
			{
				// The markup is applied to the list price instead; list 80 at -10 gives 72.
				price = list + (basispct / 100) * list;													
				total = price * qty;
				
				String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices), ROITEMID, basis, basispct, price, total);
				SQLConnection sql1 = new SQLConnection(context);
				sql1.Execute(updSQL);
			}
			else if(basis.equals("Profit"))
			{
				// Uses the same margin formula as Matrix, but with the rule's own percentage.
				price = cost / ((100-basispct)/100);
				total = price * qty;
				
				String updSQL = String.format(context.getString(R.string.sql_update_line_item_prices), ROITEMID, basis, basispct, price, total);
				SQLConnection sql1 = new SQLConnection(context);
				sql1.Execute(updSQL);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Placed after the catch, so it runs even when pricing threw.
		sql.CloseConnection();
	}
		
    /**
     * Runs Recalculate on a pool thread; exceptions are discarded.
     */
    private class RecalculateTask extends AsyncTask<String, Void, Void> 
    {
        @Override
        protected Void doInBackground(String... params) 
        {
        	try
        	{
        		Recalculate();
        	}
        	catch(Exception ex)
        	{
        		
        	}
        	
        	return null;
        }
    }
	
	public void RecalculateAsync()
	{
		RecalculateTask t = new RecalculateTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Rebuilds the order totals in three reads and one write: the line totals, the shop-supply
	 * settings and the order's tax rate. Each line total is added to one bucket chosen by ItemType
	 * (Labor, Part, Charge, Sublet) and TAX (Y or N). Any line with CALCSUPPLIES Y also adds to
	 * the supply base, whichever bucket it fell into.
	 */
	public void Recalculate()
	{
		float labortotal = 0,parttotal = 0,labortotaltax =0,sublettotal = 0, sublettotaltax = 0, parttotaltax = 0
				,calcsupplies = 0, chargetotal = 0, chargetotaltax = 0, supplyrate = 0, supplymax = 0, supplymin = 0
				,taxratepercent=0 , supplycrg = 0,supplycrgtax=0;
		float totaltax,totaltaxable,subtotal;
		
		String SupMinYN="N",SupMaxYN="N",SupcrgYN = "N",SupplyTaxYN="N";
		
		SQLConnection sql = new SQLConnection(context);
		
		//get totals
		String selSQL = context.getResources().getString(R.string.sql_select_roitem_totals);
		selSQL = String.format(selSQL, roid);
		ResultSet results = sql.Fill(selSQL);
		try 
		{
			while(results.next())
			{
				if(results.getString("TAX").equals("Y") && results.getString("ItemType").equals("Labor"))
				{
					labortotaltax += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("N") && results.getString("ItemType").equals("Labor"))
				{
					labortotal += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("Y") && results.getString("ItemType").equals("Part"))
				{
					parttotaltax += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("N") && results.getString("ItemType").equals("Part"))
				{
					parttotal += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("Y") && results.getString("ItemType").equals("Charge"))
				{
					chargetotaltax += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("N") && results.getString("ItemType").equals("Charge"))
				{
					chargetotal += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("Y") && results.getString("ItemType").equals("Sublet"))
				{
					sublettotaltax += results.getFloat("total");
				}
				else if(results.getString("TAX").equals("N") && results.getString("ItemType").equals("Sublet"))
				{
					sublettotal += results.getFloat("total");
				}
				if(results.getString("CALCSUPPLIES").equals("Y"))
				{
					calcsupplies += results.getFloat("total");
				}
			}
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		sql.CloseConnection();
		
		//supply configuration
		//get shop supplies
		SQLConnection sql1 = new SQLConnection(context);
		selSQL = context.getResources().getString(R.string.sql_select_shop_supply_cfg);
		results = sql1.Fill(selSQL);
		try 
		{
			// If several configuration rows exist, the last one wins; with none, the "N" defaults
			// leave the supply charge at 0.
			while(results.next()) 
			{						
				SupcrgYN = results.getString("SUPCRGYN");		
				supplyrate = results.getFloat("CHARGERATE");
				SupMaxYN = results.getString("MAXYN");
				SupMinYN = results.getString("MINYN");
				supplymax = results.getFloat("MAXAMOUNT");
				supplymin = results.getFloat("MINAMOUNT");
				SupplyTaxYN = results.getString("TAX");
			}
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		sql1.CloseConnection();
		//get tax rate
		SQLConnection sql2 = new SQLConnection(context);
		selSQL = String.format(context.getString(R.string.sql_select_repair_order_tax_rate), roid);
		results = sql2.Fill(selSQL);
		float taxrate = 0;
		try 
		{
			// The last row's rate wins; a rate of zero or below leaves taxrate at 0.
			while(results.next()) 
			{						
				taxratepercent = results.getFloat("TAXRATE");
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		sql2.CloseConnection();
		
		if(taxratepercent>0)
		{
			taxrate = taxratepercent / 100;
		}
		
		//calculate supplies
		if(SupcrgYN.equals("Y"))
		{
			// Example: a base of 500 at 10% gives 50. With MINYN Y and a minimum of 60 the charge
			// becomes 60; with MAXYN Y and a maximum of 40 it becomes 40. Because the minimum is
			// checked first, the maximum wins when the two conflict.
			supplycrg = calcsupplies * (supplyrate / 100);
			if (supplycrg > 0)
			{
				if (supplycrg < supplymin && SupMinYN.equals("Y"))
				{
					supplycrg = supplymin;
				}
				if (supplycrg > supplymax && SupMaxYN.equals("Y"))
				{
					supplycrg = supplymax;
				}
				if (SupplyTaxYN.equals("Y"))
				{
					supplycrgtax = supplycrg;
				}
			}
		}
				
		//calculate totals
		subtotal = labortotal + labortotaltax + parttotal + parttotaltax + supplycrg + chargetotal + chargetotaltax + sublettotal + sublettotaltax;
		// Only taxed amounts count as taxable: 200 taxable at 8% gives 16 tax, and the grand total
		// is the subtotal plus 16.
		totaltaxable = parttotaltax + labortotaltax + supplycrgtax + chargetotaltax + sublettotaltax;
		totaltax = totaltaxable * taxrate;
		
		SQLConnection sql3 = new SQLConnection(context);
		String updateSQL = context.getResources().getString(R.string.sql_update_roh_totals);		
		// Rounds the taxable amount half-up to two places, for the label text only; the stored
		// values stay unrounded floats.
		BigDecimal bd = new BigDecimal(Float.toString(totaltaxable));
	    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
	    
		// The argument order must match the placeholders in the totals template. With a rate of 8,
		// the label reads "Tax @ $200.00 * 8.0000%", because the float prints as "8.0" and "000%"
		// is appended.
		updateSQL = String.format(updateSQL, labortotal+ labortotaltax, parttotal+parttotaltax, sublettotal+sublettotaltax, chargetotal+chargetotaltax, supplycrg, labortotaltax,
				parttotaltax, sublettotaltax, chargetotaltax, supplycrgtax, totaltaxable, subtotal, subtotal + totaltax, totaltax, roid, "Tax @ $" + bd.toPlainString() + " * " + taxratepercent + "000%");
		
		// Logs the full update statement under the tag TAX before running it.
		Log.d("TAX",updateSQL);
		sql3.Execute(updateSQL);
	}
	
	private enum LineItemType
	{
		Parent,SubItem
	}
	
	/**
	 * The six values are passed in the order UpdateLineItemTask unpacks them.
	 */
	public void updateLineItemAsync(String lineItemID, String lineItemType, String description, String note, String qty, String hours)
	{
		UpdateLineItemTask t = new UpdateLineItemTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				lineItemID, lineItemType,description, note,  qty, hours);		
	}
	
	/**
	 * Walks the order's lines in the order the select returns them and finds the target line by
	 * ROITEMID. If its quantity changed, it stores the new quantity and scales each following
	 * deeper-indented line by newQty / oldQty. It then updates the details for the line's type and
	 * recalculates.
	 */
	private void updateLineItem(String lineItemID, String lineItemType, String description, String note, String qty, String hours)
	{
		SQLConnection sql = new SQLConnection(this.context);
		
		//get main line		
		String selSQL = context.getResources().getString(R.string.sql_select_order);
		selSQL = String.format(selSQL, roid);
		ResultSet results = sql.Fill(selSQL);
				
		String updateQtySQL = context.getResources().getString(R.string.sql_update_line_item_quantity);
		
		try
		{
			boolean isFound = false;
			float multiplier = 0;
			int indentLevel = 0;
			// Parsed before the loop, so a non-numeric quantity skips all updates, including the
			// recalculation.
			float newQty = Float.parseFloat(qty);
			while (results.next()) 
			{
				if (results.getString("ROITEMID").equals(lineItemID))
				{
					isFound = true;
					
					indentLevel = results.getInt("INDENTLEVEL");
					float oldQty = results.getFloat("QTY");
					if (oldQty != newQty)
					{
						if(oldQty != 0)//prevents divide by zero
						{
							// Example: raising 2 to 4 gives a multiplier of 2, so a child with 3
							// becomes 6. If the old quantity was 0, the multiplier stays 0 and
							// every child is set to 0.
							multiplier = newQty / oldQty;
						}
						
						sql.Execute(String.format(updateQtySQL,
								lineItemID, newQty));
					}
					else
					{
						//quantity unchanged, children stay as they are
						break;
					}
				}
				else if(isFound)
				{
					if(results.getInt("INDENTLEVEL") > indentLevel)
					{
						float childQty = results.getFloat("QTY");					
						childQty = childQty * multiplier;
						
						// Children are updated through the LineItemID column, while the target was
						// matched on ROITEMID.
						String childLineItemID = results.getString("LineItemID");
						
						sql.Execute(String.format(updateQtySQL, childLineItemID, childQty));
					}
					else
					{
						// The first line at the same or a shallower indent ends the child block.
						break;
					}
				}				
			}
			
			//update part
			if(lineItemType.equals("Part"))
			{
				// Part lines update only the description; Labor lines also update note and hours.
				// Any other type gets only the quantity changes.
				sql.Execute(String.format(this.context.getResources().getString(R.string.sql_update_part_details), 
						lineItemID, description.replace("'", "''") ));
			}
			else if(lineItemType.equals("Labor"))
			{
				sql.Execute(String.format(this.context.getResources().getString(R.string.sql_update_labor_details), 
						lineItemID, description.replace("'", "''"), note.replace("'", "''"), hours.replace("'", "''") ));
			}
			
			
			Recalculate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Closed after the catch, so it also runs on failure.
		sql.CloseConnection();
	}
	
    /**
     * Unpacks the six parameters in the order updateLineItemAsync passes them; exceptions are
     * discarded.
     */
    private class UpdateLineItemTask extends AsyncTask<String, Void, Void> 
    {
        @Override
        protected Void doInBackground(String... params) 
        {
        	try
        	{
        		updateLineItem(params[0], params[1], params[2], params[3], params[4], params[5]);
        	}
        	catch(Exception ex)
        	{
        		
        	}
        	
        	return null;
        }
    } 
}
