/*
 * Takes a camera photo into a fixed file, then turns it into an upright, resized, Base64 JPEG and
 * hands it off for local storage and upload. A caller first gets the capture intent from
 * CreatePictureIntent, which records the file Uri, and later calls Save, which reads that same
 * file. Save queues a local insert, reports a mobile action and starts an ImageUpload. When that
 * upload completes, its result is passed on to any OnGuidGeneratedListener as the new image unique
 * id.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CaptureImage {

    public static final int TAKE_PICTURE = 115;
    public static final int IMAGE_TYPE_VEHICLE = 0;
    public static final int IMAGE_TYPE_LINEITEM = 1;
    public static final int IMAGE_TYPE_MPIITEM = 2;
    public static final int IMAGE_TYPE_EMPLOYEE = 14;

    private String ItemID;
    private String insSQL;
    Context context;
    String ImageUnique;

    private int ItemType;
    private String encodedImage;

    private Uri ImageUri;

    private OnGuidGeneratedListener listener;

    /**
     * Chooses the insert statement template from the image type; any other type value leaves
     * insSQL null.
     */
    public CaptureImage(Context context, String ID, int itemType) {
        this.ItemID = ID;
        this.context = context;
        this.ItemType = itemType;

        switch (ItemType) {
            case IMAGE_TYPE_VEHICLE:
                insSQL = context.getResources().getString(R.string.sql_insert_or_update_vehicle_image);
                break;
            case IMAGE_TYPE_LINEITEM:
                insSQL = context.getResources().getString(R.string.sql_insert_lineitem_image);
                break;
            case IMAGE_TYPE_MPIITEM:
                insSQL = context.getResources().getString(R.string.sql_insert_mpi_image);
                break;
            case IMAGE_TYPE_EMPLOYEE:
                insSQL = context
                        .getResources()
                        .getString(R.string.sql_insert_or_update_employee_image);
                break;
        }
    }

    public Intent CreatePictureIntent() {
        Intent TakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo always goes to the same external-storage file, so each capture replaces the
        // previous one; ImageUri keeps that location for Save.
        File photoFile = new File(Environment.getExternalStorageDirectory(), "Photo.png");
        TakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        ImageUri = Uri.fromFile(photoFile);
        return TakePictureIntent;
    }

    /**
     * Does nothing until CreatePictureIntent has set ImageUri, and ItemID must parse as an integer
     * for the upload step.
     */
    public void Save() {
        if (ImageUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(ImageUri.getPath(), options);

            // If the EXIF data cannot be read, the bitmap is kept as decoded, without rotation.
            try {
                bm = rotateImageIfRequired(bm, ImageUri);
            } catch (Exception ex) {
                //do nothing
            }

            // Example: a 4000x3000 photo gets scale 0.25 and becomes 1000x750.
            bm = scaleBitmap(bm, 1000, 1000);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] b = baos.toByteArray();
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

            SQLConnection sql = new SQLConnection(context);
            // The stored template is filled with ItemID as the first argument and an empty string
            // as the second, and the result replaces insSQL.
            insSQL = String.format(insSQL, ItemID, "");
            sql.ExecuteAsyncDelayed(insSQL);

            URLExecute action = new URLExecute(context);
            action.MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE);

            ImageUpload UploadImage = new ImageUpload(context, Integer.valueOf(ItemID),
                    ItemType, encodedImage);
            UploadImage.ExecuteUpload(true);
            // The listener is attached after the task starts, but onPostExecute runs later on the
            // main thread, so it is in place by then.
            UploadImage.setOnUploadCompleteListener(new UploadComplete());
        }
    }

    /**
     * Reads the EXIF orientation tag from the saved file and rotates by the matching angle;
     * normal, missing or mirrored orientations return the input unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source bitmap is recycled here, so callers must only use the returned one.
        img.recycle();
        return rotatedImg;
    }


    class UploadComplete implements ImageUpload.OnUploadCompleteListener {

        public UploadComplete() {

        }

        @Override
        public void onUploadComplete(String ImageUnique) {
            // With no listener set, the upload result is dropped.
            if (listener != null) {
                listener.onGuidGenerated(ImageUnique);
            }
        }
    }

    public interface OnGuidGeneratedListener {
        void onGuidGenerated(String ImageUnique);
    }

    public void setOnGuidGeneratedListener(OnGuidGeneratedListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the smaller of the two ratios so the result fits inside maxWidth by maxHeight with its
     * aspect ratio kept; smaller images are scaled up too, e.g. 500x400 gives scale 2 and becomes
     * 1000x800.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {

        float scale = Math.min(((float) maxWidth / bitmap.getWidth()), ((float) maxHeight / bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
