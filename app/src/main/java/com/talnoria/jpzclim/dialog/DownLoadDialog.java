/*
 * Shows a dialog that downloads the video attached to a chat message and reports a local file path
 * when it is done. The message passed to the constructor is read in init, run from onCreate, which
 * records the body's local path. Tapping confirm hides that button and calls downloadVideo, which
 * registers a status callback on the message and asks the chat SDK's chat manager to fetch the
 * attachment. Progress, success and error arrive through that callback and are moved onto the UI
 * thread of the Activity held as context before the progress bar is updated, the dialog is
 * dismissed or the OnListener is called. downOssVideo is a second download path over plain HTTP
 * through MyAsyncTask, writing to a given file and updating the same progress bar.
 */
package com.talnoria.jpzclim.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVideoMessageBody;
import com.talnoria.jpzclim.R;
import com.superrtc.ContextUtils;
import com.xheng.MyAsyncTask;
import com.xheng.asynctask.IDoInBackground;
import com.xheng.asynctask.IPostExecute;
import com.xheng.asynctask.IProgressUpdate;
import com.xheng.asynctask.IPublishProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadDialog extends Dialog {
    /**
     * Must be an Activity, since the download callbacks cast it to run their UI work through
     * runOnUiThread.
     */
    private Context context;

    private OnListener clickListener;
    private ProgressBar progressBar = null;
    private EMMessage emMessage = null;

    /**
     * Checked after each buffer in downOssVideo; once true, the copy loop stops after the current
     * write.
     */
    private boolean interceptFlag = false;

    private String localFilePath; // 本地文件路径
    private String localThumb;


    public DownLoadDialog(Context context) {
        super(context, R.style.return_Dialog);

        this.context = context;
    }

    public DownLoadDialog(Context context, EMMessage message) {
        super(context, R.style.return_Dialog);

        this.context = context;
        this.emMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_downvideo, null);
        setContentView(view);
        progressBar = findViewById(R.id.progressBar);

        // The body is cast to a video body, so the message must carry a video; localFilePath is
        // captured here once and is the path later handed to doConfirm and deleted on error.
        if (emMessage != null) {
            EMVideoMessageBody messageBody = ((EMVideoMessageBody) emMessage.getBody());
            localFilePath = messageBody.getLocalUrl();
            localThumb = messageBody.getLocalThumb();
        }

        TextView tvConfirm = view.findViewById(R.id.tv_sendmsg_ok);
        tvConfirm.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Hiding confirm keeps a second tap from starting another download while this
                    // one runs.
                    tvConfirm.setVisibility(View.GONE);

                    //下载视频
                    downloadVideo(emMessage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {

            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }

    private void downloadVideo(EMMessage message) {
        //下载文件
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {

                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressBar.setProgress(0);
                                // The listener is called after dismiss, with the path read from
                                // the message body in init rather than one supplied by the
                                // download.
                                dismiss();
                                if (clickListener != null) {
                                    clickListener.doConfirm(localFilePath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(final int progress, String status) {
                Log.d("ease", "video progress:" + progress);

                // Each report is posted to the UI thread because the progress bar may only be
                // changed there.
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressBar.setProgress(progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(final int error, String msg) {
                Log.e("###", "offline file transfer error:" + msg);

                try {
                    // The partial file at localFilePath is removed for every error code, before
                    // the UI work is posted.
                    File file = new File(localFilePath); //删除下载失败的
                    if (file.exists()) {
                        file.delete();
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only error code 400 calls doCancel and shows the expired-video
                                // toast; nothing here dismisses the dialog, so for any other code
                                // it stays open with confirm hidden.
                                if (error == 400) {

                                    if (clickListener != null) {
                                        clickListener.doCancel();
                                    }
                                    Toast.makeText(ContextUtils.getApplicationContext(), R.string.Video_expired, Toast.LENGTH_SHORT).show();
                                }

                            } catch (android.content.res.Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (android.content.res.Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Called only after the status callback above is registered, so the handler is in place
        // when the download starts reporting.
        EMClient.getInstance().chatManager().downloadAttachment(message);
    }

    /**
     * Copies videoUrl over HTTP into tmpVideo on a background task and publishes percent progress,
     * then decides success in onPostExecute by whether tmpVideo exists. tmpVideo must contain a
     * '/': without one, substring throws, the catch runs with both streams still null, and
     * onPostExecute finds no file and shows the expired-video toast.
     */
    private void downOssVideo(String videoUrl, String tmpVideo) {

        MyAsyncTask.<Void, Integer, String>newBuilder().setDoInBackground(new IDoInBackground<Void, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> publishProgress, Void... params) {
                FileOutputStream fos = null;
                InputStream is = null;
                try {

                    String dir = tmpVideo.substring(0, tmpVideo.lastIndexOf("/"));
                    File dirfile = new File(dir);
                    if (!dirfile.exists()) {
                        dirfile.mkdirs();
                    }

                    File tmpFile = new File(tmpVideo);
                    // Any earlier file at this path is deleted first, so a file found afterwards
                    // was written by this run.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    fos = new FileOutputStream(tmpFile);

                    URL url = new URL(videoUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    // Any status other than 200 closes the empty file and deletes it, which
                    // onPostExecute then reports as an expired video.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获得流
                        is = conn.getInputStream();
                        //文件长度
                        int length = conn.getContentLength();

                        int count = 0;
                        byte[] buf = new byte[1024];
                        do {
                            int numread = is.read(buf);

                            count += numread;
                            // Percent of the declared content length, computed in float and
                            // truncated: 512000 of 1024000 bytes gives 50. At end of stream read
                            // returns -1; that value is still added to count and published once
                            // more before the -1 sentinel that onProgressUpdate skips.
                            int progress = (int) (((float) count / length) * 100);

                            publishProgress.showProgress(progress);

                            if (numread <= 0) {
                                publishProgress.showProgress(-1);
                                break;
                            }

                            fos.write(buf, 0, numread);

                        } while (!interceptFlag);

                        // Streams are closed here only on the normal path; the catch below closes
                        // them after a failure.
                        fos.close();
                        is.close();
                    } else {
                        fos.close();
                        tmpFile.delete();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed connection or read closes both streams and removes the partial file.
                    try {
                        if (fos != null) {
                            fos.close();
                            new File(tmpVideo).delete();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The same path is returned even after a failure, so onPostExecute decides by
                // whether the file exists; a failed download leaves none.
                return tmpVideo;
            }

        }).setProgressUpdate(new IProgressUpdate<Integer>() {
            @Override
            public void onProgressUpdate(Integer... values) {
                int progress = values[0];
                // -1 marks end of stream and is not a percentage, so it leaves the bar unchanged.
                if (progress != -1) {
                    progressBar.setProgress(progress);
                }
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String videoPath) {

                try {
                    // videoPath is the tmpVideo returned above, so this branch runs whenever the
                    // caller passed a non-empty path.
                    if (!android.text.TextUtils.isEmpty(videoPath)) {
                        File file = new File(videoPath);
                        if (file.exists()) {

                            progressBar.setProgress(0);
                            dismiss();
                            if (clickListener != null) {
                                // On success the listener gets localFilePath from the message
                                // body, not the downloaded videoPath.
                                clickListener.doConfirm(localFilePath);
                            }

                        } else {
                            dismiss();
                            Toast.makeText(ContextUtils.getApplicationContext(), R.string.Video_expired, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        dismiss();
                        File file = new File(localFilePath); //删除下载失败的
                        if (file.exists()) {
                            file.delete();
                        }

                        Toast.makeText(ContextUtils.getApplicationContext(), R.string.Video_expired, Toast.LENGTH_SHORT).show();
                    }
                } catch (android.content.res.Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public interface OnListener {
        /**
         * videoPath carries the message body's local path in both download paths.
         */
        void doConfirm(String videoPath);

        void doCancel();
    }
}
