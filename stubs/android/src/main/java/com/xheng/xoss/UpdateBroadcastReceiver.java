// Stand-in for com.xheng.xoss.UpdateBroadcastReceiver (private xheng library): hears that the
// update APK started by UpdateUtil has been downloaded (DownloadManager.ACTION_DOWNLOAD_COMPLETE,
// or "EXTRA_DOWNLOAD_APK" when it was there already) and tells the callback which download can
// be installed. Other downloads and failed ones are ignored.
package com.xheng.xoss;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    private final DownloadCompleteCallBack callBack;

    public UpdateBroadcastReceiver(DownloadCompleteCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || callBack == null) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == -1) return;
        long ours = context.getSharedPreferences(UpdateUtil.PREFS, Context.MODE_PRIVATE)
                .getLong(UpdateUtil.KEY_ID, -1);
        if (id != ours) return;
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (UpdateUtil.status(dm, id) != DownloadManager.STATUS_SUCCESSFUL) return;
        } else if (!UpdateUtil.ACTION_DOWNLOAD_APK.equals(intent.getAction())) {
            return;
        }
        callBack.canInstall(id);
    }

    public interface DownloadCompleteCallBack {
        void canInstall(long id);
    }
}
