// Stand-in for com.vondear.rxtools.view.dialog.RxDialogChooseImage (RxTools library): a bottom
// sheet to get a picture. "拍照" makes a MediaStore entry for the photo, hands its Uri to
// doConfirm and starts the camera (request code 5001, the photo lands at that Uri);
// "从相册选择" starts the gallery picker (request code 5002, the picked Uri comes back as the
// result's data); "取消" calls doCancel.
package com.vondear.rxtools.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

public class RxDialogChooseImage extends Dialog {

    static final int REQUEST_CAMERA = 5001;
    static final int REQUEST_GALLERY = 5002;

    private final Activity activity;
    private OnInterface onInterface;

    /**
     * layoutType is never read, so the sheet is always built without a title row; in RxTools the
     * constructor uses it to choose a layout with or without a title.
     */
    public RxDialogChooseImage(Activity activity, LayoutType layoutType) {
        super(activity);
        this.activity = activity;
        ChoiceSheet.build(this, new String[]{"拍照", "从相册选择", "取消"}, new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        openCamera();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        openGallery();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (onInterface != null) onInterface.doCancel();
                    }
                }});
    }

    public void setOnInterface(OnInterface onInterface) {
        this.onInterface = onInterface;
    }

    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (onInterface != null) onInterface.doConfirm(uri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(intent, REQUEST_CAMERA, "没有可用的相机");
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(intent, REQUEST_GALLERY, "没有可用的相册");
    }

    private void start(Intent intent, int requestCode, String missing) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, missing, Toast.LENGTH_SHORT).show();
        }
    }

    /** The sheet has no title row. */
    public enum LayoutType {
        NO_TITLE
    }

    public interface OnInterface {
        void doConfirm(Uri uri);

        void doCancel();
    }
}
