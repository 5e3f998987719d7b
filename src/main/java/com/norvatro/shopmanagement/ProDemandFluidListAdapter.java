/*
 * Feeds an ExpandableListView with fluid specifications. Each ProDemandHelper.FluidHeader is a
 * group showing its Name, and each FluidDetail in its Items list is a child row with application,
 * a combined standard and metric volume line, the StdHeavy value, the fluid spec and an optional
 * note. The widget asks for counts, then binds each visible row through getGroupView and
 * getChildView. Those two read data through getGroup and getChild by position.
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

public class ProDemandFluidListAdapter extends BaseExpandableListAdapter {
    
    private Context _context;
    /**
     * Groups whose Items lists hold the FluidDetail children; the list is used as passed in.
     */
    private List<ProDemandHelper.FluidHeader> _FluidList;

    // constructor
    public ProDemandFluidListAdapter(Context context, List<ProDemandHelper.FluidHeader> listDataChild)
    {
        this._context = context;
        this._FluidList = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        return this._FluidList.get(groupPosition).Items.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The cast relies on Items holding FluidDetail objects.
        final ProDemandHelper.FluidDetail child = (ProDemandHelper.FluidDetail) getChild(groupPosition, childPosition);

        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// This uses a fluid-specific child layout, while groups reuse the generic group
        	// layout.
        	convertView = infalInflater.inflate(R.layout.expandable_listview_item_fluid, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView ApplicationTextView = (TextView) convertView.findViewById(R.id.ApplicationTextView);
        TextView VolumeTextView = (TextView) convertView.findViewById(R.id.VolumeTextView);
        TextView StdHvyTextView = (TextView) convertView.findViewById(R.id.StdHvyTextView);
        TextView FluidSpecTextView = (TextView) convertView.findViewById(R.id.FluidSpecTextView);
        TextView NoteTextView = (TextView) convertView.findViewById(R.id.NoteTextView);
        
        ApplicationTextView.setText(child.Application);
        
        // Both unit systems go on one line; for example, StandardVolume "5", StandardUnit "qt",
        // MetricVolume "4.7" and MetricUnit "L" give "5 qt (4.7 L)".
        VolumeTextView.setText(child.StandardVolume + " " + child.StandardUnit + " (" + child.MetricVolume + " " + child.MetricUnit + ")");
        // The value is shown as supplied, with no mapping or prefix.
        StdHvyTextView.setText(child.StdHeavy);
        FluidSpecTextView.setText(child.FluidSpec);
        
        // Note must be non-null for equals; an empty note hides the line, and a non-empty one is
        // shown with a "Note: " prefix.
        if (!child.Note.equals(""))
        {
        	NoteTextView.setText("Note: " + child.Note);
        	// Set visible explicitly because this recycled row may have hidden the line for a
        	// previous item.
        	NoteTextView.setVisibility(View.VISIBLE);
        }
        else
        	NoteTextView.setVisibility(View.GONE);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this._FluidList.get(groupPosition).Items.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._FluidList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this._FluidList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	ProDemandHelper.FluidHeader headerTitle = (ProDemandHelper.FluidHeader) getGroup(groupPosition);
    	
        if (convertView == null)
        {
        	LayoutInflater infalInflater;
        	infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_group, null);
        	// The font is applied only on first inflation, as reused group rows already carry it.
        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        // Group rows show only the header Name, with no child count.
        TitleTextView.setText(headerTitle.Name);

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they are not stable.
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
