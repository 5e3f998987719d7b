/*
 * Feeds an ExpandableListView with parts data. Each ProDemandHelper.EstimatorPartDetail is a group
 * showing its Name and optional note, and its PartItems are child rows showing application,
 * optional note, part number, callout, price and a picture indicator. The child and group layouts
 * are the same partlabor layouts the labor adapter uses. This adapter also controls
 * PictureImageView in the child layout. The widget calls the count methods first, then the view
 * methods per visible row. Those view methods resolve data through getGroup and getChild by
 * position.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProDemandEstimatorPartListAdapter extends BaseExpandableListAdapter {
    
    private Context _context;
    /**
     * Groups whose PartItems lists supply the children; positions from the widget index directly
     * into both levels.
     */
    private List<ProDemandHelper.EstimatorPartDetail> _EstimatorPartList;

    // constructor
    public ProDemandEstimatorPartListAdapter(Context context, List<ProDemandHelper.EstimatorPartDetail> listDataChild)
    {
        this._context = context;
        this._EstimatorPartList = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        return this._EstimatorPartList.get(groupPosition).PartItems.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The cast relies on PartItems holding EstimatorPartItem objects.
        final ProDemandHelper.EstimatorPartItem partItem = (ProDemandHelper.EstimatorPartItem) getChild(groupPosition, childPosition);
        
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// This is the same child layout the labor adapter inflates, so this row also contains
        	// PictureImageView.
        	convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_child, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	// Fonts are applied once per inflated row; recycled rows keep them.
        	Utilities.applyFonts(convertView, tf);
        }

        TextView Line1TextView = (TextView) convertView.findViewById(R.id.Line1TextView);
        TextView Line2TextView = (TextView) convertView.findViewById(R.id.Line2TextView);
        TextView StatusTextView = (TextView) convertView.findViewById(R.id.StatusTextView);
        TextView Line4TextView = (TextView) convertView.findViewById(R.id.Line4TextView);
        TextView Line5TextView = (TextView) convertView.findViewById(R.id.Line5TextView);
        ImageView PictureImageView = (ImageView) convertView.findViewById(R.id.PictureImageView);

        Line1TextView.setText((partItem.Application));
        
        // Note must be non-null; empty hides the second line, and anything else restores it for a
        // recycled row.
        if (!partItem.Note.equals(""))
        {
        	Line2TextView.setVisibility(View.VISIBLE);
        	Line2TextView.setText(partItem.Note);
        }
        else
        	Line2TextView.setVisibility(View.GONE);
        
        // Only the picture's visibility depends on GraphicId: empty hides it and any other value
        // shows it. GraphicId must be non-null for equals to work.
        if ((partItem.GraphicId.equals("")))
        	PictureImageView.setVisibility(View.GONE);
        else
        	PictureImageView.setVisibility(View.VISIBLE);
        
        // The three fields are shown exactly as their string form comes out of concatenation, with
        // no number formatting; a Price of 12.5 appears as "Price: 12.5".
        StatusTextView.setText("Part #: " + partItem.PartNo);
        Line4TextView.setText("Item: " + partItem.CallOut);
        Line5TextView.setText("Price: " + partItem.Price);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this._EstimatorPartList.get(groupPosition).PartItems.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._EstimatorPartList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this._EstimatorPartList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	ProDemandHelper.EstimatorPartDetail headerTitle = (ProDemandHelper.EstimatorPartDetail) getGroup(groupPosition);
    	
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_group, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        TextView NoteTextView = (TextView) convertView.findViewById(R.id.NoteTextView);
        
        // Unlike the labor group row, which appends the Operation, this title shows Name alone.
        TitleTextView.setText((headerTitle.Name));
        
        // Note must be non-null; the line is hidden for an empty note and shown again otherwise,
        // since rows are reused across groups.
        if (!headerTitle.Note.equals(""))
        {
        	NoteTextView.setVisibility(View.VISIBLE);
        	NoteTextView.setText(headerTitle.Note);
        }
        else
        	NoteTextView.setVisibility(View.GONE);
 
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, so they are reported as unstable.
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
