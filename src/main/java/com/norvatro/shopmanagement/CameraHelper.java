/*
 * Takes a photo, a short video, a gallery pick or a drawing for one database record, turns it into
 * a Base64 JPEG (plus the Base64 video bytes for recordings), uploads it and records the result in
 * SQL. A caller sets the target with setOptions, then calls a capture method and forwards its
 * activity's result to onActivityResult; the fields uri, file and actionType carry the capture
 * between these calls. A drawing is written to a file and saved at once, without an activity
 * result. SaveTask decodes, rotates, scales and uploads off the main thread. The upload callback
 * starts SaveToDatabaseTask, which replaces the record's old image row and then calls the
 * listener.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.norvatro.shopmanagement.Barcode.ProductLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class CameraHelper {

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles only these three
     * and ignores any other code.
     */
    private static final int REQUEST_VIDEO_CAPTURE=1;
    private static final int REQUEST_PICTURE_CAPTURE=115;
    private static final int REQUEST_PICTURE_CAPTURE_GALLERY=117;

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    /**
     * Selects which pair of SQL strings SaveToDatabaseTask uses; IMAGE_TYPE_LICENSE has no case
     * there, so both statements stay null and nothing is written for it.
     */
    public static final int IMAGE_TYPE_VEHICLE = 0;
    public static final int IMAGE_TYPE_LINEITEM = 1;
    public static final int IMAGE_TYPE_MPIITEM = 2;

    public static final int IMAGE_TYPE_LICENSE = 8;
    public static final int IMAGE_TYPE_EMPLOYEE = 14;

    /**
     * Passed to the camera as the duration limit and checked again in SaveTask, which allows one
     * extra second of slack.
     */
    private static final int MAX_VIDEO_LENGTH_SECONDS=10;

    /**
     * Shared by both tasks, so the progress dialog shown by SaveTask stays up until
     * SaveToDatabaseTask dismisses it after a successful upload.
     */
    private Dialog dialog;
    /**
     * Set by captureImage and captureImageDrawing before the result arrives, and replaced in
     * onActivityResult when the picture came back by another route; SaveTask reads it later.
     */
    private Uri uri;
    private File file;

    /**
     * Target record, table type and previous image identifier from setOptions; SaveToDatabaseTask
     * uses them to delete the old image and insert the new row.
     */
    private String id=null;
    private Integer itemType=null;
    private String imageUnique=null;

    private Activity context = null;

    /**
     * Decides in SaveTask whether the file is read as a video or as an image, and in
     * SaveToDatabaseTask whether the stored type column is "1" or "0".
     */
    private ActionTypes actionType;
    private OnCompleteListener listener;

    /**
     * Called on the main thread with the uploaded file identifier, or with an empty string after
     * deleteImage, once the database step ends without an exception.
     */
    public interface OnCompleteListener {
        void onComplete(String imageUniqueIdentifier);
    }

    private enum ActionTypes
    {
        video,
        image
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * @param context Activity to use when running a new intent
     */
    public CameraHelper(Activity context)
    {
        this.context = context;
    }

    /**
     * @param id Database id of where to assign the image to
     * @param type Type of table the image is going to belong to
     * @param imageUnique Identifier of the existing image, or null if there is none
     */
    public void setOptions(String id, int type, String imageUnique)
    {
        // Must be called before a capture method, because captureImage unboxes itemType and both
        // tasks read all three values.
        this.id = id;
        this.itemType = type;
        this.imageUnique = imageUnique;
    }

    /**
     * Starts the camera app to record a short video.
     */
    public void captureVideo()
    {
        ProductLog.log(context, ProductLog.LOG_VIDEO);
        actionType = ActionTypes.video;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera app gets the same limit that SaveTask later checks against the real duration.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_LENGTH_SECONDS);
        // A value of 1 asks the capture app for high quality video.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // If no app can handle the intent, the call does nothing and no result ever arrives.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivityForResult(intent,REQUEST_VIDEO_CAPTURE);
        }
    }

    /**
     * Starts the camera app to take a single new image.
     */
    public void captureImage() {
        new URLExecute(context).MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE);
        actionType = ActionTypes.image;
        // The camera writes the full-size picture to this file, so onActivityResult can read it
        // from uri instead of from the returned intent.
        uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".png"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Employee pictures ask for the front camera through an extra; apps that do not read this
        // extra use their default camera.
        if(itemType == IMAGE_TYPE_EMPLOYEE) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivityForResult(intent, REQUEST_PICTURE_CAPTURE);
        }
    }

    /**
     * Writes the given drawing to a file and saves it as the image.
     */
    public void captureImageDrawing(Bitmap bitmap) {
        new URLExecute(context).MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE_DRAWING);
        actionType = ActionTypes.image;
        // The drawing is saved to a new file so SaveTask can read it through a file URI like a
        // camera picture.
        file = new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            uri = Uri.fromFile(file);
            // The drawing needs no activity result, so the save starts here directly, after uri
            // points to the written file.
            SaveTask task = new SaveTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the user pick a single image from the gallery.
     */
    public void captureImageFromGallery() {
        ProductLog.log(context, ProductLog.LOG_IMAGE_FROM_GALLERY);
        actionType = ActionTypes.image;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // uri holds whatever the last capture set; the picked image comes back through
        // data.getData() instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        context.startActivityForResult(intent, REQUEST_PICTURE_CAPTURE_GALLERY);
    }

    /**
     * Call to process response from capturing image.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed capture leaves all state as it was and starts no save.
        if (resultCode != Activity.RESULT_OK)
            return;
        else if (requestCode == REQUEST_VIDEO_CAPTURE ||
                requestCode == REQUEST_PICTURE_CAPTURE ||
                requestCode == REQUEST_PICTURE_CAPTURE_GALLERY) {

            if(requestCode == REQUEST_PICTURE_CAPTURE_GALLERY) {
                // copied to the app's files: the picked image's orientation is read from a file path
                uri = getFileUriFromContentUri(context, data.getData());
                file = new File(uri.getPath());
            }
            else {
                // The camera result is taken from the file the camera wrote when it exists; file
                // is assigned only when uri is not null. Otherwise the picture comes from the URI
                // in the returned intent and is copied to a local file.
                boolean uriIsNotLoaded = uri == null || !(file = new File(uri.getPath())).exists();
                if (uriIsNotLoaded) {
                    uri = getFileUriFromContentUri(context, data.getData());
                    file = new File(uri.getPath());
                }
            }

            // By this point uri and file refer to a local file, so SaveTask can read its EXIF data
            // and delete it afterwards.
            SaveTask task = new SaveTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Deletes the current image.
     */
    public void deleteImage() {
        // An empty identifier runs only the delete step, because the insert needs a non-empty
        // name; the listener then receives an empty string.
        SaveToDatabaseTask task = new SaveToDatabaseTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Reads the EXIF orientation tag from the file path. Only the three pure rotations are undone;
     * mirrored or missing orientations return the bitmap unchanged. An IOException from reading
     * the file goes to the caller.
     */
    private static Bitmap rotateImageIfRequired(Bitmap bitmap, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        // A file with no orientation tag reads as ORIENTATION_NORMAL, so it is not rotated.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);

            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            default:
                return bitmap;
        }
    }

    /**
     * Builds a rotated copy and recycles the source, so callers must use only the returned bitmap
     * afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        source.recycle();
        return rotatedBitmap;
    }

    /**
     * Runs the capture through decode, orientation fix, scaling, JPEG encoding and upload. On
     * failure it closes the dialog and shows the message; on success the dialog stays open for
     * SaveToDatabaseTask.
     */
    private class SaveTask extends AsyncTask<Object, Void, String> {

        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        boolean isError = false;
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(Object... params) {

            String imageString = null;
            Bitmap bitmap = null;
            String videoString = null;

            try {

                // With no uri nothing is saved and no error is reported.
                if (uri != null) {

                    String scheme = uri.getScheme();
                    switch (actionType) {
                        case video:
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(uri.getPath());
                            // The duration is in milliseconds and is divided with integer
                            // division: 11999 ms gives 11 and passes, 12000 ms gives 12 and fails
                            // against the limit of 10 + 1.
                            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            retriever.release();
                            if ((duration / 1000) > MAX_VIDEO_LENGTH_SECONDS + 1)
                                throw new Exception(String.format("Max video length of %s seconds exceeded", String.valueOf(MAX_VIDEO_LENGTH_SECONDS)));

                            // A small thumbnail of the video becomes the image part of the upload.
                            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            System.gc();

                            // The whole video is read into memory and sent Base64-encoded next to
                            // the thumbnail.
                            byte[] request = Utilities.convertFileToByteArray(new File(uri.getPath()));
                            if (request != null)
                                videoString = Base64.encodeToString(request, Base64.DEFAULT);
                            break;
                        case image:
                            // File URIs are decoded straight from the path, content URIs through
                            // the content resolver; for any other scheme the bitmap stays null.
                            if (scheme.equals(SCHEME_FILE))
                                bitmap = BitmapFactory.decodeFile(uri.getPath(), new BitmapFactory.Options());

                            else if (scheme.equals(SCHEME_CONTENT))
                                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                            // A failed rotation is ignored, so the image is saved with its stored
                            // orientation.
                            try {
                                bitmap = rotateImageIfRequired(bitmap, uri);
                            }
                            catch (Exception e) {
                                // Cannot rotate image
                            }

                            break;
                    }

                    // Scales by one factor so the image fits inside 1000 by 1000, keeping its
                    // aspect ratio.
                    Bitmap resizedBitmap = scaleBitmap(bitmap, 1000, 1000);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                    // Quality 85 JPEG bytes become the Base64 text sent to the server.
                    imageString = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

                    // The local copy is deleted once encoded, so it cannot be saved a second time.
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    if (imageString != null) {
                        UploadHelper helper = new UploadHelper(context);
                        helper.setOnUploadCompleteListener(new UploadHelper.OnUploadCompleteListener() {
                            @Override
                            public void onUploadComplete(String result) {
                                // The server's result is the new image identifier; it goes to the
                                // database step and then to the listener.
                                SaveToDatabaseTask task = new SaveToDatabaseTask();
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{result});
                            }
                        });
                        // Sends the table type and record id with the image, and with the video
                        // string when one was recorded.
                        helper.executeUpload(itemType, id, imageString, videoString);
                    }
                }
            }
            catch (Exception e) {
                isError = true;
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only failures end here; a successful save keeps the dialog open until the database
            // task dismisses it.
            if(isError) {
                dismissDialog();
                if(context != null) {
                    Utilities.showDialog(context, "Error", errorMessage);
                }

            }
        }
    }

    /**
     * Replaces the record's image: it removes the previous image on the server and in SQL when
     * imageUnique is set, then inserts the new row. It returns the identifier it was given, which
     * becomes the listener's argument.
     */
    private class SaveToDatabaseTask extends AsyncTask<String, Void, String> {

        boolean isError = false;
        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
                String deletePhotoSQL = null;
                String photoFile = null;
                String photoSQL = null;
            try {

                // params[0] is the uploaded identifier, or an empty string when called from
                // deleteImage.
                photoFile = params[0];
                // Without a type, or for an unlisted type, both statements stay null, so no SQL
                // runs but the listener is still called.
                if (itemType != null)
                    switch (itemType) {
                        case IMAGE_TYPE_VEHICLE:
                            deletePhotoSQL = context.getString(R.string.sql_delete_vehicle_image_guid);
                            photoSQL = context.getString(R.string.sql_insert_or_update_vehicle_image);
                            break;
                        case IMAGE_TYPE_LINEITEM:
                            deletePhotoSQL = context.getString(R.string.sql_delete_lineitem_image_guid);
                            photoSQL = context.getString(R.string.sql_insert_lineitem_image);
                            break;
                        case IMAGE_TYPE_MPIITEM:
                            deletePhotoSQL = context.getString(R.string.sql_delete_mpi_image_guid);
                            photoSQL = context.getString(R.string.sql_insert_mpi_image);
                            break;
                        case IMAGE_TYPE_EMPLOYEE:
                            deletePhotoSQL = context.getString(R.string.sql_delete_employee_image_guid);
                            photoSQL = context.getString(R.string.sql_insert_or_update_employee_image);
                            break;
                    }

                SQLConnection sql = new SQLConnection(context);

                // The old image is deleted only when setOptions supplied its identifier.
                if (imageUnique != null && deletePhotoSQL != null) {
                    new URLExecute(context).Execute("https://shop.example/api/api.aspx?request=imagedelete&guid="+imageUnique);
                    // The delete template takes the old identifier as its only argument.
                    sql.Execute(String.format(deletePhotoSQL, imageUnique));
                }

                // Skipped for an empty identifier, which is what lets deleteImage remove the image
                // without adding a new one.
                if (photoSQL != null && photoFile != null && !photoFile.equals("")) {
                    // The insert template takes the record id, the new identifier and the type
                    // flag, in that order.
                    String type = actionType == ActionTypes.video ? "1" : "0";
                    sql.Execute(String.format(photoSQL, id, photoFile, type));
                }
            }
            catch (Exception e) {
                isError = true;
                e.printStackTrace();
            }
            return photoFile;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissDialog();

            // Any exception in the database step means the listener is not called, though the
            // dialog is still dismissed.
            if (!isError && listener != null && result != null) {
                listener.onComplete(result);
            }
        }
    }

    /**
     * Turns a content URI into a file URI so that code reading plain paths, such as the EXIF
     * reader, can use it. On KitKat and later it copies the content into the app's files directory
     * under its display name. On older versions it looks up the file path in the media store's
     * DATA column.
     */
    private Uri getFileUriFromContentUri(Context context, Uri contentUri) {

        Cursor returnCursor = null;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            returnCursor = context.getContentResolver().query(contentUri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String name = (returnCursor.getString(nameIndex));
            String size = (Long.toString(returnCursor.getLong(sizeIndex)));
            // Only the last path segment of the display name is kept, so the copy stays inside the
            // files directory; a second pick with the same name overwrites it.
            File file = new File(context.getFilesDir(), new File(name).getName());
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(contentUri);
                FileOutputStream outputStream = new FileOutputStream(file);
                int read;
                // The buffer is the stream's available() count capped at 1 MB, for example 300000
                // bytes available gives a 300000-byte buffer.
                int maxBufferSize = 1 * 1024 * 1024;
                int bytesAvailable = inputStream.available();

                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                // available() may report 0, which would make read() never reach the end
                if (bufferSize <= 0)
                    bufferSize = 8192;

                final byte[] buffers = new byte[bufferSize];
                // Reads until end of stream, so files larger than the buffer are copied in several
                // passes.
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
                Log.e("File Size", "Size " + file.length());
                inputStream.close();
                outputStream.close();

                Log.e("File Path", "Path " + file.getPath());

                Log.e("File Size", "Size " + file.length());

            }
            catch (Exception e) {
                Log.e("Exception", e.getMessage());
            }
            // The URI is returned even if the copy failed, in which case the file may be missing
            // or partial.
            uri = Uri.fromFile(file);

        }
        else {
            // Below KitKat the media store exposes the real file path, so no copy is made.
            Cursor camCur = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};

                camCur = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index_data = camCur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                camCur.moveToFirst();

                String selectedImagePath = camCur.getString(column_index_data);

                File file = new File(selectedImagePath);
                uri = Uri.fromFile(file);

            }
            catch (Exception e) {
                // If the lookup fails, the content URI's own path is used as a file path.
                uri = Uri.fromFile(new File(contentUri.getPath()));
            }
            finally {
                if (camCur != null) {
                    camCur.close();
                }
            }
        }
        return uri;
    }

    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        // The smaller of the two ratios wins: 4000 by 3000 gives min(0.25, 0.333) = 0.25, which is
        // 1000 by 750. A 500 by 400 image gives min(2, 2.5) = 2 and is enlarged to 1000 by 800.
        float scale = Math.min(((float) maxWidth / bm.getWidth()), ((float) maxHeight / bm.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

    }

    /**
     * A dialog is built and shown only when none exists yet, so a task starting while one is
     * already up reuses it.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.AppDialogTheme);
            dialog.setTitle(context.getResources().getString(R.string.app_name));
            dialog.setContentView(R.layout.dialog_download);
            TextView title = dialog.findViewById(R.id.TitleTextView);
            title.setText("Saving...");

            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void dismissDialog() {
        // Skipped while the activity is finishing, because dismissing a dialog of a finishing
        // activity can throw.
        if (context != null && !context.isFinishing() && dialog != null)
            dialog.dismiss();
    }

}
