/*
 * Builds one score card row. The constructor inflates the rule-check layout into this
 * LinearLayout, caches its title, subtitle, description and status views, and applies the shared
 * font. setScoreCardData fills the three texts and then sets the status, which swaps a pass or
 * fail icon and colors the title green or red.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScoreCardView extends LinearLayout {

	private TextView TitleTextView;
	private TextView SubTitleTextView;
	private TextView DescriptionTextView;
	private ImageView StatusImageView;

	public ScoreCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to this view, so the
		// findViewById calls below find them.
		li.inflate(R.layout.layout_rule_check, this);	
		
		TitleTextView = (TextView)findViewById(R.id.TitleTextView);
		SubTitleTextView = (TextView)findViewById(R.id.SubTitleTextView);
		DescriptionTextView = (TextView)findViewById(R.id.DescriptionTextView);
		StatusImageView = (ImageView)findViewById(R.id.StatusImageView);

		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(this, font);
	}
	
	public void setTitle(String text) {
		TitleTextView.setText(text);	
	}

	public void setSubTitle(String text) {
		SubTitleTextView.setText(text);	
	}

	public void setDescription(String text) {
		DescriptionTextView.setText(text);	
	}

	/**
	 * True shows the pass drawable with a green title; false shows the fail drawable with a red
	 * title.
	 */
	public void setStatus(boolean flag){
		if (flag) {
			StatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pass, null));
			TitleTextView.setTextColor( Color.parseColor("#008000"));
		}
		else {
			StatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.fail, null));
			TitleTextView.setTextColor( Color.RED );
		}
	}

	public void setScoreCardData(String title, String subTitle, String description, boolean flag) {
		setTitle(title);
		setSubTitle(subTitle);
		setDescription(description);
		setStatus(flag);
	}
}
