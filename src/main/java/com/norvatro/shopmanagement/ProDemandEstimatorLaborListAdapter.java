/*
 * Feeds an ExpandableListView with labor data. Each ProDemandHelper.EstimatorLaborDetail is a
 * group titled from its Name and Operation, with an optional note, and its LaborItems are child
 * rows showing application, optional note, skill, labor time and warranty time. Group and child
 * rows use the shared partlabor layouts, which ProDemandEstimatorPartListAdapter also uses, so the
 * view ids looked up here must exist in those layouts. Rows are recycled, so each optional line is
 * explicitly set to visible or gone on every bind to keep state from an earlier position from
 * showing.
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

public class ProDemandEstimatorLaborListAdapter extends BaseExpandableListAdapter {
    
    private Context _context;
    /**
     * Groups, each carrying its own LaborItems list of children; getChild and getChildrenCount
     * both index through this.
     */
    private List<ProDemandHelper.EstimatorLaborDetail> _EstimatorLaborList;

    // constructor
    public ProDemandEstimatorLaborListAdapter(Context context, List<ProDemandHelper.EstimatorLaborDetail> listDataChild)
    {
        this._context = context;
        this._EstimatorLaborList = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        return this._EstimatorLaborList.get(groupPosition).LaborItems.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The cast relies on LaborItems holding EstimatorLaborItem objects.
        final ProDemandHelper.EstimatorLaborItem laborItem = (ProDemandHelper.EstimatorLaborItem) getChild(groupPosition, childPosition);
        
        // The font is applied only to newly inflated rows; reused rows keep the typeface set at
        // creation.
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_child, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }

        TextView Line1TextView = (TextView) convertView.findViewById(R.id.Line1TextView);
        TextView Line2TextView = (TextView) convertView.findViewById(R.id.Line2TextView);
        TextView StatusTextView = (TextView) convertView.findViewById(R.id.StatusTextView);
        TextView Line4TextView = (TextView) convertView.findViewById(R.id.Line4TextView);
        TextView Line5TextView = (TextView) convertView.findViewById(R.id.Line5TextView);

        Line1TextView.setText((laborItem.Application));
        
        // Note must be non-null, since equals is called on it; an empty string hides the second
        // line instead of leaving a blank gap.
        if (!laborItem.Note.equals(""))
        {
        	// Visibility is set back to visible here because a recycled row may have had this line
        	// hidden for an earlier item with no note.
        	Line2TextView.setVisibility(View.VISIBLE);
        	Line2TextView.setText(laborItem.Note);
        }
        else
        	Line2TextView.setVisibility(View.GONE);
        
        // The generic StatusTextView of the shared layout carries the skill; for example, a Skill
        // of 2 shows as "Skill: 2".
        StatusTextView.setText("Skill: " + laborItem.Skill);
        // If LaborTime or WarrTime is null, string concatenation prints the word null rather than
        // throwing.
        Line4TextView.setText("Labor: " + laborItem.LaborTime);
        Line5TextView.setText("Warr: " + laborItem.WarrTime);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this._EstimatorLaborList.get(groupPosition).LaborItems.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._EstimatorLaborList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this._EstimatorLaborList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	ProDemandHelper.EstimatorLaborDetail headerTitle = (ProDemandHelper.EstimatorLaborDetail) getGroup(groupPosition);
    	
        if (convertView == null)
        {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_group, null);

        	Typeface tf = Typeface.createFromAsset(this._context.getAssets(), "fonts/roboto-light.ttf");
        	Utilities.applyFonts(convertView, tf);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        TextView NoteTextView = (TextView) convertView.findViewById(R.id.NoteTextView);
        
        // Two fields are joined with a dash; for example, Name "Brakes" and Operation "Replace"
        // give "Brakes - Replace".
        TitleTextView.setText((headerTitle.Name + " - " + headerTitle.Operation));
        
        // Same rule as the child note: Note must be non-null, and empty hides the line.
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
        // Positions serve as ids, so they are not stable across data changes.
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
