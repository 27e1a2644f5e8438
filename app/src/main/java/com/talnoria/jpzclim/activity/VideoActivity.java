/*
 * Plays a local video passed in through launch extras in a Jzvd player, with an optional
 * thumbnail, and on "保存" copies that file into a public folder on external storage, then asks the
 * media scanner to index it. launch packs three strings that onCreate reads back, and only
 * localPath decides whether the player is set up. Saving runs on MyAsyncTask: a handler message
 * shows the loading dialog before the background copy, and the post-execute step clears pending
 * messages and posts the dismiss 100 ms later, then toasts and scans. A separate thumbnail helper
 * caches downloads as localThumb + ".jpeg" and puts the decoded bitmap in EaseImageCache.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.model.EaseImageCache;
import com.hyphenate.util.ImageUtils;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.utils.UuidUtil;
import com.talnoria.jpzclim.view.CustomJzvd.MyJzvdStd;
import com.talnoria.jpzclim.view.TitleBar;
import com.xheng.MyAsyncTask;
import com.xheng.asynctask.IDoInBackground;
import com.xheng.asynctask.IIsViewActive;
import com.xheng.asynctask.IPostExecute;
import com.xheng.asynctask.IProgressUpdate;
import com.xheng.asynctask.IPublishProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 视频
 */

public class VideoActivity extends BaseActivity implements View.OnClickListener{
    private String localPath, localThumb;//视频的本地路径,图片本地路径
    private TitleBar titleBar;
    private MyJzvdStd myJzvdStd;//视频显示的播发器
    private String httpimg="";
    private boolean interceptFlag = false;

    /**
     * 视频启动
     */
    public static void launch(Context context, String localPath, String localThumb,String httpimg) {
        // Extra keys must match the names onCreate reads; any of the three values may be null.
        Intent intent = new Intent();
        intent.setClass(context, VideoActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("localThumb", localThumb);
        intent.putExtra("httpimg", httpimg);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra comes back as null, which TextUtils.isEmpty treats as empty, so the
        // player block below is skipped.
        localPath = getIntent().getStringExtra("localPath");
        localThumb = getIntent().getStringExtra("localThumb");
        httpimg = getIntent().getStringExtra("httpimg");

        setContentView(R.layout.activity_video);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("视频");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("保存");
        titleBar.getRightLayout().setOnClickListener(this);

        if(!TextUtils.isEmpty(localPath)){
            // The player is only looked up inside this branch, so with no path myJzvdStd stays
            // null and nothing is played.
            myJzvdStd = findViewById(R.id.jz_video);
            myJzvdStd.setUp(localPath, "");
            if(!TextUtils.isEmpty(localThumb)){
                //加载图片显示
                Glide.with(this).load(localThumb).into(myJzvdStd.thumbImageView);
            }
        }

    }

    /**
     * 下载视频的封面,显示到界面上
     * @param thumbnailUrl 下载封面的地址
     * @param localThumb 封面的本地地址
     * @param iv 显示的控件
     */
    private void downOssVideo(final String thumbnailUrl, final String localThumb, final ImageView iv){
        // The background step returns the cached thumbnail if present, else downloads it;
        // onPostExecute runs the UI update.
        MyAsyncTask.newBuilder().setDoInBackground(new IDoInBackground<Void, Integer, Bitmap>() {
            @Override
            public Bitmap doInBackground(IPublishProgress<Integer> publishProgress, Void... voids) {
                Bitmap result=null;
                try {
                    /*下载图片*/
                    String dir = localThumb.substring(0, localThumb.lastIndexOf("/"));
                    File dirfile = new File(dir);
                    if (!dirfile.exists()) {  //如果不存在
                        dirfile.mkdirs(); //创建目录
                    }
                    // The download is written to localThumb itself and only renamed to localThumb
                    // + ".jpeg" when it finishes, so a partial file never sits under the cached
                    // name, e.g. "/x/t" is written, then renamed to "/x/t.jpeg".
                    String newimg = localThumb + ".jpeg";
                    File imgFile = new File(newimg);
                    if (imgFile.exists()) {//存在图片
                        result = ImageUtils.decodeScaleImage(newimg,300, 300);
                    } else {//不存在图片
                        File tmpFile = new File(localThumb);
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        URL url = new URL(thumbnailUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            InputStream is = conn.getInputStream();
                            int length = conn.getContentLength();
                            int count = 0;
                            byte[] buf = new byte[1024];
                            int numread;
                            do {
                                numread = is.read(buf);
                                count += numread;
                                // Percent is bytes read over content length, e.g. 512 of 2048
                                // bytes gives 25; the registered onProgressUpdate is empty, so
                                // these values are not shown.
                                publishProgress.showProgress((int) (((float) count / length) * 100)); //更新进度
                                // read returns -1 at end of stream, which ends the loop before
                                // writing; -1 is passed as the signal to hide progress.
                                if (numread <= 0) { //下载完成
                                    publishProgress.showProgress(-1);//设置隐藏进度条
                                    break;
                                }
                                fos.write(buf, 0, numread);
                            } while (!interceptFlag); //中断标志为真时停止下载
                            fos.close();
                            is.close();
                        }
                        // Only a 200 reply is renamed. Otherwise, or if the rename fails, result
                        // stays null and nothing is shown or cached.
                        if(code == 200 && tmpFile.renameTo(imgFile)){//下载完成
                            result = ImageUtils.decodeScaleImage(newimg,300, 300);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        }).setProgressUpdate(new IProgressUpdate<Integer>() {
            @Override
            public void onProgressUpdate(Integer... values) {
            }
        }).setPostExecute(new IPostExecute<Bitmap>() {
            @Override
            public void onPostExecute(Bitmap image) {//收到下载的图片后更新界面
                if (image != null) {
                    // The cache key is localThumb without the ".jpeg" suffix.
                    EaseImageCache.getInstance().put(localThumb, image);
                    iv.setImageBitmap(image);
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing every Jzvd player when the activity leaves the foreground stops playback in
        // the background.
        Jzvd.releaseAllVideos();
    }


    @Override
    public void onBackPressed() {
        // When the player consumes the back key itself, the activity is not closed.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout://返回
                finish();
                break;
            case R.id.right_layout://保存
                if(!TextUtils.isEmpty(localPath)){//保存视频
                    // Each tap gets a new name from get32UUID, so repeated saves make separate
                    // copies.
                    saveVideo(localPath, UuidUtil.get32UUID());
                }
                break;
        }
    }


    /**
     * 保存视频到公用空间上
     */
    private void saveVideo(final String path, final String name){
        // Showing the dialog goes through the handler so it is queued on the handler's thread
        // before the copy starts.
        if(mhandler != null){
            Message msg = mhandler.obtainMessage(handlerone);
            mhandler.sendMessage(msg);
        }
        MyAsyncTask.newBuilder().setDoInBackground(new IDoInBackground<Void, Integer, File>() {
            @Override
            public File doInBackground(IPublishProgress<Integer> publishProgress, Void... voids) {
                File file = null;
                try {
                    File appDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "jpzim" + File.separator + "downvideo");
                    if (!appDir.exists()) {
                        appDir.mkdirs();
                    }
                    String fileName = name + ".mp4";
                    try {
                        if(!TextUtils.isEmpty(path)){
                            // The source extension is kept, e.g. path "/v/clip.mov" with name "ab"
                            // gives "ab.mov"; a path without "." makes substring(-1) throw, which
                            // is caught here and leaves the ".mp4" default.
                            fileName = name + path.substring(path.lastIndexOf("."));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File oldFile = new File(path);
                    file = new File(appDir, fileName);
                    // If a file of that name already exists it is not overwritten, but it is still
                    // returned and reported as saved.
                    if(!file.exists()){
                        ToolsUtils.copy(oldFile, file);
                    }
                    return file;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {//视图是否仍有效
                // Supplies MyAsyncTask with the activity's liveness check from isViewActiveNew.
                return isViewActiveNew();
            }
        }).setPostExecute(new IPostExecute<File>() {
            @Override
            public void onPostExecute(File image) {
                if(mhandler != null){
                    // Removing handlerone drops a show request still in the queue, so the dialog
                    // cannot appear after the copy has ended; the dismiss is then sent 100 ms
                    // later.
                    mhandler.removeMessages(handlerone);/*停止移除*/
                    mhandler.removeMessages(handlertwo);/*停止移除*/
                    mhandler.sendEmptyMessageDelayed(handlertwo,100);
                }
                if(image != null){
                    showToast("保存成功:"+image.getAbsolutePath());
                    scanMedia(image.getPath());
                }
            }
        }).start();
    }

    /**
     * 当前的界面是否仍然有效(未结束且未销毁)
     * @return 是否有效
     */
    public boolean isViewActiveNew() {
        // isDestroyed exists only from API 17, so on older versions only isFinishing is checked.
        return !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }

    /**
     * Both are final int fields with constant initialisers, which lets handleMessage use them as
     * case labels.
     */
    private final int handlerone = 111;
    private final int handlertwo = 222;
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so dialog
     * calls run there.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case handlerone:
                    showLogdingDialog("保存中,请稍后...");
                    break;
                case handlertwo:
                    dismissLogdingDialog();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private MediaScannerConnection mMediaConnection;

    /**
     * 通知媒体库扫描文件
     */
    private void scanMedia(final String path){
        // The connection is kept in a field so its own callbacks can reach it: connect, then
        // scanFile when connected, then disconnect when the scan completes. Any exception is
        // ignored.
        try {
            //传视频路径刷新多媒体
            mMediaConnection = new MediaScannerConnection(getApplicationContext(),
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                            mMediaConnection.scanFile(path, "video/*");
                        }
                        public void onScanCompleted(String path, Uri uri) {
                            mMediaConnection.disconnect();
                        }
                    });
            mMediaConnection.connect();
        } catch (Exception e) {
        }
    }
}
