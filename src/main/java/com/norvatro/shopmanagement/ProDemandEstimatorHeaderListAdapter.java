/*
 * Feeds an ExpandableListView from a list of ProDemandHelper.EstimatorHeader groups: each group
 * row shows the header's Name, and each string in its Items list becomes a child row. The list
 * widget drives the adapter. It asks getGroupCount and getChildrenCount for sizes, then calls
 * getGroupView and getChildView for each visible row, and those two get their data through
 * getGroup and getChild. The constructor stores the caller's list reference as is, so every lookup
 * reads that same list.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class ProDemandEstimatorHeaderListAdapter extends BaseExpandableListAdapter {
    
    private Context _context;
    /**
     * Group data; each header's Items holds the child strings. Positions from the widget index
     * straight into these lists, so an index past the end throws IndexOutOfBoundsException.
     */
    private List<ProDemandHelper.EstimatorHeader> _EstimatorList;

    // constructor
    public ProDemandEstimatorHeaderListAdapter(Context context, List<ProDemandHelper.EstimatorHeader> listDataChild)
    {
        this._context = context;
        this._EstimatorList = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        // Children here are plain strings, which getChildView casts back to String.
        return this._EstimatorList.get(groupPosition).Items.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The id is just the position, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The cast only holds if Items contains String elements; any other element type throws
        // ClassCastException.
        final String childText = (String) getChild(groupPosition, childPosition);
        
        // Font setup runs only when a row is first inflated, because a recycled convertView
        // already had the font applied when it was created.
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_item, null);

        	// Each inflation loads a new Typeface from assets; reusing views keeps this to the
        	// rows first created.
        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }

        // The lookup and setText run on every call, recycled or not, because a reused row still
        // shows the text of its previous position.
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);

        TitleTextView.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this._EstimatorList.get(groupPosition).Items.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._EstimatorList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this._EstimatorList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	ProDemandHelper.EstimatorHeader headerTitle = (ProDemandHelper.EstimatorHeader) getGroup(groupPosition);
    	
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_group, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        TitleTextView.setText(headerTitle.Name);

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // False because ids are positions, and positions change whenever the list contents shift.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
    public void setObject()
    {
    }
     
}
