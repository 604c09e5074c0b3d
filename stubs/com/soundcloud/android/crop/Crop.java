/*
 * Stand-in for the image crop library com.soundcloud.android.crop, written for this app from its
 * caller VideoMp3ConvertActivity: pick an image, crop it to a centred square in CropImageActivity
 * (request code 6709) and read the output back.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Builds the crop request: Crop.of(source, output).asSquare().start(activity). */
public class Crop {
    /** Request code of the crop activity. */
    public static final int REQUEST_CROP = 6709;
    /** Request code of pickImage. */
    public static final int REQUEST_PICK = 6708;
    /** Boolean extra: crop to a centred square. */
    static final String EXTRA_SQUARE = "square";

    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri output) {
        cropIntent.setData(source);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    public static Crop of(Uri source, Uri output) {
        return new Crop(source, output);
    }

    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    /** Starts CropImageActivity for result with REQUEST_CROP. */
    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /** The output Uri carried by the crop result. */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** Asks another app for an image (ACTION_GET_CONTENT), for result with REQUEST_PICK. */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    /** The file behind a file:// Uri, or the _data path of a content Uri; null otherwise. */
    public static File getFromMediaUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File file = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    file = new File(cursor.getString(0));
                }
                cursor.close();
            }
        }
        return file;
    }
}
