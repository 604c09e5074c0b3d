/*
 * Stand-in for the crop screen of com.soundcloud.android.crop, written for this app from its
 * caller (Crop.start from VideoMp3ConvertActivity). No crop UI: it cuts the centred square of the
 * source image, writes it as JPEG to the output Uri and finishes.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

/** Source image in the intent data, output Uri in MediaStore.EXTRA_OUTPUT. */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            InputStream in = getContentResolver().openInputStream(intent.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (intent.getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                        (bitmap.getHeight() - side) / 2, side, side);
            }
            OutputStream out = getContentResolver().openOutputStream(output, "wt");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            // unreadable source (no bitmap) or unwritable output
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
