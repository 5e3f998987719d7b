/*
 * Loads the images of a record with a SELECT the caller supplies and shows them in a GridView.
 * fill runs the query asynchronously and, on completion, rebuilds imageList and imageUniqueList
 * side by side, optionally putting placeholder tiles first. It then binds an ImageAdapter built
 * from the unique ids. Callers index imageUniqueList by grid position, so both lists must keep the
 * adapter's order.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class LineItemImages
{
    Context mContext;
    GridView mGrid;
    String mSQLSelect;
    List<DatabaseImage> imageList;
    /**
     * Null until the first query completes; callers check for that before indexing it.
     */
    List<String> imageUniqueList;
    boolean bAddImageIcon = false;
    boolean bAddVideoIcon = false;

    /**
     * Leaves the video tile off; addImage alone decides whether the camera tile is shown.
     */
    public LineItemImages(Context appcontext, GridView g, String SQLSelect, boolean addImage)
    {
        mContext = appcontext;
        mGrid = g;
        mSQLSelect = SQLSelect;
        this.bAddImageIcon = addImage;
    }

    public LineItemImages(Context appcontext, GridView g, String SQLSelect, boolean addImage, boolean addVideo)
    {
        mContext = appcontext;
        mGrid = g;
        mSQLSelect = SQLSelect;
        this.bAddImageIcon = addImage;
        bAddVideoIcon = addVideo;
    }

    public void fill()
    {
        SQLHelper helper = new SQLHelper(mContext);
        helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
        {
            public void onQueryComplete(CDataRowSet rs)
            {
                // New lists on each completion, so repeated fill calls never stack old entries.
                imageList = new ArrayList<DatabaseImage>();
                imageUniqueList = new ArrayList<String>();

                try
                {
                    //add a camera icon to the beginning of the image array
                    if(bAddImageIcon){
                        imageList.add(new DatabaseImage("AD72435D-ECBF-4B4B-A9AC-F85E5EFF58AF","-1", false));
                        imageUniqueList.add("AD72435D-ECBF-4B4B-A9AC-F85E5EFF58AF");
                    }

                    // Added after the camera tile, so with both flags set the camera tile is at 0,
                    // the video tile is at 1 and query rows start at 2.
                    if(bAddVideoIcon){
                        imageList.add(new DatabaseImage("F6C630B4-6AF7-43C4-A2F7-9DAA03059CD1","-2", false));
                        imageUniqueList.add("F6C630B4-6AF7-43C4-A2F7-9DAA03059CD1");
                    }

                    //add the images and videos returned by the query
                    while(rs.next())
                    {
                        imageList.add(new DatabaseImage(rs.getString("ImageUnique"),rs.getString("ImageID"), rs.getBoolean("IsVideo")));
                        imageUniqueList.add(rs.getString("ImageUnique"));
                    }
                    // Bound only after all rows are read; if a read throws, the grid keeps
                    // whatever adapter it had.
                    mGrid.setAdapter(new ImageAdapter(mContext, imageUniqueList.toArray(new String[imageUniqueList.size()])));
                }
                catch(Exception ex)
                {
                    Log.d("","");
                }
            }
        });
        helper.fill(mSQLSelect);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if(imageList!=null)
            {
                // The image ids "-1" and "-2" mark the placeholder tiles, which open nothing.
                if(!imageList.get(position).imageID.equals("-1") && !imageList.get(position).imageID.equals("-2")){
                    Bundle b = new Bundle();

                    b.putString("ImageID", imageList.get(position).imageID);
                    b.putBoolean("IsVideo", imageList.get(position).isVideo);
                    b.putSerializable("ImageType",
                            ImageExpandActivity.ImageType.LineItem);
                    Intent i = new Intent(mContext, ImageExpandActivity.class);
                    i.putExtras(b);
                    mContext.startActivity(i);
                }
            }
        }
    };

    /**
     * Pairs a row's unique id with its image id and video flag; placeholders use the ids "-1" and
     * "-2".
     */
    public class DatabaseImage{

        String imageUnique;
        String imageID;
        boolean isVideo;

        public DatabaseImage(String unique, String id, boolean isvideo){
            this.imageUnique = unique;
            this.imageID = id;
            this.isVideo = isvideo;
        }
    }
}
