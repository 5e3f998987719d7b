/*
 * Tapping the first tile opens the camera through CameraHelper. Tapping any other tile opens that
 * image full size in ImageExpandActivity, and a long press on one asks before deleting it. Both
 * the capture and delete paths end in FillImages, which builds a new LineItemImages from the
 * item's query and refills the grid, so imgs tracks the list loaded last. Activity results are
 * passed to the current CameraHelper, which is how a capture gets back here.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * The pictures of one inspection item (MPIView starts it with request code 3330): the camera tile first, then the
 * item's images. Extras: MPIDetailID, Title (the item), ImageCaptureOnCreate (open the camera at once). It returns
 * RESULT_OK with ImageCount (the item's number of images) and MPIDetailID, both as strings.
 */
public class MPIImageActivity extends Activity {

    /**
     * imgs is replaced on every refill. Its imageUniqueList lines up with the grid positions, with
     * the camera tile at 0.
     */
    private LineItemImages imgs;
    private GridView ImageGridView;
    /**
     * camera holds the helper of the last capture or delete, so onActivityResult can reach it.
     */
    private CameraHelper camera;
    private Activity activity;
    private String mpiDetailID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mpi_image);

        activity = this;

        Utilities.applyFonts(findViewById(android.R.id.content), Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf"));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = this.getIntent().getExtras();
        mpiDetailID = b.getString("MPIDetailID");
        setTitle(b.getString("Title"));

        ImageGridView = (GridView) findViewById(R.id.MPIImageGridView);
        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position 0 is the camera tile. Taps on images do nothing until the list has
                // loaded.
                if(position == 0) {
                    captureImage();
                }
                else if(imgs.imageUniqueList != null){
                    Bundle b = new Bundle();
                    b.putString("ImageUnique", imgs.imageUniqueList.get(position));
                    b.putSerializable("ImageType",
                            ImageExpandActivity.ImageType.MPI);
                    b.putString("ID", mpiDetailID);
                    Intent i = new Intent(activity, ImageExpandActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                }
            }
        });

        ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int SelectedItemPosition, long id) {

                // The camera tile at 0 cannot be deleted. Returning true consumes the long press,
                // so no ordinary click follows it.
                if(SelectedItemPosition > 0) {
                    AlertDialog.Builder Builder = new AlertDialog.Builder(activity);
                    Builder.setTitle("Delete Image");
                    Builder.setMessage("Are you sure you want to delete this image?");
                    Builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            camera = new CameraHelper(activity);
                            // Passing the selected image's GUID makes this helper work on that
                            // image, while captureImage passes null for a new one.
                            camera.setOptions(mpiDetailID, CameraHelper.IMAGE_TYPE_MPIITEM, imgs.imageUniqueList.get(SelectedItemPosition));
                            camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

                                @Override
                                public void onComplete(String result) {
                                    // After the delete the grid is reloaded, so positions match
                                    // the remaining images.
                                    FillImages();
                                }
                            });
                            camera.deleteImage();
                            dialog.dismiss();
                        }
                    });
                    Builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Builder.create().show();
                }

                return true;
            }
        });

        FillImages();

        // This check comes after FillImages, so the grid is already loading while the camera is
        // open.
        if(b.getBoolean("ImageCaptureOnCreate", false)) {
            captureImage();
        }
    }

    private void captureImage() {
        camera = new CameraHelper(activity);
        camera.setOptions(mpiDetailID, CameraHelper.IMAGE_TYPE_MPIITEM, null);
        camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

            @Override
            public void onComplete(String result) {
                FillImages();
            }
        });
        camera.captureImage();
    }

    private void FillImages() {
        // Each refill puts the item's ID into the query template and makes a new LineItemImages,
        // replacing the old imgs.
        imgs = new LineItemImages(this, ImageGridView, String.format(getString(R.string.sql_select_mpi_images), mpiDetailID), true);
        imgs.fill();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result of the intent the helper started comes back here and is handed to that
        // helper. camera stays null until the first capture or delete.
        if(camera != null)
            camera.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that it also returns the image count.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The item's image count goes back to the inspection screen once the images are shown (the camera tile is not one). */
    @Override
    public void onBackPressed() {
        // If the list has not loaded, no result is set and the caller sees a cancel. Three images
        // plus the tile make a list of 4, so ImageCount is "3".
        if(imgs != null && imgs.imageUniqueList != null) {
            Intent data = new Intent();
            data.putExtra("ImageCount", String.valueOf(imgs.imageUniqueList.size() - 1));
            data.putExtra("MPIDetailID", mpiDetailID);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
