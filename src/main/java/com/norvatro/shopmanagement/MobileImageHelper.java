/*
 * Captures, uploads, deletes, opens and shares images tied to a vehicle, line item, MPI item or
 * employee record. captureImage builds a camera intent that writes to a fixed file and keeps that
 * file's Uri. saveImage() later decodes the file, corrects its EXIF rotation, scales it and
 * JPEG-encodes it. It then looks up the shop phone, posts both in an XML body to the image server,
 * and records the returned image GUID with SQL chosen by item type. Database and network work runs
 * through completion listeners, so each step starts inside the previous step's callback, and the
 * id and itemType fields are read only when those callbacks fire.
 */
package com.norvatro.shopmanagement;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.casper.data.model.CDataRowSet;

public class MobileImageHelper {
    /**
     * Record key sent as itemid and used in the SQL statements. It is set by captureImage or the
     * three-argument saveImage and read later inside asynchronous callbacks, so changing it before
     * a save finishes changes which record the result is stored under.
     */
    private String id;
    /**
     * One of the IMAGE_TYPE_ values. It is sent as the type element and picks the SQL branch after
     * the upload returns.
     */
    private int itemType;
    /**
     * File Uri of the pending camera capture. It is null until captureImage runs, and saveImage()
     * does nothing while it is null.
     */
    private Uri imageUri;
    private Context context;
    /**
     * Receives the image GUID after a save's final SQL step, or after deleteImage's local delete;
     * it may stay null.
     */
    private OnImageSavedListener listener;

    // Image types
    public static final int IMAGE_TYPE_VEHICLE = 0;
    public static final int IMAGE_TYPE_LINEITEM = 1;
    public static final int IMAGE_TYPE_MPIITEM = 2;
    /**
     * The values are not contiguous. The save switch handles only these four, and deleteImage
     * handles only LINEITEM and MPIITEM.
     */
    public static final int IMAGE_TYPE_EMPLOYEE = 14;

    // Activity request codes
    public static final int TAKE_PICTURE = 115;

    public MobileImageHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a camera intent for the caller to start; it does not start it. The photo goes to a
     * fixed Photo.png in external storage, so each capture overwrites the last. The same Uri is
     * kept in imageUri so saveImage() can read the file once the camera returns.
     */
    public Intent captureImage(int type, String id) {
        this.id = id;
        this.itemType = type;
        this.imageUri = null;

        // Add Analytics call
        URLExecute Executer = new URLExecute(context);
        Executer.MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File namefile = new File(Environment.getExternalStorageDirectory(), "Photo.png");
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(namefile));
        imageUri = Uri.fromFile(namefile);
        return takePictureIntent;
    }

    /**
     * Saves the last captured photo by decoding the file, applying EXIF rotation, then handing the
     * bitmap to saveImage(Bitmap). If reading the orientation or rotating throws, the unrotated
     * bitmap is saved instead.
     */
    public void saveImage() {
        if (imageUri != null) {
            Bitmap mImage = BitmapFactory.decodeFile(imageUri.getPath(), new BitmapFactory.Options());
            try {
                mImage = rotateImageIfRequired(mImage, imageUri);
            } catch (Exception ignored) {
            }
            saveImage(mImage);
        }
    }

    /**
     * Sets the shared type and id, then saves; use this form when the bitmap did not come from
     * captureImage.
     */
    public void saveImage(Bitmap bitmap, int itemType, String itemID) {
        this.itemType = itemType;
        this.id = itemID;
        saveImage(bitmap);
    }

    /**
     * Shows an indeterminate progress dialog, then runs a chain: shop phone query, image upload,
     * one or two SQL statements for the item type, then the listener. The dialog is dismissed when
     * the phone lookup finds no row, the upload reply is empty, an exception is caught, or the
     * final SQL step completes.
     */
    public void saveImage(Bitmap bitmap) {
        final ProgressDialog saveDialog = new ProgressDialog(context);
        saveDialog.setIndeterminate(true);
        saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        saveDialog.setMessage("Saving. . . ");
        saveDialog.setProgressNumberFormat(null);
        saveDialog.setProgressPercentFormat(null);
        saveDialog.show();

        // Scale, Compress, Encode, and Send Image to the image server
        Bitmap scaledImage = scaleBitmap(bitmap, 1000, 1000);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bytes are quality-85 JPEG, matching the JPG imagetype in the request. Base64 DEFAULT
        // output includes line breaks, and that text goes into the image element as is.
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        final String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        SQLHelper getPhoneNumber = new SQLHelper(context);
        getPhoneNumber.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet rowSet) {
                try {
                    // With no shop phone row there is no upload; the dialog just closes.
                    if (rowSet.next()) {
                        // Non-digits are removed, so only the number's digits reach the shopphone
                        // element.
                        String shopPhone = Utilities.stripNonNumeric(rowSet.getString("phonenum"));
                        // The positional placeholders take phone, id, type number and image data
                        // in that order. id and itemType are read here, when the lookup completes,
                        // not when saveImage was called.
                        String request = String.format(
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                        "<root>" +
                                        "<shopphone>%1$s</shopphone>" +
                                        "<itemid>%2$s</itemid>" +
                                        "<type>%3$s</type>" +
                                        "<image>%4$s</image>" +
                                        "<imagetype>JPG</imagetype>" +
                                        "</root>",
                                shopPhone, id, String.valueOf(itemType), encodedImage);
                        final HttpHelper HttpPost = new HttpHelper(context);
                        HttpPost.setRequestCompleteListener(new HttpHelper.OnRequestCompleteListener() {
                            @Override
                            public void onRequestComplete(final String imageUnique) {
                                // An empty reply counts as a failed upload: the dialog closes and
                                // the listener is not called. Any other reply is used as the image
                                // GUID.
                                if (!imageUnique.equals("")) {
                                    switch (itemType) {
                                        // Employee and vehicle images run the delete statement for
                                        // the id first. The insert starts only in the delete's
                                        // completion callback, so the two never overlap and the
                                        // insert always follows the delete.
                                        case IMAGE_TYPE_EMPLOYEE: {
                                            SQLHelper deleteSQL = new SQLHelper(context);
                                            deleteSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                @Override
                                                public void onQueryComplete(CDataRowSet rowSet) {
                                                    SQLHelper insertSQL = new SQLHelper(context);
                                                    insertSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                        @Override
                                                        public void onQueryComplete(CDataRowSet rowSet) {
                                                            saveDialog.dismiss();
                                                            if (listener != null) {
                                                                listener.onImageSaved(imageUnique);
                                                            }
                                                        }
                                                    });
                                                    insertSQL.execute(String.format(
                                                            context.getResources().getString(R.string.sql_insert_employee_image),
                                                            id,
                                                            imageUnique
                                                    ), false);
                                                }
                                            });
                                            deleteSQL.execute(String.format(context.getResources().getString(R.string.sql_delete_employee_image), id), false);
                                            break;
                                        }
                                        // Line item and MPI images run only the insert, with no
                                        // delete step before it.
                                        case IMAGE_TYPE_LINEITEM: {
                                            SQLHelper insertSQL = new SQLHelper(context);
                                            insertSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                @Override
                                                public void onQueryComplete(CDataRowSet rowSet) {
                                                    saveDialog.dismiss();
                                                    if (listener != null) {
                                                        listener.onImageSaved(imageUnique);
                                                    }
                                                }
                                            });
                                            insertSQL.execute(String.format(
                                                    context.getResources().getString(R.string.sql_insert_lineitem_image),
                                                    id,
                                                    imageUnique
                                            ), false);
                                            break;
                                        }
                                        case IMAGE_TYPE_MPIITEM: {
                                            SQLHelper insertSQL = new SQLHelper(context);
                                            insertSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                @Override
                                                public void onQueryComplete(CDataRowSet rowSet) {
                                                    saveDialog.dismiss();
                                                    if (listener != null) {
                                                        listener.onImageSaved(imageUnique);
                                                    }
                                                }
                                            });
                                            insertSQL.execute(String.format(
                                                    context.getResources().getString(R.string.sql_insert_mpi_image),
                                                    id,
                                                    imageUnique
                                            ), false);
                                            break;
                                        }
                                        case IMAGE_TYPE_VEHICLE: {
                                            SQLHelper deleteSQL = new SQLHelper(context);
                                            deleteSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                @Override
                                                public void onQueryComplete(CDataRowSet rowSet) {
                                                    SQLHelper insertSQL = new SQLHelper(context);
                                                    insertSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                                        @Override
                                                        public void onQueryComplete(CDataRowSet rowSet) {
                                                            saveDialog.dismiss();
                                                            if (listener != null) {
                                                                listener.onImageSaved(imageUnique);
                                                            }
                                                        }
                                                    });
                                                    insertSQL.execute(String.format(
                                                            context.getResources().getString(R.string.sql_insert_vehicle_image),
                                                            id,
                                                            imageUnique
                                                    ), false);
                                                }
                                            });
                                            deleteSQL.execute(String.format(context.getResources().getString(R.string.sql_delete_vehicle_image), id), false);
                                            break;
                                        }
                                    }
                                } else {
                                    saveDialog.dismiss();
                                }
                            }
                        });
                        // The upload runs asynchronously, and its reply arrives in
                        // onRequestComplete above.
                        HttpPost.uploadImageAsync(
                                "https://media.example/api/api.aspx?request=imageupload", request);
                    } else {
                        saveDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    saveDialog.dismiss();
                }
            }
        });
        // Starts the chain; nothing above runs until this lookup returns.
        getPhoneNumber.fill(context.getString(R.string.sql_select_shop_phone));
    }

    /**
     * Removes an image from a line item or MPI item; for any other type both statements stay empty
     * and nothing happens. It reads the image GUID and asks the image server to delete it when the
     * GUID is non-empty. It then runs the local delete and notifies the listener with that GUID.
     */
    public void deleteImage(int type, String id) {
        String selectSQL = "";
        String deleteSQL = "";

        switch (type) {
            case IMAGE_TYPE_LINEITEM: {
                selectSQL = String.format(context.getResources().getString(R.string.sql_select_lineitem_image_guid), id);
                deleteSQL = String.format(context.getResources().getString(R.string.sql_delete_lineitem_image), id);
                break;
            }
            case IMAGE_TYPE_MPIITEM: {
                selectSQL = String.format(context.getResources().getString(R.string.sql_select_mpi_image_guid), id);
                deleteSQL = String.format(context.getResources().getString(R.string.sql_delete_mpi_image), id);
                break;
            }
        }

        if (!selectSQL.equals("")) {
            SQLHelper getImageGUID = new SQLHelper(context);
            // Copied to a final local so the anonymous callback can use it.
            final String deleteQuery = deleteSQL;
            getImageGUID.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                @Override
                public void onQueryComplete(CDataRowSet rowSet) {
                    try {
                        // With no row, neither the remote nor the local delete runs and the
                        // listener is not called.
                        if (rowSet.next()) {
                            final String imageUnique = rowSet.getString("guid");
                            if (!imageUnique.equals("")) {
                                URLExecute Executer = new URLExecute(context);
                                // The local delete below runs whatever this request returns.
                                Executer.Execute("https://media.example/api/api.aspx?request=imagedelete&guid=" + imageUnique);
                            }
                            SQLHelper deleteSQLHelper = new SQLHelper(context);
                            deleteSQLHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                @Override
                                public void onQueryComplete(CDataRowSet rowSet) {
                                    // Reuses onImageSaved to report the deletion, passing the
                                    // removed GUID.
                                    if (listener != null)
                                        listener.onImageSaved(imageUnique);
                                }
                            });
                            deleteSQLHelper.execute(deleteQuery, false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            getImageGUID.fill(selectSQL);
        }
    }

    public void setOnImageSavedListener(OnImageSavedListener listener) {
        this.listener = listener;
    }

    public void expandImage(int itemType, String imageItemID, String imageGUID, String serviceItemID) {
        Bundle data = new Bundle();
        data.putString("ImageUnique", imageGUID);
        data.putInt("ImageType", itemType);
        data.putString("ImageID", imageItemID);
        data.putString("ItemID", serviceItemID);
        Intent expandImageIntent = new Intent(context, ImageExpandActivity.class);
        expandImageIntent.putExtras(data);
        context.startActivity(expandImageIntent);
    }

    /**
     * Inserts a new MediaStore image entry, writes the bitmap into it as quality-100 JPEG, and
     * offers it through a share chooser. If writing fails, the error is ignored and the chooser
     * still opens with the entry's Uri.
     */
    public void shareImage(Bitmap bitmap) {
        // Launch a share intent so the user can share the image
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Image");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream bytesOutputStream = context.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);
            bytesOutputStream.close();
        } catch (Exception ignored) {
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    /**
     * The drawable must be a BitmapDrawable, because it is cast without a check; null does
     * nothing.
     */
    public void shareImage(Drawable drawable) {
        if (drawable != null) {
            shareImage(((BitmapDrawable) drawable).getBitmap());
        }
    }

    public interface OnImageSavedListener {
        void onImageSaved(String imageGUID);
    }

    /**
     * Reads the EXIF orientation from the file and rotates by 90, 180 or 270 degrees to match. Any
     * other value, including a missing orientation or the mirrored variants, returns the bitmap
     * unchanged. It throws IOException when the EXIF data cannot be read.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return img;
        }
    }

    /**
     * Creates a rotated copy and recycles the input, so callers must use only the returned bitmap
     * afterwards. For example, a 4000 by 3000 image rotated by 90 becomes 3000 by 4000.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Scales by the smaller of the two ratios so both sides fit within the bounds. For example,
     * 4000 by 3000 into 1000 by 1000 gives ratios 0.25 and 0.333, picks 0.25, and yields 1000 by
     * 750. Images smaller than the bounds are enlarged, since the ratio then exceeds 1.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float smallestRatio = Math.min((float) maxWidth / originalWidth, (float) maxHeight / originalHeight);

        // The source rectangle is the whole bitmap; the matrix, not these sizes, sets the output
        // size.
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(smallestRatio, smallestRatio);

        return Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
    }
}
