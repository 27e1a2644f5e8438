/*
 * Opens a JCameraView recorder and reports back to the caller through setResult codes: 61 with a
 * photo path, 62 with a compressed video, its first-frame image and its length, and 64 on a camera
 * error. A photo is saved and returned at once; a recording first has its first frame saved, then
 * compressVideo runs SiliCompressor on a new thread and delivers the output on the main thread. A
 * spinner dialog held in pd is shown before compression and dismissed when it succeeds or fails.
 * onResume and onPause forward to the camera view, which needs them to start and release the
 * camera.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;

import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.cjt2325.cameralibrary.listener.RecordStateListener;
import com.cjt2325.cameralibrary.util.FileUtil;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ExtractVideoInfoUtil;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.SiliCompressor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 拍摄,录取视频
 */

public class VideoCameraActivity extends BaseActivity implements View.OnClickListener{
    private JCameraView mJCameraView;//录制的布局
    private ExtractVideoInfoUtil mExtractVideoInfoUtil = null;
    private ProgressDialog pd;

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, VideoCameraActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocamera);

        mJCameraView = findViewById(R.id.jcameraview);
        //设置视频保存路径
        mJCameraView.setSaveVideoPath(Environment.getExternalStorageDirectory().getPath() + File.separator + "jpzim" + File.separator + "video");

        // Clips are limited to 3000–10000 ms, matching the tip text shown below.
        mJCameraView.setMinDuration(3*1000);
        mJCameraView.setDuration(10*1000);
        // Both capture kinds are enabled; captureSuccess and recordSuccess below each handle one.
        mJCameraView.setFeatures(JCameraView.BUTTON_STATE_BOTH);
        mJCameraView.setTip("长按拍摄, 3~10秒");
        mJCameraView.setRecordShortTip("录制时间3~10秒");
        mJCameraView.setMediaQuality(1600000);
        //JCameraView监听
        mJCameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                //错误监听
                Intent intent = new Intent();
                // Code 64 carries no extras; the caller only learns the camera failed.
                setResult(64, intent);
                finish();
            }

            @Override
            public void AudioPermissionError() {
                showToast("给点录音权限可以吗?");
            }
        });
        //JCameraView监听
        mJCameraView.setJCameraLisenter(new JCameraListener() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                //获取图片bitmap
                String path = FileUtil.saveBitmap("image", bitmap);
                Intent intent = new Intent();
                intent.putExtra("path",path);
                setResult(61, intent);
                finish();
            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                //保存视频首帧
                String path = FileUtil.saveBitmap("image", firstFrame);
                LogUtils.e("CJT", "url:" + url + ", firstFrame:" +path);

                if (firstFrame != null && !firstFrame.isRecycled()) {
                    firstFrame.recycle();
                }
                //压缩视频
                compressVideo(url, path);
            }
        });
        mJCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        mJCameraView.setRightClickListener(new ClickListener() {
            @Override
            public void onClick() {
                showToast("右");
            }
        });
        mJCameraView.setRecordStateListener(new RecordStateListener() {
            @Override
            public void recordStart() {

            }

            @Override
            public void recordEnd(long time) {
                LogUtils.e("录制状态回调","录制时长："+time);
            }

            @Override
            public void recordCancel() {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this forward the camera view does not reopen its preview after the activity
        // returns.
        mJCameraView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mJCameraView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }


    /**
     * 压缩视频
     * @param srcPath 原视频路径
     * @param image 视频首帧图片路径
     */
    private void compressVideo(final String srcPath, final String image){
        // The dialog is shown before subscribing, so it is up while the background thread
        // compresses.
        showDialog("视频压缩中,请稍后");
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    File appDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "jpzim" + File.separator + "compress");
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }
                    String destDirPath = appDir.getAbsolutePath();
                    // Returns the path of the compressed file written into destDirPath; the
                    // numeric arguments go to the compressor as given.
                    String compressedFilePath = SiliCompressor.with(getApplicationContext()).compressVideo(srcPath, destDirPath,0,0,900000);
                    emitter.onNext(compressedFilePath);
                } catch (Exception e){
                    emitter.onError(e);
                }
                // After onError RxJava's emitter ignores this call, so onComplete is only
                // delivered on success.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscribe(d);
                    }

                    @Override
                    public void onNext(String outputPath) {
                        // This local variable shadows the field of the same name, which stays
                        // null.
                        ExtractVideoInfoUtil mExtractVideoInfoUtil = new ExtractVideoInfoUtil(outputPath);
                        String time = mExtractVideoInfoUtil.getVideoLength();
                        dismissDialog();
                        Intent intent = new Intent();
                        intent.putExtra("path",outputPath);//压缩后的视频
                        intent.putExtra("image",image);//图片
                        intent.putExtra("time",time);//视频的时长
                        // Code 62 returns the compressed video path, the first-frame image and the
                        // length string together.
                        setResult(62, intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the activity stays open, so the user can record again.
                        e.printStackTrace();
                        dismissDialog();
                        dismissLogdingDialog();
                        showToast("视频压缩失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any existing dialog is dismissed first so only one spinner shows; it cannot be cancelled by
     * the user, and it is not created once the activity is finishing. Exceptions from show or
     * dismiss are ignored.
     */
    private void showDialog(String title) {
        try {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            if (pd == null && !isFinishing()) {
                pd = new ProgressDialog(this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
                pd.setMessage(title);
                pd.show();
            }
        } catch (Exception e) {
        }
    }

    private void dismissDialog() {
        try {
            // Clearing pd lets the next showDialog build a fresh dialog.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
        }
    }
}
