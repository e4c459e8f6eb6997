/*
 * Manages the contact photo while a contact is edited. A dialog choice opens either an image
 * picker or the camera, the chosen or captured image is sent to a crop activity, and the cropped
 * file is decoded into the current photo bitmap. Every result comes back through onActivityResult
 * and is told apart by its request code; the camera and crop steps both use the temporary picture
 * URI, which is deleted once read. Photos larger than the small size are also kept per raw contact
 * id under the id chosen by setTargetRawContactId, and the host learns of photo changes through
 * ExtensionUpdateHandler. onSaveInstanceState and onRestoreInstanceState carry this state across
 * activity recreation.
 */
package com.sonyericsson.android.socialphonebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.Constants;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for edit contact extension.
 */
public class EditContactExtension {

    /**
     * Handler for update ui.
     */
    public interface ExtensionUpdateHandler {
        /**
         * Whether the photo was changed.
         * @return true if the photo was changed.
         */
        public boolean isPhotoChanged();
        /**
         * On Extension updated.
         * @param aEnebleSave Change true/false of save button on menu.
         */
        public void onExtensionChanged(final boolean aEnebleSave);
        /**
         * On Extension phot updated.
         * @param aEnebleSave Change true/false of save button on menu.
         */
        public void onExtensionPhotoChanged(final boolean aEnebleSave);
    }

    /**
     * Handler for group updates.
     */
    public interface GroupUpdateHandler {
        /**
         * On group changed.
         */
        public void onGroupChanged();
    }

    /**
     * Request code for launching the camera app.
     */
    static final int LAUNCH_CAMERA_APP = 3027;

    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState; both sides must use
     * the same key for each value.
     */
    private static final String RAW_CNT_IDS_KEY = "raw_cnt_ids";
    private static final String CURRENT_RAW_CONTACT_ID_KEY = "cur_raw_contact_id_key";
    private static final String TS_PHOTOS_KEY_KEY = "tsphotos_key";
    private static final String TS_PHOTOS_VAL_KEY = "tsphotos_val";
    private static final String TAG = "EditContactExtension";
    private static final String PHOTO_KEY = "photo";

    /**
     * Compared in onClickPhotoDialog against the index the user selected: 0 starts the image
     * picker and 1 starts the camera.
     */
    private static final int ADD_IMG_ITEM_CAMERA_ROLL = 0;  //!< Add photo from Gallery menu item id.
    private static final int ADD_IMG_ITEM_CAMERA = 1;       //!< add photo from his camera.

    /**
     * With LAUNCH_CAMERA_APP, these request codes tell onActivityResult which activity has
     * returned.
     */
    private static final int PHOTO_PICK_FROM_GALLERY = 3025;
    private static final int IMAGE_CROP = 3028;
    /**
     * Used only to post the crop launch 100 ms after a camera result.
     */
    private Handler mHandler = null;

    private Activity mActivity;
    private ExtensionUpdateHandler mUpdateHandler;
    /**
     * The photo returned by getPhoto. setPhoto replaces it, and removePhoto or a failed crop
     * decode sets it to null.
     */
    private Bitmap mCurrentPhoto = null;
    /**
     * Photos larger than the small photo size, keyed by raw contact id. Any negative target is
     * stored under -1.
     */
    private HashMap<Long, Bitmap> mTsPhotos = new HashMap<Long, Bitmap>();
    /**
     * Filled by init or by a restore, and written out by onSaveInstanceState.
     */
    private ArrayList<Long> mRawContactIds = new ArrayList<Long>();
    /**
     * Key used by setPhoto for mTsPhotos. It is -1 for a negative target and is 0 until set or
     * restored.
     */
    private long mCurrentRawContactId;
    /**
     * Kept in a field because the delayed crop runnable reads it when it runs, not when it is
     * posted.
     */
    private Uri mPickedUri = null; // picked image to be cropped

    /**
     * Constructor.
     * @param aActvitity   Calling activity.
     * @param aHandler Update handler.
     * @param handler Handler for this.
     */
    public EditContactExtension(final Activity aActvitity, final ExtensionUpdateHandler aHandler, final Handler handler) {
        // Only stores its arguments; no intent or query is started here.
        mActivity = aActvitity;
        mUpdateHandler = aHandler;
        mHandler = handler;
    }

    /**
     * Init contact edit mode.
     * @param rawContactIdList RawContactIds List.
     */
    public void init(final List<Long> rawContactIdList) {
        // Replaces the list rather than appending. A null list leaves it empty and negative ids
        // are dropped, so [3, -1, 7] becomes [3, 7]. Elements are unboxed for the comparison, so
        // they must not be null.
        mRawContactIds.clear();
        if (rawContactIdList != null) {
            for (Long rawContactId : rawContactIdList) {
                if (rawContactId >= 0) {
                    mRawContactIds.add(rawContactId);
                }
            }
        }
    }

    /**
     * Get from Resources.
     * @return photo menu resources id.
     */
    public final String[] getPhotoDialogMenuResource() {
        // The array is read again from resources on each call.
        return mActivity.getResources().getStringArray(R.array.spb_arrays_edit_option_list_add_image_txt);
    }

    /**
     * Target Raw contact id.
     * @param aRawId Target Raw contact id.
     */
    public void setTargetRawContactId(final long aRawId) {
        // Every negative id becomes -1, the same key removePhoto uses for negative ids, so both
        // methods reach the same map entry.
        if (aRawId < 0) {
            mCurrentRawContactId = -1;
        } else {
            mCurrentRawContactId = aRawId;
        }
        SpbLog.d(TAG, "setTargetRawContactId " + mCurrentRawContactId);
    }

    /**
     * click list of imege dialog.
     * @param aItem number of selection.
     */
    public void onClickPhotoDialog(final int aItem) {
        // Any index other than the two menu constants is ignored.
        switch (aItem) {
            case ADD_IMG_ITEM_CAMERA_ROLL:
                sendIntentForPickPhoto();
                break;
            case ADD_IMG_ITEM_CAMERA:
                sendIntentForCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Get real path in MediaStore from contentUri.
     * @param contentUri uri from ContentProvider.
     * @return Real path.
     */
    private String getRealPathInMediaStore(Uri contentUri) {
        // Returns the DATA column of the first row, or null when the query gives no cursor or no
        // rows; the cursor is closed in every case.
        String realPath = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                realPath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return realPath;
    }

    /**
     * Converts the exif orientation into the rotation value.
     * @param exifOrientation The exif orientation value.
     * @return Rotation value translated from Exif orientation.
     */
    private static int getRotationFromExifOrientation(final int exifOrientation) {
        // Only the four plain rotations map to degrees, so ORIENTATION_ROTATE_90 gives 90.
        // Flipped, transposed and unknown values give 0.
        int rotation = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }
    /**
     * Copy file for extra output.
     * @param aInputUri  Input Uri.
     * @param aOutputUri OutputUri.
     * @return result of copy.
     */
    private boolean copyFileToOutputUri(final Uri aInputUri, final Uri aOutputUri) {
        // Copies in 4096-byte chunks until read returns -1 or 0. Any caught exception makes the
        // result false, and both streams are still closed in the finally block.
        InputStream is = null;
        OutputStream os = null;
        boolean result = true;
        byte[] tmp = new byte[4096];

        try {
            is = mActivity.getContentResolver().openInputStream(aInputUri);
            os = mActivity.getContentResolver().openOutputStream(aOutputUri);

            while (true) {
                int cnt = is.read(tmp);
                if (cnt <= 0) {
                    break;
                }
                os.write(tmp, 0, cnt);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            SpbLog.e(TAG, "image not found", fileNotFoundException);
            result = false;
        } catch (IOException ioe) {
            SpbLog.e(TAG, "File IO error", ioe);
            result = false;
        } catch (SecurityException se) {
            SpbLog.e(TAG, "Security error", se);
            result = false;
        } finally {
            // We should close stream
            if (os != null) {
                // Flushing before close pushes any buffered bytes to the target. A failure here is
                // only logged and does not change the returned result.
                try {
                    os.flush();
                    os.close();
                } catch (IOException ioe) {
                    SpbLog.e(TAG, "Output stream IOError", ioe);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    SpbLog.e(TAG, "Input stream IOError", ioe);
                }
            }
        }
        return result;

    }

    /**
     * Remove photo set.
     * @param aRawContactId target RawContactId.
     */
    public final void removePhoto(final long aRawContactId) {
        // A negative id removes the -1 entry, matching how setTargetRawContactId stores negative
        // targets. The current photo is cleared and the host is told even if no entry existed.
        if (aRawContactId >= 0) {
            mTsPhotos.remove(aRawContactId);
        } else {
            mTsPhotos.remove(-1L);
        }
        mCurrentPhoto = null;
        mUpdateHandler.onExtensionPhotoChanged(true);
    }
    /**
     * onActivityResult.
     * @param aRequest request code.
     * @param aResult  result code.
     * @param aData    data.
     */
    public final void onActivityResult(final int aRequest, final int aResult, final Intent aData) {
        SpbLog.d(TAG, "onActivityResult req:" + aRequest + " res:" + aResult);
        // Cancelled or failed results are ignored. SpbLog.end runs on both exit paths.
        if (aResult != Activity.RESULT_OK) {
            SpbLog.end(TAG);
            return;
        }
        switch (aRequest) {
            // A non-empty URI from the picker goes straight to cropping, with no copy and no
            // MediaStore insert.
            case PHOTO_PICK_FROM_GALLERY:
                if (aData != null) {
                    final Uri pickedUri = aData.getData();
                    if (pickedUri != null && !Uri.EMPTY.equals(pickedUri)) {
                        sendIntentForCropping(pickedUri);
                    }
                }
                break;
            case LAUNCH_CAMERA_APP:
                Uri uri = null;
                mPickedUri = null;
                // A data URI other than the temporary one is cropped directly, so the copy and
                // MediaStore insert below are skipped.
                if (aData != null && aData.getData() != null
                        && !Constants.TEMP_PICTURE_URI.equals(aData.getData())) {
                    /* Image returned in the result data */
                    mPickedUri = aData.getData();
                } else {
                    /* Image written to the temporary file */
                    mPickedUri = Constants.TEMP_PICTURE_URI;
                    // Reached when the camera returned no data URI, or the temporary URI, and wrote
                    // the shot to the temporary file given as EXTRA_OUTPUT. The EXIF orientation
                    // is read from that path here, so this must stay ahead of the delete below.
                    final String selectedImagePath = mPickedUri.getPath();
                    File mediaStorageDir = null;
                    // The shot is copied to a new file named from the current milliseconds under
                    // DCIM/Camera on external storage, such as DCIM/Camera/12345.jpg. The result
                    // of mkdirs is not checked.
                    mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/DCIM/Camera");
                    mediaStorageDir.mkdirs();

                    final String path = mediaStorageDir.getAbsolutePath() + File.separator
                            + String.valueOf(System.currentTimeMillis()) + ".jpg";

                    final Uri extraOut = Uri.fromFile(new File(path));
                    // A failed copy is only logged; the MediaStore row is still inserted pointing
                    // at the new path.
                    if (!copyFileToOutputUri(mPickedUri, extraOut)) {
                        SpbLog.e(TAG, "copyContentToExtraOutputUri failed.");
                    }
                    uri = null;
                    int rotate = 0;

                    try {
                        // If the EXIF data cannot be read, rotate stays 0.
                        final ExifInterface exif = new ExifInterface(selectedImagePath);
                        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        rotate = getRotationFromExifOrientation(orientation);
                    } catch (IOException e) {
                        SpbLog.e(TAG, "creating ExifInterface failed.", e);
                    }

                    // Size and modification time come from the temporary file, but DATA points at
                    // the copy. DATE_MODIFIED is in seconds, so a lastModified of 12345 ms is
                    // stored as 12.
                    final ContentValues values = new ContentValues(15);
                    final File photo = new File(selectedImagePath);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.ORIENTATION, rotate);
                    values.put(MediaStore.Images.Media.SIZE, Long.valueOf(photo.length()).toString());
                    values.put(MediaStore.Images.Media.DATE_MODIFIED, photo.lastModified() / 1000L);
                    values.put(MediaStore.Images.Media.DATA, path);
                    uri = null;
                    try {
                        // The new MediaStore URI becomes the crop source. SQLiteFullException is
                        // rethrown and leaves onActivityResult; other exceptions are logged and
                        // leave uri null, so no crop starts.
                        uri = mActivity.getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        new Intent(null, uri);
                    } catch (SQLiteFullException e) {
                        throw e;
                    } catch (Exception e) {
                        SpbLog.e(TAG, "getContentResolver().insert: failed.", e);
                    }
                    mPickedUri = uri;
                }
                File file = null;
                // The temporary file is deleted on both camera paths. On the temporary-file path
                // its content has already been copied to the DCIM file.
                file = new File(Constants.TEMP_PICTURE_URI.getPath());
                file.delete();
                // Cropping starts 100 ms later through the handler. The runnable reads mPickedUri
                // at run time, so a later assignment before then changes what gets cropped.
                if (mPickedUri != null && !Uri.EMPTY.equals(mPickedUri)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendIntentForCropping(mPickedUri);
                        }
                    }, 100L);
                }
                break;
            case IMAGE_CROP:
                if (aData != null) {
                    // sendIntentForCropping set the temporary URI as the crop output, so the
                    // result is read from that path and not from aData.
                    final String des = Constants.TEMP_PICTURE_URI.getPath();

                    // decodeFile returns null if the file is missing or cannot be decoded;
                    // setPhoto(null) then clears the current photo.
                    final Bitmap bitmap = BitmapFactory.decodeFile(des);
                    try {
                        // The file is deleted once decoded so the next camera or crop run starts
                        // without it.
                        new File(des).delete();
                    } catch (NullPointerException npe) {
                        SpbLog.d(TAG, "Failed to create file " + npe);
                    } catch (SecurityException se) {
                        SpbLog.d(TAG, "This file does not allow deletion " + se);
                    }

                    setPhoto(bitmap);
                }
                break;
            default:
                // Do nothing
                break;
        }
        SpbLog.end(TAG);
    }

    /**
     * Get photo bitmap.
     * @return {@link Bitmap}.
     */
    public final Bitmap getPhoto() {
        return mCurrentPhoto;
    }

    /**
     * On save instance.
     * @param aOutState Output bundle.
     */
    public final void onSaveInstanceState(final Bundle aOutState) {
        // A Bundle cannot hold the map, so it is stored as two parallel arrays where keys[i]
        // belongs to vals[i]. Map iteration order does not matter as long as both arrays are
        // filled in the same loop.
        aOutState.putParcelable(PHOTO_KEY, mCurrentPhoto);
        Set<Map.Entry<Long, Bitmap>> entrySet = mTsPhotos.entrySet();
        final int size = entrySet.size();
        long[] tsPhotosKeys = new long[size];
        Bitmap[] tsPhotosVals = new Bitmap[size];
        int keyValCounter = 0;
        for (Map.Entry<Long, Bitmap> e : entrySet) {
            tsPhotosKeys[keyValCounter] = e.getKey();
            tsPhotosVals[keyValCounter] = e.getValue();
            keyValCounter++;
        }
        aOutState.putLongArray(TS_PHOTOS_KEY_KEY, tsPhotosKeys);
        aOutState.putParcelableArray(TS_PHOTOS_VAL_KEY, tsPhotosVals);

        // The boxed ids are copied into a primitive array for putLongArray.
        final int rcidsize = mRawContactIds.size();
        long[] rawContactIds = new long[rcidsize];
        for (int i = 0; i < rcidsize; i++) {
            rawContactIds[i] = mRawContactIds.get(i);
        }
        aOutState.putLongArray(RAW_CNT_IDS_KEY, rawContactIds);

        aOutState.putLong(CURRENT_RAW_CONTACT_ID_KEY, mCurrentRawContactId);
    }

    /**
     * On restore instance.
     * @param aInState Input bundle.
     */
    public final void onRestoreInstanceState(final Bundle aInState) {
        // Rebuilds the map by index from the parallel arrays. If either array is missing, the map
        // stays empty.
        mCurrentPhoto = aInState.getParcelable(PHOTO_KEY);
        long[] tsPhotosKeys = aInState.getLongArray(TS_PHOTOS_KEY_KEY);
        Parcelable[] tsPhotosVals = aInState.getParcelableArray(TS_PHOTOS_VAL_KEY);

        mTsPhotos.clear();
        if (tsPhotosKeys != null && tsPhotosVals != null) {
            final int keySize = tsPhotosKeys.length;
            for (int i = 0; i < keySize; i++) {
                // The value array is read at each key index, so it must be at least as long as the
                // key array.
                mTsPhotos.put(tsPhotosKeys[i], (Bitmap)tsPhotosVals[i]);
            }
        }

        mRawContactIds.clear();
        final long[] rawContactIds = aInState.getLongArray(RAW_CNT_IDS_KEY);
        if (rawContactIds != null) {
            final int rcidSize = rawContactIds.length;
            for (int i = 0; i < rcidSize; i++) {
                mRawContactIds.add(rawContactIds[i]);
            }
        }

        // Gives 0 if the key is absent, the same value an unset field holds.
        mCurrentRawContactId = aInState.getLong(CURRENT_RAW_CONTACT_ID_KEY);

    }

    /**
     * onExtensionChanged.
     * @param aEnebleSave Change true/false of save button on menu.
     */
    public void onExtensionChanged(boolean aEnebleSave) {
        // Do nothing.
        // Only process of inherited class.
    }

    /**
     * onExtensionPhotoChanged.
     * @param aEnebleSave Change true/false of save button on menu.
     */
    public void onExtensionPhotoChanged(boolean aEnebleSave) {
        // Do nothing.
        // Only process of inherited class.
    }

    /**
     * Set photo bitmap.
     * @param aPhoto {@link Bitmap}
     */
    public void setPhoto(final Bitmap aPhoto) {
        // A change is detected by reference only, so passing the same bitmap again still updates
        // the map but does not notify the host.
        boolean needUpdate = false;
        if (mCurrentPhoto != aPhoto) {
            needUpdate = true;
            mCurrentPhoto = aPhoto;
        }

        if (aPhoto != null) {
            SpbLog.d(TAG, "setPhoto rcid:" + mCurrentRawContactId + " W" + aPhoto.getWidth() + " H" + aPhoto.getHeight());
            final Configuration conf = Configuration.getInstance(mActivity);

            // Photos that fit within the small width and height are removed from mTsPhotos, and
            // any larger photo is stored under the current id. With a 96x96 small size, a 96x96
            // photo is removed and a 97x96 photo is stored.
            if (aPhoto.getWidth() <= conf.getSmallPhotoWidth() && aPhoto.getHeight() <= conf.getSmallPhotoHeight()) {
                mTsPhotos.remove(mCurrentRawContactId);
            } else {
                mTsPhotos.put(mCurrentRawContactId, aPhoto);
            }
        }

        if (needUpdate) {
            // The true argument asks the host to enable the save menu item.
            mUpdateHandler.onExtensionPhotoChanged(true);
        }
    }

    /**
     * Send intent for pick image.
     */
    private void sendIntentForPickPhoto() {
        // Requests any image type. If no activity can handle it, the failure is only logged and no
        // result will arrive.
        final Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        try {
            mActivity.startActivityForResult(photoPickerIntent, PHOTO_PICK_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            SpbLog.e(TAG, "Failed to launch Mediascape " + e.toString());
        }
    }

    /**
     * Send intent for camera.
     */
    private void sendIntentForCamera() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera writes its shot to the temporary URI, which the LAUNCH_CAMERA_APP branch
            // reads when no other data URI is returned.
            final Bundle extra = new Bundle();
            extra.putParcelable(MediaStore.EXTRA_OUTPUT, Constants.TEMP_PICTURE_URI);
            cameraIntent.putExtra("addToMediaStore", true);
            cameraIntent.putExtras(extra);
            mActivity.startActivityForResult(cameraIntent, LAUNCH_CAMERA_APP);
        } catch (ActivityNotFoundException e) {
            SpbLog.e(TAG, "Failed to launch Camera " + e.toString());
        }

    }

    /**
     * Send intent for cropping.
     * @param aUri target uri.
     */
    private void sendIntentForCropping(final Uri aUri) {
        // The aspect ratio and output size both equal the configured large photo dimensions, so
        // the crop result has exactly that size.
        final Intent cropIntent = new Intent("com.android.camera.action.CROP", aUri);
        cropIntent.setDataAndType(aUri, "image/jpeg");

        final Configuration conf = Configuration.getInstance(mActivity);

        final int picWidth = conf.getLargePhotoWidth();
        final int picHeight = conf.getLargePhotoHeight();

        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", picWidth);
        cropIntent.putExtra("aspectY", picHeight);
        cropIntent.putExtra("outputX", picWidth);
        cropIntent.putExtra("outputY", picHeight);
        cropIntent.putExtra("stretchOnScale", false);
        // The crop output goes to the temporary picture path, which the IMAGE_CROP branch decodes
        // and then deletes.
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(Constants.TEMP_PICTURE_URI.toString()));

        try {
            SpbLog.d(TAG, "startActivity: " + cropIntent);
            mActivity.startActivityForResult(cropIntent, IMAGE_CROP);
        } catch (ActivityNotFoundException e) {
            SpbLog.e(TAG, "failed to launch camera crop " + e);
            // With no crop handler, an error dialog is shown and the current photo stays
            // unchanged.
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(
                    R.string.errorDialogTitle).setMessage(R.string.photoPickerNotFoundText).
                    setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Gives subclasses the normalized target id set by setTargetRawContactId or by a restore.
     */
    protected long getCurrentRawContactId() {
        return mCurrentRawContactId;
    }
}
