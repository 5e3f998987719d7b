/*
 * Implements a list row for SureTrack results. It inflates its own layout into itself, applies the
 * app font, and exposes setters that both store a value and update the child views. Type, title
 * and article id are plain state that callers read back. Description and count only change what is
 * shown when they get a usable value.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SureTrackItemView extends LinearLayout {
    private Context context;
    private View view;
	
	private TextView TitleTextView;
	private TextView DescriptionTextView;
	private TextView CountTextView;
	private LinearLayout RightLayout;

    private SureTrackType Type;

    private String Title = "";
    private String Id = "";

    public enum SureTrackType {
        COMMON, ARTICLE;
    }

    public SureTrackItemView(Context context, AttributeSet attrs) {	
    	super(context, attrs);

        //Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout to this LinearLayout, which is why
        // findViewById on this view finds the children.
        view = inflater.inflate(R.layout.layout_sure_track_item, this);

        //Context
        this.context = context;
        
        //Typeface
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(view, font);

        //TextView
        TitleTextView = (TextView) findViewById(R.id.TitleTextView);
        DescriptionTextView = (TextView) findViewById(R.id.DescriptionTextView);
        CountTextView = (TextView) findViewById(R.id.CountTextView);

        //LinearLayout
        RightLayout = (LinearLayout) findViewById(R.id.RightLayout);
		
	}

    public void setType(SureTrackType Type) {
        this.Type = Type;
    }

    public SureTrackType getType() {
        return Type;
    }

    public void setTitle(String Text) {
        Title = Text;
        TitleTextView.setText(Text);
    }

    public String getTitle() {
        return Title;
    }

    public void setDescription(String Text) {
        // An empty description leaves the view as the layout defined it, and Text must not be
        // null. A later empty call does not hide a description that an earlier call made visible.
        if (!Text.equals("")) {
            DescriptionTextView.setText(Text);
            DescriptionTextView.setVisibility(VISIBLE);
        }
    }

    public void setCount(int Count) {
        // A count of 0 or less hides the right block with INVISIBLE, so it still takes up space in
        // the row. A positive count such as 3 shows "3". The block's visibility is not set back to
        // visible on this path.
        if (Count > 0)
            CountTextView.setText(String.valueOf(Count));
        else
            RightLayout.setVisibility(INVISIBLE);
    }

    public void setArticleId(String Id) {
        this.Id = Id;
    }

    public String getArticleId() {
        return Id;
    }

}
