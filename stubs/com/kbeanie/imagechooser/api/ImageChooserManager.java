// Stand-in for the image chooser library's manager, for running the app here; not the real library.
// Request code 291 picks a picture from the library, 294 captures one with the camera; submit()
// copies the chosen or captured picture into the app's files folder and makes a thumbnail beside it.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int CAPTURE_PICTURE = 294;
    private static final int THUMBNAIL_SIZE = 1024;

    private final Activity mActivity;
    private final int mType;
    private ImageChooserListener mListener;
    private Uri mCaptureUri;

    public ImageChooserManager(Activity activity, int type) {
        mActivity = activity;
        mType = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    public void choose() {
        Intent intent;
        if (mType == CAPTURE_PICTURE) {
            // The camera writes the photo into a new entry of the media store.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
            mCaptureUri = mActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        mActivity.startActivityForResult(intent, mType);
    }

    public void submit(int requestCode, Intent data) {
        // Unlike the library, which processes the picture on a worker thread, this copies and
        // scales it on the caller's thread before calling the listener.
        try {
            Uri uri = requestCode == CAPTURE_PICTURE ? mCaptureUri : data.getData();
            File original = new File(mActivity.getFilesDir(), "image_" + System.currentTimeMillis() + ".jpg");
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(original);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            mListener.onImageChosen(new ChosenImage(makeThumbnail(original)));
        } catch (IOException e) {
            mListener.onError(e.toString());
        }
    }

    // Scales the image down by powers of two until its longer side fits THUMBNAIL_SIZE.
    private String makeThumbnail(File original) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + original);
        }
        File thumbnail = new File(mActivity.getFilesDir(), "thumb_" + original.getName());
        OutputStream out = new FileOutputStream(thumbnail);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return thumbnail.getAbsolutePath();
    }
}
