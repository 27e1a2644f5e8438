/*
 * Reads a QR code either from the live camera preview or from an image picked through
 * ACTION_GET_CONTENT, and returns the decoded text with RESULT_OK. The preview surface's callbacks
 * open and release the camera. Each preview frame goes through the shared QRCodeReader, and the
 * first frame that decodes ends the activity. finishWith releases the camera before finishing, and
 * so do onPause and surfaceDestroyed.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zxing.util.Constant;

import java.io.InputStream;
import java.util.Collections;

/**
 * The QR scanner: decodes the camera's preview frames with ZXing, or a picture picked from the album,
 * and hands the text back under {@link Constant#INTENT_EXTRA_KEY_QR_SCAN} ("" when the picture holds no
 * readable code).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code that lets onActivityResult tell the album pick apart from any other result.
     */
    private static final int REQ_ALBUM = 1;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        // Zero height with weight 1 gives the preview all the height the album button leaves free.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button album = new Button(this);
        album.setText("相册");
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_ALBUM);
            }
        });
        root.addView(album);
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera; the next call then
            // throws and the catch below handles it.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // no camera here: the album still works
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The crop covers the whole frame from 0,0, and false means no horizontal flip.
        // PlanarYUVLuminanceSource takes the leading width-by-height bytes as luminance, which is
        // the Y plane of the default preview format.
        String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
        // null means this frame held no readable code; the callback simply fires again with the
        // next frame.
        if (text != null) {
            finishWith(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here and leaves the scanner open; only a result that carries a
        // content URI goes on to be decoded.
        if (requestCode != REQ_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                // getPixels fills ARGB ints row by row with a stride equal to the width, which is
                // the layout RGBLuminanceSource reads.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                text = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line finishes the activity even when opening or decoding the stream failed.
        finishWith(text == null ? "" : text);
    }

    private String decode(LuminanceSource source) {
        try {
            // TRY_HARDER makes ZXing spend more effort on each image. Not-found, checksum and
            // format failures are all ReaderExceptions, so each kind of failed decode comes back
            // as null.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void finishWith(String text) {
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra(Constant.INTENT_EXTRA_KEY_QR_SCAN, text));
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback before release keeps onPreviewFrame from running against a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }
}
