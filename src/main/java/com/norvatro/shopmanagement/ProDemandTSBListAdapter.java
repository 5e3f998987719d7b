/*
 * Feeds an ExpandableListView with bulletin data. Each ProDemandHelper.TSBHeader is a group titled
 * with its Name and Count, and each TSBDetail in its Bulletins list is a child row showing title,
 * publication date and reference number. The widget asks for group and child counts, then binds
 * each visible row through getGroupView and getChildView. Those two fetch data through getGroup
 * and getChild by position.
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

public class ProDemandTSBListAdapter extends BaseExpandableListAdapter {
    
    private Context _context;
    /**
     * Groups whose Bulletins lists hold the child rows; positions from the widget index into both
     * levels directly.
     */
    private List<ProDemandHelper.TSBHeader> _TSBList;


    // constructor
    public ProDemandTSBListAdapter(Context context, List<ProDemandHelper.TSBHeader> listDataChild)
    {
        this._context = context;
        this._TSBList = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        return this._TSBList.get(groupPosition).Bulletins.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The cast relies on Bulletins holding TSBDetail objects.
        final ProDemandHelper.TSBDetail child = (ProDemandHelper.TSBDetail) getChild(groupPosition, childPosition);

        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// This uses a bulletin-specific child layout with separate title, date and reference
        	// views.
        	convertView = infalInflater.inflate(R.layout.expandable_listview_item_tsb, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        TextView DateTextView = (TextView) convertView.findViewById(R.id.DateTextView);
        TextView ReferenceTextView = (TextView) convertView.findViewById(R.id.ReferenceTextView);
        
        TitleTextView.setText(child.Title);
        
        // The date is displayed exactly as stored, with no parsing or reformatting.
        DateTextView.setText(child.PublicationDate);
        
        // The prefix has no space before the number; ReferenceNumber "1234" shows as "Ref #1234".
        ReferenceTextView.setText("Ref #" + child.ReferenceNumber);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this._TSBList.get(groupPosition).Bulletins.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._TSBList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this._TSBList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	ProDemandHelper.TSBHeader headerTitle = (ProDemandHelper.TSBHeader) getGroup(groupPosition);
    	
        if (convertView == null)
        {
        	LayoutInflater infalInflater;
        	infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_group, null);
        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	// The font is applied once when a group row is inflated, and reused rows keep it.
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        // Count comes from the header itself, not from Bulletins.size(), so the two need not
        // agree; Name "Engine" with Count 3 shows "Engine (3)".
        TitleTextView.setText(headerTitle.Name + " (" + headerTitle.Count + ")");

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids equal positions, so they are reported as unstable.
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
