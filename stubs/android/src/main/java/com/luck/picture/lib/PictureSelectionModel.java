// Stand-in for com.luck.picture.lib.PictureSelectionModel (PictureSelector library): the settings
// of one pick, started with forResult (see PictureSelector for how the stand-in picks).
// theme and imageSpanCount style PictureSelector's own grid screen; the system picker the
// stand-in starts has its own look, so they are kept but change nothing there.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

public class PictureSelectionModel {

    private final Activity activity;
    private final int mimeType;
    private boolean gif = true;
    private int themeId;
    private int spanCount = 4;
    private int selectionMode = PictureConfig.SINGLE;
    private boolean camera;
    private boolean compress;
    private int minimumCompressSizeKb = 100;

    PictureSelectionModel(Activity activity, int mimeType) {
        this.activity = activity;
        this.mimeType = mimeType;
    }

    /** With false, GIF images are not offered. */
    public PictureSelectionModel isGif(boolean gif) {
        this.gif = gif;
        return this;
    }

    public PictureSelectionModel theme(int themeStyleId) {
        this.themeId = themeStyleId;
        return this;
    }

    public PictureSelectionModel imageSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    /** PictureConfig.SINGLE picks one image; any other mode allows several. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    /** Also offers taking a new photo. */
    public PictureSelectionModel isCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    /** Compresses picked images above minimumCompressSize (KB) to a JPEG copy. */
    public PictureSelectionModel compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        this.minimumCompressSizeKb = kb;
        return this;
    }

    /** Starts the pick; its answer arrives in the activity's onActivityResult with requestCode. */
    public void forResult(int requestCode) {
        PictureSelector.appContext = activity.getApplicationContext();
        PictureSelector.compress = compress;
        PictureSelector.minimumCompressSizeKb = minimumCompressSizeKb;
        PictureSelector.cameraOutput = null;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(mimeType == PictureMimeType.ofImage() ? "image/*" : "*/*");
        if (!gif) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        }
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectionMode != PictureConfig.SINGLE);
        Intent start = Intent.createChooser(pick, "选择图片");
        if (camera) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri out = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (out != null) {
                PictureSelector.cameraOutput = out;
                Intent shoot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                shoot.putExtra(MediaStore.EXTRA_OUTPUT, out);
                shoot.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                start.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{shoot});
            }
        }
        try {
            activity.startActivityForResult(start, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可用的相册", Toast.LENGTH_SHORT).show();
        }
    }
}
