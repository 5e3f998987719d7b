/*
 * Turns an array of WIPItem objects into list rows, where each item draws either as a work-order
 * row (customer, order number, vehicle, status, dates, image and a progress bar) or as a header
 * row showing only its Status. The constructor sets up the shared ImageLoader once, builds the
 * image display options and reads MySettings preferences to decide whether the scheduled or
 * promised date line and the progress row are visible. Those visibilities are fixed for the
 * adapter's lifetime and applied to each row in getView. getView reuses recycled rows through a
 * WIPItemHolder kept as the row's tag.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class WIPItemAdapter extends ArrayAdapter<WIPItem> {
	    Context context; 
	    int layoutResourceId;    
	    /**
	     * getView indexes this array by position rather than asking the ArrayAdapter for the item.
	     */
	    WIPItem data[] = null;
	    protected ImageLoader imageLoader = ImageLoader.getInstance();
	    DisplayImageOptions options;
	    /**
	     * Chosen once in the constructor from preferences and applied to every row; they start
	     * hidden.
	     */
	    int ScheduledVisibility = View.GONE; 
	    int PromisedVisibility = View.GONE; 
	    int ProgressVisibility = View.GONE;
	    
	    public WIPItemAdapter(Context context, int layoutResourceId, WIPItem[] data) {
	        super(context, layoutResourceId, data);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.data = data;
	        // ImageLoader is a process-wide singleton, so it is configured only when no earlier
	        // code has done so; otherwise the existing setup stays. This setup lowers loader
	        // thread priority, keeps one size per image in the memory cache, names disk-cache
	        // files by MD5 and handles tasks first in, first out.
	        if (!imageLoader.isInited()) {
	    		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
	    				getContext()).threadPriority(Thread.NORM_PRIORITY - 2)
	    				.denyCacheImageMultipleSizesInMemory()
	    				.discCacheFileNameGenerator(new Md5FileNameGenerator())
	    				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
	    		imageLoader.init(config);
	    	}
    	   
	    	// Loading, empty-URI and failed images all show the vehicle_coupe drawable; images are
	    	// cached on disk only, decoded as RGB_565 at 2 bytes per pixel and drawn with corners
	    	// rounded by 10 px.
	    	options = new DisplayImageOptions.Builder()
	    			.showImageOnLoading(R.drawable.vehicle_coupe)
	    			.showImageForEmptyUri(R.drawable.vehicle_coupe)
	    			.showImageOnFail(R.drawable.vehicle_coupe).cacheInMemory(false)
	    			.cacheOnDisc(true).considerExifParams(true)
	    			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    			.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(10)).build();
	    	
	    	
	    							// Retrieves a map of preferences.
					SharedPreferences settings = context.getSharedPreferences("MySettings",
							Context.MODE_PRIVATE);
					// Only the exact values "Scheduled Date" or "Promised Date" reveal a date
					// line, and never both; the default "Order #" leaves both hidden.
					String Preference = settings.getString("WIPDisplaySortBy", "Order #");

					if (Preference.equals("Scheduled Date")) {
						ScheduledVisibility = View.VISIBLE;
					} else if (Preference.equals("Promised Date")) {
						PromisedVisibility = View.VISIBLE;
					}
				
				// The progress row is shown unless the preference is stored as false.
				Boolean WIPDisplayShowProgress = settings.getBoolean("WIPDisplayShowProgress", true);
				if (WIPDisplayShowProgress) {
					ProgressVisibility = View.VISIBLE;
				} 
	    }


	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        WIPItemHolder holder = null; 

	        if(row == null) {
	            // The context must be an Activity for this cast. Inflation, the font pass and the
	            // view lookups run only for a new row, so recycled rows keep their fonts and
	            // holder.
	            LayoutInflater inflater = ((Activity)context).getLayoutInflater(); 
	            row = inflater.inflate(layoutResourceId, parent, false);
	            // Update all fonts
	    		Utilities.applyFonts(row, Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf"));
	    		
	            holder = new WIPItemHolder();
	            holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
	            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle); 
	            holder.txtSubTitle = (TextView)row.findViewById(R.id.Line2TextView); 
	            holder.txtTopRight = (TextView)row.findViewById(R.id.txtTopRight); 
	            holder.StatusTextView = (TextView)row.findViewById(R.id.StatusTextView); 
	            holder.PromisedTextView = (TextView)row.findViewById(R.id.PromisedTextView); 
	            holder.ScheduledTextView = (TextView)row.findViewById(R.id.ScheduledTextView); 
	            holder.OrderTypeIndicatorTextView = (TextView)row.findViewById(R.id.OrderTypeIndicatorTextView); 
	            holder.GreenTextView = (TextView)row.findViewById(R.id.GreenTextView); 
	            holder.NoneTextView = (TextView)row.findViewById(R.id.NoneTextView); 
	            holder.StatusLinearLayout = (LinearLayout)row.findViewById(R.id.StatusLinearLayout); 
	            holder.WorkOrderLayout = (LinearLayout)row.findViewById(R.id.WorkOrderLayout); 
	            holder.TitleLayout = (LinearLayout)row.findViewById(R.id.TitleLayout); 
	            holder.TitleTextView = (TextView)row.findViewById(R.id.TitleTextView); 
	            row.setTag(holder);
	        }
	        else {
	            holder = (WIPItemHolder)row.getTag();
	        }

	        WIPItem objWIPItem = data[position];
	        // Both sections are set on every call because a recycled row may last have shown the
	        // other kind of item.
	        if (objWIPItem.isWorkOrder) {
	        	holder.WorkOrderLayout.setVisibility(View.VISIBLE);
	        	holder.TitleLayout.setVisibility(View.GONE);
                holder.txtTitle.setText(objWIPItem.Customer);
	            holder.txtTopRight.setText(objWIPItem.Type + "# " + objWIPItem.WorkOrder);  
	            holder.imgIcon.setImageResource(objWIPItem.icon);
		        
	            
	            // Vehicle #UnitNo
	            // Make Model Year
				if (objWIPItem.Vehicle.equals("")) {
					holder.txtSubTitle.setVisibility(View.GONE);
				} else {
					// Vehicle and UnitNo must be non-null since equals is called on them; Vehicle
					// "Coupe" with UnitNo "12" reads "Coupe #12", and an empty UnitNo leaves just
					// "Coupe".
					String TitleLabelText = objWIPItem.Vehicle;
					// Vehicle Stock #
					if (!objWIPItem.UnitNo.equals("")) {
						TitleLabelText += " #" + objWIPItem.UnitNo;
					}
					holder.txtSubTitle.setVisibility(View.VISIBLE);
					holder.txtSubTitle.setText(TitleLabelText);
				}

				
				if (objWIPItem.Status.equals("")) {
					holder.StatusTextView.setVisibility(View.GONE);
				} else {
					holder.StatusTextView.setVisibility(View.VISIBLE);
					holder.StatusTextView.setText(objWIPItem.Status);
				}
				
				// A date line appears only when the item has that date and the sort preference
				// enabled it.
				if (objWIPItem.Scheduled.equals("")) {
					holder.ScheduledTextView.setVisibility(View.GONE);
				} else {
					holder.ScheduledTextView.setVisibility(ScheduledVisibility);
					holder.ScheduledTextView.setText("Scheduled: " + objWIPItem.Scheduled);
				}
				
				if (objWIPItem.Promised.equals("")) {
					holder.PromisedTextView.setVisibility(View.GONE);
				} else {
					holder.PromisedTextView.setVisibility(PromisedVisibility);
					holder.PromisedTextView.setText("Promised: " + objWIPItem.Promised);
				}
				
				if (! objWIPItem.ImageUnique.equals("")) {
					String ImageURL = String.format("https://botimage.blob.core.windows.net/images/%1$s.png", objWIPItem.ImageUnique);
		             imageLoader.displayImage(ImageURL, holder.imgIcon, options);
				}
	            else {
		             imageLoader.displayImage("drawable://" + R.drawable.vehicle_coupe, holder.imgIcon);
	            }
	            
	            // The two views split the extra width of the bar by weight: 3 completed of 4 gives
	            // weights 3 and 1, so green takes three quarters. With no line items, green gets
	            // weight 0 and the other view 1, so the bar shows no progress.
	            if (objWIPItem.TotalLineItems == 0) {
	            	holder.GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
	   
	            	holder.NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	            } else {
	            	holder.GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, objWIPItem.CompletedLineItems));
	            	holder.NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, objWIPItem.TotalLineItems - objWIPItem.CompletedLineItems));
	            }


	            // The whole progress row follows the constructor's preference whatever the counts
	            // are.
	            holder.StatusLinearLayout.setVisibility(ProgressVisibility);


	        } else {
	        	// Items that are not work orders act as section headers that show only their
	        	// Status text.
	        	holder.TitleTextView.setText(objWIPItem.Status);
	        	holder.WorkOrderLayout.setVisibility(View.GONE);
	        	holder.TitleLayout.setVisibility(View.VISIBLE);
	        }
	        
	        return row;
	    }

	    /**
	     * Holds each row's child views so a recycled row skips findViewById; one instance is
	     * stored as the row's tag.
	     */
	    static class WIPItemHolder
	    {
	        ImageView imgIcon;
	        TextView txtTitle;
	        TextView txtSubTitle;
	        TextView txtTopRight;
	        TextView StatusTextView;	
	        TextView PromisedTextView;	
	        TextView ScheduledTextView;
	        TextView OrderTypeIndicatorTextView;
	        TextView GreenTextView;
	        TextView NoneTextView;
	        TextView TitleTextView ;	  
	        LinearLayout StatusLinearLayout;
	        LinearLayout WorkOrderLayout;
	        LinearLayout TitleLayout ;
	    }
}
