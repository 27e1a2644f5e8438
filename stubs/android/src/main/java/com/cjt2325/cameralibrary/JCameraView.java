// Stand-in for com.cjt2325.cameralibrary.JCameraView (CameraView library): a camera screen in
// one view, built in code: the preview, a tip line, a shutter (tap: photo; hold: video, between
// the minimum and maximum duration), and a left and a right button. It drives the device camera
// through android.hardware.Camera and MediaRecorder; where no camera can be opened, shooting
// reports ErrorListener.onError().
package com.cjt2325.cameralibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.cjt2325.cameralibrary.listener.RecordStateListener;

import java.io.File;

@SuppressWarnings("deprecation")
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private static final int CAPTURE = 1;
    private static final int RECORD = 2;
    /** Tap for a photo and hold for a video. */
    public static final int BUTTON_STATE_BOTH = CAPTURE | RECORD;

    private final SurfaceView preview;
    private final TextView tipView;
    private final TextView shutter;
    private int features = BUTTON_STATE_BOTH;
    private String saveVideoPath;
    private int minDuration = 1500;
    private int duration = 10000;
    private String tip = "";
    private String recordShortTip = "";
    private int mediaQuality = 1600000;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;
    private RecordStateListener recordStateListener;

    private Camera camera;
    private boolean surfaceReady;
    private MediaRecorder recorder;
    private File videoFile;
    private long recordStart;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        LayoutParams tipLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tipLp.bottomMargin = (int) (130 * dp);
        addView(tipView, tipLp);

        shutter = new TextView(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.WHITE);
        ring.setStroke((int) (6 * dp), Color.LTGRAY);
        shutter.setBackground(ring);
        LayoutParams shutterLp = new LayoutParams((int) (72 * dp), (int) (72 * dp),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        shutterLp.bottomMargin = (int) (40 * dp);
        addView(shutter, shutterLp);
        shutter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo goes straight to captureSuccess in this stub, while the library first
                // shows it with confirm and cancel buttons and reports it only on confirm.
                if ((features & CAPTURE) != 0 && recorder == null) takePicture();
            }
        });
        shutter.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ((features & RECORD) == 0) return false;
                startRecording();
                return true;
            }
        });
        shutter.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int a = event.getActionMasked();
                if ((a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) && recorder != null) {
                    stopRecording();
                    return true;
                }
                return false;
            }
        });

        addView(sideButton(context, "返回", Gravity.START, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) leftClickListener.onClick();
            }
        }));
        addView(sideButton(context, "更多", Gravity.END, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) rightClickListener.onClick();
            }
        }));
    }

    private TextView sideButton(Context context, String text, int side, OnClickListener click) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView b = new TextView(context);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
        b.setOnClickListener(click);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | side);
        lp.bottomMargin = (int) (52 * dp);
        lp.leftMargin = lp.rightMargin = (int) (40 * dp);
        b.setLayoutParams(lp);
        return b;
    }

    public void setSaveVideoPath(String path) {
        this.saveVideoPath = path;
    }

    /** Videos shorter than this (ms) are dropped and recordShortTip is shown. */
    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
    }

    /** Recording stops by itself after this long (ms). */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public void setTip(String tip) {
        this.tip = tip;
        tipView.setText(tip);
    }

    public void setRecordShortTip(String recordShortTip) {
        this.recordShortTip = recordShortTip;
    }

    /** Video bit rate in bits per second. */
    public void setMediaQuality(int bitRate) {
        this.mediaQuality = bitRate;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener clickListener) {
        this.leftClickListener = clickListener;
    }

    public void setRightClickListener(ClickListener clickListener) {
        this.rightClickListener = clickListener;
    }

    public void setRecordStateListener(RecordStateListener recordStateListener) {
        this.recordStateListener = recordStateListener;
    }

    /** Opens the camera (when there is one) and starts the preview. */
    public void onResume() {
        openCamera();
    }

    /** Ends a recording under way and lets go of the camera. */
    public void onPause() {
        if (recorder != null) stopRecording();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private boolean openCamera() {
        if (camera != null) return true;
        try {
            if (Camera.getNumberOfCameras() == 0) return false;
            // This stub only ever opens camera 0 and offers no way to switch, while the library
            // has a button that switches between the back and front cameras.
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            camera = null;
            return false;
        }
        if (camera == null) return false;
        startPreview();
        return true;
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            fail();
        }
    }

    private void fail() {
        if (errorListener != null) errorListener.onError();
    }

    private void takePicture() {
        if (!openCamera()) {
            fail();
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        fail();
                    } else if (jCameraListener != null) {
                        jCameraListener.captureSuccess(bitmap);
                    }
                }
            });
        } catch (RuntimeException e) {
            fail();
        }
    }

    private void startRecording() {
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (errorListener != null) errorListener.AudioPermissionError();
            return;
        }
        if (!openCamera()) {
            fail();
            return;
        }
        File dir = new File(saveVideoPath != null ? saveVideoPath
                : getContext().getExternalFilesDir(null) + File.separator + "video");
        if (!dir.exists() && !dir.mkdirs()) {
            fail();
            return;
        }
        videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncodingBitRate(mediaQuality);
            recorder.setMaxDuration(duration);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recorder != null) {
                        stopRecording();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            releaseRecorder();
            fail();
            return;
        }
        recordStart = SystemClock.uptimeMillis();
        tipView.setText("");
        if (recordStateListener != null) recordStateListener.recordStart();
    }

    private void stopRecording() {
        long time = SystemClock.uptimeMillis() - recordStart;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false; // stopped before any frame was written
        }
        releaseRecorder();
        if (recordStateListener != null) recordStateListener.recordEnd(time);
        if (!ok || time < minDuration) {
            if (videoFile != null) videoFile.delete();
            tipView.setText(recordShortTip);
            if (recordStateListener != null) recordStateListener.recordCancel();
            return;
        }
        tipView.setText(tip);
        Bitmap firstFrame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            firstFrame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            firstFrame = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
        // recordSuccess comes as soon as recording stops in this stub, while the library first
        // plays the clip back and reports it only when the user confirms.
        if (jCameraListener != null) jCameraListener.recordSuccess(videoFile.getAbsolutePath(), firstFrame);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
                // the camera was not unlocked
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }
}
